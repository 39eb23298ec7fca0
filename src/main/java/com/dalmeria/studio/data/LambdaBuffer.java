package com.dalmeria.studio.data;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.dalmeria.studio.LogCat;

/**
 * Memory buffer for Lambda images.
 * 
 * Keeps the most recently used application images in memory.
 */
public class LambdaBuffer extends LruCache<String, Drawable> {

	private static LambdaBuffer mInstance = null;
	public static int mMaxMemory;

	public LambdaBuffer(int cacheSize) {
		super(cacheSize);
	}
	
	/**
	 * Singleton getter
	 * @return LambdaCache object instance
	 */
	public static LambdaBuffer getInstance(){
		if (mInstance == null){
			// maxMemory is in bytes; this gives one fifth of it in KB, matching sizeOf. For
			// example, a 64 MB heap gives 65536 / 5 = 13107 KB.
			mMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024) / 5;
			mInstance = new LambdaBuffer(mMaxMemory);
			LogCat.verbose("Initialized LambdaCache on "+ mMaxMemory + "Kb");
		}
		return mInstance;
	}
	
	/**
	 * Add new drawable item to static cache
	 * @param key image key
	 * @param image drawable
	 */
	public void addDrawable(String key, Drawable image){
		// An existing entry is kept, not replaced. The lookup also marks it most recently used.
		if (this.getDrawableFromMemCache(key) == null){
			this.put(key, image);
		}
	}
	
	/**
	 * Integer division: an image of 100x100 pixels counts 80000 / 1024 = 78 KB. Anything under
	 * 1024 bytes, including the unknown-size value 1, counts 0.
	 */
	@Override
	protected int sizeOf(String key, Drawable value) {
		//Size in Kb
		return getDrawableSize(value) / 1024;
	}
	 	
    /**
     * Get drawable from cache
     * @param key image key
     * @return drawable or <code>null</code>
     */
    public Drawable getDrawableFromMemCache(String key) {
    	return this.get(key);
    }
         
    /**
     * How many items stored in cache
     * @return int item count
     */
    public static int sizeOfCache(){
    	// size() sums sizeOf results, so this is kilobytes in use. It is 0 before the first
    	// getInstance call.
    	return mInstance != null ? mInstance.size() : 0;
    }
    
	/**
	 * Estimated drawable size; 1 when the intrinsic size is unknown.
	 */
	private int getDrawableSize(Drawable drawable)
	{
	    int width = drawable.getIntrinsicWidth();
	    int height = drawable.getIntrinsicHeight();
		// -1 means the drawable has no intrinsic size, so its size falls back to 1.
		return width!=-1 && height!=-1 ? width * height * 8 : 1;
	}
}
