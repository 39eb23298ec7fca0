package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ImageRecord extends LinkedHashMap<String, Object>
{

    private static final long serialVersionUID = 1L;
    private static final boolean DEBUG = false;
    /**
     * Shared by all instances, keyed by URL, so any record can cancel a load by URL.
     */
    private static final Record mTasks = new Record();
    private static final LambdaBuffer mLambdaBufferCache = LambdaBuffer.getInstance();
    public static final String MODE_WRAP = "wrap";
    public static final String MODE_CLIP = "clip";
    public static final String MODE_MATCH = "match";
    public static final String MODE_NONE = null;
    public static final String URL_MANICURE = "http://manicure.imageservice.example/";
    /**
     * Total load attempts, counting the first.
     */
    private final int MAX_TRIES = 3;
    public Boolean mUseManicure = true;
    protected String mURL;
    protected final float mDensity;
    protected String mMode;
    /**
     * private: use setWidth method
     */
    public int mWidth;
    /**
     * private: use setHeight method
     */
    public int mHeight;
    /**
     * protected: use setBackgoundColor method
     */
    protected String mBackgoundColor;
    /**
     * protected: use setQuality method
     */
    protected Integer mQuality;
    /**
     * True if the URL is a local file path
     */
    protected boolean mLocal;
    private boolean useCache = true;
    private Boolean mAdjustPreloaderToImage = false;
    private String mCacheName = null;
    private TaskListener<Drawable> mOnLoadingCompleteListener;
    private final String mUniqueId;
    private AsyncTask<Object, File, BitmapDrawable> mTask = null;
    private int mAnimationResource = 0;
    private CompressFormat mFormat = null;
    public boolean mUseDensity;
    protected Integer mResourceDrawable;
    private Integer mPreloader;
    private Listener mListener;
    private AsyncListener mAsyncListener;
    private Float mMaxDensity;
    private AfterSaveBitmapListener mAfterSaveBitmapListener;
    private BeforeSaveBitmapListener mBeforeSaveBitmapListener;
    private AnimationListener mAnimationListener;

    /**
     * If you have required one of the parameters, set other one to Null.
     * Backgound color is in Hex format, and in case of format wrap is used.
     * Quality is between 0 and 100.
     *
     * @param URL         The url of the picture (required)
     * @param width       Finite image width (required)
     * @param height      Finite image height (required)
     * @param useDensityPixels Calculate size with density prosperity
     * @param mode        Resizing mode (optional) <br/><b>MODE_CLIP</b> -
     *                    ImageView size will fit the image size <br/><b>MODE_WRAP</b> - Fit
     *                    transparent space <br/><b>MODE_MATCH</b> with mode matching allows
     *                    true resizing so it is slower then cliping and matching
     */
    public ImageRecord(final String URL, final Integer width,
                       final Integer height, final Boolean useDensityPixels,
                       final String mode)
    {
        mWidth = width != null ? width : 0;
        mHeight = height != null ? height : 0;
        // useDensityPixels is unboxed and must not be null. mDensity is the device density or 1
        // and never changes.
        mDensity = useDensityPixels ? Global.getDensity() : 1f;
        mUseDensity = useDensityPixels;
        // Modes are compared by reference elsewhere, so only the MODE_ constants work. The mode
        // drops to MODE_NONE whenever either dimension is zero.
        mMode = mWidth == 0 || mHeight == 0 ? MODE_NONE
                : mode;

        setURL(URL);
        mUniqueId = this.toString();

    }

    /**
     * Max density for image (leave null for no limit)
     *
     * @param max Maximum density
     */

    public void setMaximumDensity(final Float max) {
        mMaxDensity = max;
    }

    public Float getMaximumDensity() {
        return mMaxDensity;
    }

    private void setURL(final String URL)
    {
        try
        {
            // A numeric string is taken as a drawable resource id. Any parse failure, including a
            // null URL, falls through to URL handling.
            mResourceDrawable = Integer.parseInt(URL);
        } catch (Exception e)
        {
            if (URL != null && !URL.equals(""))
            {
                // A leading '/' marks a local file path. Only remote URLs go through
                // Global.validURL.
                mLocal = URL.length() > 0 && URL.charAt(0) == '/';
                mURL = !mLocal ? Global.validURL(URL) : URL;
                // Drops everything from the first '#', so "a.png#x" becomes "a.png" and the
                // fragment never reaches cache names or the service request.
                mURL = mURL.replaceAll("#.*", "");
                // During construction mFormat is still null and mMode was set just before, so the
                // stored format follows the URL extension and the mode.
                if (mFormat == null)
                    mFormat = getExtension(mURL, mMode);
            }
        }
    }

    /**
     * Recommended 200x200 optimal size <br/>For bigger image sizes puth big
     * images but resize them, do not load original bitmap
     *
     * @param preloader            Id of preloader drawable
     * @param adjustPreloaderToImage Scale the preloader to the ImageView size
     * @return ImageRecord instance for method chaining
     */
    public ImageRecord setPreloader(final int preloader,
                                    final Boolean adjustPreloaderToImage)
    {
        mAdjustPreloaderToImage = adjustPreloaderToImage;
        mPreloader = preloader;
        return this;
    }

    /**
     * density sensitive
     *
     * @return The width of the destionation image in pixels
     */
    public int getWidth()
    {
        // Example: mWidth 100 at density 2.0 gives 200 pixels.
        return (int) (mWidth * getDensity());
    }

    /**
     * density sensitive
     *
     * @return The height of the destionation image in pixels
     */
    public int getHeight()
    {
        return (int) (mHeight * getDensity());
    }

    /**
     * @return Destination picture density
     */
    public float getDensity()
    {
        // With a maximum set, density-pixel records are capped at the maximum; for example, a
        // device at 3.0 with a maximum of 2.0 gives 2.0. A plain-pixel record on a denser device
        // is scaled down by maximum over device instead, so at 2/3 a width of 300 becomes 200.
        if (mMaxDensity != null)
        {
            if (mUseDensity || mMaxDensity >= Global.getDensity())
                return Math.min(mDensity, mMaxDensity);
            else
                return mMaxDensity / Global.getDensity();
        }
        return mDensity;

    }

    /**
     * @param mode {@link #MODE_NONE} - do not resize, {@link #MODE_CLIP} - fit
     *             the size of the imageview, {@link #MODE_WRAP} - transparent
     *             padding is added so imageview size shell matches image size
     * @return ImageRecord instance for method chaining
     */
    public ImageRecord setMode(final String mode)
    {
        mMode = mode;
        return this;
    }

    /**
     * Recommended 200x200 optimal size <br/>For bigger image sizes puth big
     * images but resize them, do not load original bitmap
     *
     * @param preloader Id of preloader drawable
     * @return ImageRecord instance for method chaining
     */
    public ImageRecord setPreloader(final int preloader)
    {
        return setPreloader(preloader, false);
    }

    /**
     * Shows image from previously set URL
     *
     * @param imageView The instance of imageview where the image should be displayed
     * @return True if an image was applied or its loading was started
     */
    public boolean showImage(final ImageView imageView)
    {
        return showImage(imageView, 0);
    }

    /**
     * @param imageView      The instance of imageview where the image should be displayed
     * @param iteration private: used for counting iterations, cleared when called public
     * @return True if an image was applied or its loading was started
     */
    private boolean showImage(final ImageView imageView, final int iteration)
    {
        boolean applied = false;
        if (mMode != MODE_NONE)
            if (mMode != MODE_CLIP)
            {
                if (mWidth != 0 && mHeight != 0)
                {
                    // The view is sized with mDensity, not getDensity, so a maximum density does
                    // not shrink the view. Clip mode is skipped because applyImage sizes the view
                    // to the bitmap.
                    imageView.getLayoutParams().width = (int) (mWidth * mDensity);
                    imageView.getLayoutParams().height = (int) (mHeight * mDensity);
                }
            }

        if (mPreloader != null && mPreloader > 0)
        {
            if (mAdjustPreloaderToImage)
            {

                // Scaling uses the layout size, which must be positive. MATCH_PARENT or
                // WRAP_CONTENT values make createScaledBitmap throw.
                Bitmap preloaderImage = BitmapFactory.decodeResource(imageView
                        .getContext().getResources(), mPreloader);

                preloaderImage = Bitmap.createScaledBitmap(preloaderImage,
                        imageView.getLayoutParams().width, imageView
                                .getLayoutParams().height, false);

                imageView.setImageBitmap(preloaderImage);
            } else
                imageView.setImageResource(mPreloader);

        } else
            imageView.setImageDrawable(null);

        if (mURL != null && !mURL.equals("") || mResourceDrawable != null)
            if (mResourceDrawable != null)
            {
                // Clears a URL a reused view still waits for, which would stop applyImage
                imageView.setContentDescription(null);
                applyImage(imageView, imageView.getResources().getDrawable(
                        mResourceDrawable), false);
                applied = true;
            } else
            {
                // The content description doubles as a tag for the URL this view now waits for.
                // applyImage only draws when the description still equals mURL, so if a reused
                // view was rebound to another record, a late result for the old URL is ignored.
                imageView.setContentDescription(mURL);
                // checks if the bitmap exist in the cache
                final Drawable drawable = tryCache();
                if (drawable != null)
                {
                    applyImage(imageView, drawable, false);
                    applied = true;
                } else
                {
                    try
                    {
                        getDrawable(imageView.getContext(),
                                new ImageDownloaderListener()
                                {

                                    @Override
                                    public void onComplete(
                                            final BitmapDrawable bitmap,
                                            final boolean cached)
                                    {
                                        applyImage(imageView, bitmap, true);
                                        if (mOnLoadingCompleteListener != null)
                                        {
                                            mOnLoadingCompleteListener
                                                    .onSuccess(bitmap);
                                        }
                                    }
                                }
                                , 0);
                    } catch (Exception e)
                    {
                        LogCat.warning("Image record could not apply the image");
                        e.printStackTrace();
                    }
                    // Counts as applied once loading was attempted, even if starting it threw.
                    applied = true;
                }
            }
        return applied;
    }

    /**
     * @param drawable Drawable that is source of the bitmap
     * @return Bitmap of the drawable
     */
    public static Bitmap drawableToBitmap(final Drawable drawable)
    {
        Bitmap img;
        if (drawable instanceof BitmapDrawable)
            img = ((BitmapDrawable) drawable).getBitmap();
        else
        {
            // Other drawables are rasterised at their intrinsic size. Drawables without one,
            // reporting -1, make createBitmap throw.
            img = Bitmap
                    .createBitmap(drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(img);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return img;
    }

    public void applyImage(final ImageView imageView,
                           Drawable drawable, boolean animate)
    {
        try
        {
            if (imageView == null || imageView.getLayoutParams() == null || drawable == null)
                return;
            if (mListener != null)
                drawable = mListener.onImageLoad(imageView, drawable);

            if (imageView.getContentDescription() == null
                    || imageView.getContentDescription().equals(mURL))
            {
                // Stored in the shared buffer under mUniqueId before display, so the next
                // showImage for this record hits tryCache.
                final Drawable drawableFromCache = putDrawable(drawable);
                final Bitmap image = drawableToBitmap(drawableFromCache);
                if (image != null)
                {
                    imageView.setImageBitmap(image);
                    imageView.setVisibility(View.VISIBLE);

                    if (mMode == MODE_CLIP)
                    {
                        // In clip mode the view takes the bitmap's pixel size.
                        imageView.getLayoutParams().width = image.getWidth();
                        imageView.getLayoutParams().height = image.getHeight();
                    }

                    if (animate && mAnimationResource != 0)
                    {
                        final Animation animation = AnimationUtils
                                .loadAnimation(imageView.getContext(),
                                        mAnimationResource);
                        if (mAnimationListener != null)
                            animation.setAnimationListener(mAnimationListener);
                        // Keeps the final animation frame after it ends.
                        animation.setFillAfter(true);
                        imageView.startAnimation(animation);
                    }
                }
            }
        } catch (final NotFoundException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Append image to the Record instance<br/>Use on only on new Record
     * instances
     *
     * @param record    The record instance where data is stored
     * @param imageName Column name from the query result
     * @param imageSetup ImageRecord instance containing image setup
     */
    public static void setImage(final Record record,
                                final String imageName,
                                final ImageRecord imageSetup)
    {
        // The column must hold the URL as a String; it is replaced in place by a configured copy.
        // A null value reuses the template's URL.
        record.put(imageName,
                imageSetup.clone(record.get(imageName)));
    }

    /**
     * @param recordSet The recordset that contains URLs
     * @param imageName Column name from the query result
     * @param record    The preformed record with setup
     */
    public static void setImage(final RecordSet recordSet,
                                final String imageName,
                                final ImageRecord record)
    {
        for (final Record rec : recordSet)
            ImageRecord.setImage(rec, imageName, record);
    }

    /**
     * @param url Known url of the image
     * @return New instace for the method chaining
     */
    public ImageRecord clone(final String url)
    {
        // Only URL, size, density flag and mode are copied; preloader, listeners, maximum density,
        // cache name and format are not. The flag is recovered from mDensity, so on a device of
        // density 1.0 the copy does not use density pixels.
        return new ImageRecord(url != null ? url : mURL, mWidth, mHeight,
                mDensity != 1f, mMode);
    }

    /**
     * @param context Context used to resolve the cache directory
     * @return The cached file <br/><b>null</b> if:<br/> <br/>the cache is
     * disabled, no file<br/>
     */
    public File getCacheStorage(final Context context)
    {
        File ret = null;
        if (useCache && mURL != null)
        {
            String cacheName = mCacheName;
            if (cacheName == null)
            {
                // Cache names drop the scheme. If there is no "://", indexOf gives -1 and the
                // first two characters are cut, so "/sd/x.png" becomes "d/x.png".
                cacheName = mURL
                        .subSequence(mURL.indexOf("://") + 3, mURL.length())
                        .toString();
                final String connector = getConnector(mMode);
                final String density = mMaxDensity != null ? mMaxDensity + "-" : "";
                final String name = cacheName.split("/")[cacheName.split("/").length - 1];

                // The size goes in front of the last path segment, so each size gets its own file.
                // For example, "host/img/a.png" at 100x50 wrap becomes "host/img/100w50_a.png", or
                // "2.0-100w50_a.png" with a maximum density of 2.0.
                cacheName = cacheName.replace(name, density + mWidth + connector + mHeight
                        + "_" + name);
                cacheName = cacheName.replaceAll("[?|<>]", "_");
            }

            final String cachePath = getCachePath(context);
            String file = cachePath + File.separator + ".thumbs"
                    + File.separator + cacheName;

            // Long paths are replaced by an md5 of the name, and a recognised image extension
            // found in the name is kept so the format can still be inferred.
            if (file.length() > 127)
            {
                file = cachePath + File.separator
                        + ".thumbs" + File.separator + Global.md5(cacheName);
                final ArrayList<String> ends = Global.match(
                        "\\.(jpe?g|bmp|png|gif)\\b", cacheName, 2);
                if (ends != null && ends.size() > 0)
                    file += ends.get(0);
            }
            // saveBitmap appends the extension of a set format the name lacks (wrap mode makes a
            // jpg a PNG), so the file is looked up under that name
            if (mFormat == CompressFormat.JPEG && Global.match("\\.jpe?g\\b", file, 2) == null)
                file += ".jpeg";
            else if (mFormat == CompressFormat.PNG && Global.match("\\.png\\b", file, 2) == null)
                file += ".png";

            try
            {
                // Decoding can turn percent sequences into separators or "..", so the decoded path
                // is checked against the thumbs directory. A path outside it gives null, which
                // means no disk cache.
                final File base = new File(URLDecoder.decode(cachePath
                        + File.separator + ".thumbs", "UTF-8"));
                ret = new File(URLDecoder.decode(file, "UTF-8"));
                if (!isWithinDirectory(base, ret))
                    ret = null;
            } catch (final UnsupportedEncodingException e)
            {
            }

        }
        return ret;
    }

    /**
     * @param base Directory the file has to stay in
     * @param file File to check
     * @return True if the resolved file lies inside the directory
     */
    private static boolean isWithinDirectory(final File base, final File file)
    {
        try
        {
            // The separator is appended so a sibling such as ".thumbs2" does not count as inside
            // ".thumbs". Canonical paths resolve ".." and links.
            final String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (final IOException e)
        {
            // If the path cannot be resolved it is treated as outside.
            return false;
        }
    }

    /**
     * @return if external storage is present return external cache path
     */
    public static String getCachePath(final Context context)
    {

        // External cache only when media is mounted and the directory exists; otherwise internal
        // cache.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                && context.getExternalCacheDir() != null
                ? context.getExternalCacheDir().getPath() : context.getCacheDir()
                .getPath();
    }

    /**
     * If the manicure is considered used, return source url if height and width
     * are zero and Use Manicure is considered false
     *
     * @return URL that points to manicure service or original image if only dimension are zero
     */
    public String getManicureUrl() throws IllegalArgumentException
    {

        // Local records get null. With both dimensions zero, or the service off, the source URL is
        // returned. Otherwise sizes are density-scaled, so 100x0 at density 2 gives "size=200x".
        // Only '&' in the source is escaped, so its own query parameters stay inside src.
        return mLocal ? null : mWidth != 0 || mHeight != 0 ? mUseManicure ? URL_MANICURE
                + "?size="
                + (getWidth() != 0 ? getWidth() : "")
                + "x"
                + (getHeight() != 0 ? getHeight() : "")
                + (mMode != MODE_NONE ? "&mode=" + mMode : "")
                + (mBackgoundColor != null ? "&bg=" + mBackgoundColor : "")
                + (mQuality != null ? "&q=" + mQuality : "")
                + "&src=" + mURL.replace("&", "%26") : mURL : mURL;

    }

    /**
     * @param file File to read from
     * @return The decoded bitmap
     * @throws IOException
     */
    public static Bitmap readBitmapFromFile(final File file) throws IOException
    {
        Bitmap result;
        FileInputStream fin = null;
        fin = new FileInputStream(file);
        result = BitmapFactory.decodeStream(new FlushedInputStream(fin));
        if (fin != null)
            fin.close();

        return result;
    }

    /**
     * @param bitmap     Bitmap to save
     * @param cache        File to write to
     * @param format     Format to save in, use {@link #setForcedExtension(CompressFormat)}
     *                   before returning resources
     * @param mode       Cache naming mode (for getExtension), use one of {@link #MODE_CLIP},
     *                   {@link #MODE_MATCH}, {@link #MODE_WRAP}
     * @param afterSaveBitmapListener Listent to define if any processing should be done on saved image
     */
    public static void saveBitmap(Bitmap bitmap,
                                         final File cache,
                                         final CompressFormat format,
                                         final String mode,
                                         final AfterSaveBitmapListener afterSaveBitmapListener)
    {
        String filename = cache.getAbsolutePath();
        try
        {
            CompressFormat bitmapFormat = format;
            // mkdirs returns false when the directories already exist, so only a missing directory
            // afterwards is an error.
            if (!cache.getParentFile().mkdirs()
                    && !cache.getParentFile().isDirectory())
                throw new IOException(
                        "Unable to create directory structure for "
                                + cache.getParentFile().getAbsolutePath());

            // With an explicit format, a matching extension is appended if missing: JPEG on
            // ".../100x50_photo" writes ".../100x50_photo.jpeg".
            if (bitmapFormat == null)
                bitmapFormat = getExtension(filename, mode);
            else if (bitmapFormat == CompressFormat.JPEG
                    && Global.match("\\.jpe?g\\b", filename, 2) == null)
                filename += ".jpeg";
            else if (bitmapFormat == CompressFormat.PNG
                    && Global.match("\\.png\\b", filename, 2) == null)
                filename += ".png";

            if (bitmapFormat == null)
                throw new IOException("Unknown file type for file: " + filename);

            FileOutputStream out;
            final File file = new File(filename);
            if (file.getParentFile().mkdirs())
                throw new IOException(
                        "Unable to create directory structure for "
                                + cache.getParentFile().getAbsolutePath());

            out = new FileOutputStream(filename);
            // Quality is fixed at 80. PNG is lossless and ignores it.
            bitmap.compress(bitmapFormat, 80, out);
            out.flush();
            out.close();

            if (afterSaveBitmapListener != null)
                afterSaveBitmapListener.AfterBitmapSaving(bitmap, filename);


        } catch (final Exception e)
        {
            LogCat.warning("Error saving image to: " + filename + "; "
                    + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Method for returning a Bitmap object required minimal size for image
     *
     * @param src       The filename with full path
     * @param maxWidth  Desired width of bitmap
     * @param maxHeight Desired height of bitmap
     * @return The subsampled bitmap decoded from source
     */
    public static Bitmap decodeScaledFile(final String src,
                                          Integer maxWidth,
                                          Integer maxHeight)
    {

        final BitmapFactory.Options options = getImageOriginalDimension(src);
        final int originalWidth = options.outWidth;
        final int originalHeight = options.outHeight;

        // A missing bound is derived from the aspect ratio: a 1600x1200 source with maxHeight 300
        // gets maxWidth 400. With neither bound the file is decoded at its own size.
        if ((maxWidth == null || maxWidth == 0) && maxHeight != null
                && maxHeight != 0)
            maxWidth = maxHeight * originalWidth / originalHeight;
        if ((maxHeight == null || maxHeight == 0) && maxWidth != null
                && maxWidth != 0)
            maxHeight = maxWidth * originalHeight / originalWidth;

        if (maxWidth != null && maxWidth != 0
                && (originalHeight > maxWidth || originalWidth > maxHeight))
        {
            final int widthRatio = Math.round((float) originalWidth / maxWidth);
            final int heightRatio = Math.round((float) originalHeight
                    / maxHeight);
            // The smaller ratio is used so the decoded image is not reduced below the bounds on
            // that axis. BitmapFactory rounds inSampleSize down to a power of two.
            options.inSampleSize = heightRatio < widthRatio ? heightRatio
                    : widthRatio;
        }
        // The options object comes from the bounds-only pass and must be switched back to decode
        // pixels.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(src, options);
    }

    /**
     * @param src Source of the image
     * @return The bitmap options with filled out dimission data
     */
    public static BitmapFactory.Options getImageOriginalDimension(
            final String src)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Bounds-only decode: it fills outWidth and outHeight without allocating pixels, and sets
        // them to -1 if the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        return options;
    }

    /**
     * Tryes to cancel currently loading current image<br/>
     * No need for non instant image load
     *
     * @return If the thread was active and stoped as the result of this method
     * call
     */
    public boolean cancelLoading()
    {
        if (mTask != null && !mTask.isCancelled())
        {
            // Interrupts the running load. onCancelled later removes the URL from mTasks.
            mTask.cancel(true);
            mTask = null;
            return true;
        }
        return false;
    }

    /**
     * @param bitmapListener Finish event passer
     * @param tries          Number of tries
     */
    @SuppressLint("NewApi")
    public void getDrawable(final Context context,
                            final ImageDownloaderListener bitmapListener,
                            final int tries) throws IOException
    {
        if (mURL != null && !mURL.equals(""))
        {
            if (Global.hasNetworkConnection(context))
            {
                mTask = new AsyncTask<Object, File, BitmapDrawable>()
                {
                    @Override
                    protected BitmapDrawable doInBackground(final Object... uris)
                    {
                        BitmapDrawable bitmap = null;
                        try
                        {
                            // A missing remote image throws FileNotFoundException. The null result
                            // then triggers a retry in onPostExecute.
                            bitmap = syncLoad(context);
                        } catch (final FileNotFoundException e)
                        {
                            // a null result is retried in onPostExecute
                        } catch (final Exception e)
                        {
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onCancelled()
                    {
                        // Both cancel and completion remove the URL entry, so the static
                        // cancelLoading(url) only sees tasks still running.
                        mTasks.remove(mURL);
                        mTask = null;
                    }

                    @Override
                    protected void onPostExecute(final BitmapDrawable bitmap)
                    {
                        mTasks.remove(mURL);
                        if (mTask != null)
                        {
                            mTask.cancel(true);
                            mTask = null;
                        }
                        if (bitmap != null)
                            bitmapListener.onComplete(bitmap, false);
                        else
                        {

                            // tries counts from 0, so there are at most MAX_TRIES attempts. For
                            // example, after the attempt with tries = 2, 3 is not less than 3, so
                            // the load stops and reports "3 tries".
                            if (tries + 1 < MAX_TRIES)
                            {
                                try
                                {
                                    getDrawable(context, bitmapListener,
                                            tries + 1);
                                } catch (final IOException e)
                                {
                                    e.printStackTrace();
                                    logError();
                                }
                            } else
                            {
                                LogCat.warning("Image record could not apply bitmap after "
                                        + (tries + 1) + " tries: " + mURL);
                                logError();
                            }
                        }
                    }

                };
                // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is
                // used to load images in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    mTask.execute();

            } else
                // No network: nothing is loaded, and the loading-complete listener hears it
                logError();
            // Keeps track of running tasks by URL; the task was started above
            if (mTask != null && !mTasks.containsKey(mURL))
                try
                {
                    mTasks.put(mURL, mTask);
                } catch (final Exception e)
                {
                }
        } else
            bitmapListener.onComplete(null, false);

    }

    /**
     * @param context Valid context
     * @return The bitmap
     * @throws IOException
     */
    public BitmapDrawable syncLoad(final Context context) throws IOException
    {
        final File cache = getCacheStorage(context);
        final String manicureURL = getManicureUrl();
        Bitmap bitmap;

        // The disk cache is tried first. A cache file that fails to decode still yields a
        // BitmapDrawable without a bitmap, which counts as success and is not retried.
        if (cache != null && cache.exists() && !cache.isDirectory())
            bitmap = readBitmapFromFile(cache);
        else
        {
            if (!mLocal)
            {
                bitmap = RemoteContent.readImage(manicureURL);
                if (bitmap == null)
                    throw new FileNotFoundException();
            } else
                bitmap = decodeScaledFile(mURL,
                        (int) (mWidth * mDensity),
                        (int) (mHeight * mDensity));

            if (cache != null && bitmap != null)
            {
                // Runs before writing, so the cache stores the processed image and later cache
                // reads skip this step.
                if (mBeforeSaveBitmapListener != null)
                    bitmap = mBeforeSaveBitmapListener
                            .BeforeBitmapSaving(bitmap);
                saveBitmap(bitmap, cache, mFormat, mMode, mAfterSaveBitmapListener);
            }
        }

        // Runs on every load, including cache reads, and after saving, so its result is never
        // written to disk. It runs on the loading thread.
        if (bitmap != null && mAsyncListener != null)
            bitmap = mAsyncListener.onBitmapLoad(bitmap);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * @param option Resizing mode
     * @return Connector placed between width and height in names
     */
    private String getConnector(final String option)
    {
        // "x" serves match and none alike, so those modes share cache files for the same size.
        if (option != null)
            if (option.equals(MODE_WRAP))
                return "w";
            else if (option.equals(MODE_CLIP))
                return "c";
        return "x";
    }

    private void logError()
    {
        if (mOnLoadingCompleteListener != null)
            mOnLoadingCompleteListener.onError(-1);
    }

    /**
     * @param options The image source options containing image dimensions
     * @param reqW    Required width of output image
     * @param reqH    Required height of output image
     * @return The options with the calculated sample size
     */
    public static BitmapFactory.Options calculateInSampleSize(
            final BitmapFactory.Options options, final int reqW, final int reqH)
    {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqH || width > reqW)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqH
                    && (halfWidth / inSampleSize) > reqW)
            {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return options;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context)
    {
        // Display.getSize exists only from HONEYCOMB_MR2, so older platforms use the deprecated
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            return getScreenDimension(context).x;
        else
        {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            return display.getWidth();
        }
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            return getScreenDimension(context).y;
        else
        {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            return display.getHeight();
        }
    }

    @SuppressLint("NewApi")
    private static Point getScreenDimension(Context context)
    {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        return size;
    }

    public void setOnLoadingCompleteListener(TaskListener<Drawable> listener)
    {
        mOnLoadingCompleteListener = listener;
    }

    abstract private class ImageDownloaderListener
    {
        /**
         * Default forwards the result to the loading-complete listener. showImage overrides it to
         * draw first.
         */
        public void onComplete(BitmapDrawable bitmap, boolean cached)
        {
            if (mOnLoadingCompleteListener != null)
                mOnLoadingCompleteListener.onSuccess(bitmap);
        }
    }

    public interface Listener
    {
        public Drawable onImageLoad(ImageView imageView, Drawable drawable);
    }

    public interface BeforeSaveBitmapListener
    {
        public Bitmap BeforeBitmapSaving(Bitmap bitmap);
    }

    public interface AfterSaveBitmapListener
    {
        public void AfterBitmapSaving(Bitmap bitmap, String uri);
    }

    public interface AsyncListener
    {
        /**
         * Called with the loaded bitmap - happens in AsyncThread
         *
         * @param bitmap Loaded bitmap
         * @return Bitmap Controlled image
         */
        public Bitmap onBitmapLoad(Bitmap bitmap);
    }

    private Drawable putDrawable(final Drawable drawable)
    {
        mLambdaBufferCache.addDrawable(mUniqueId, drawable);
        return drawable;
    }

    private Drawable tryCache()
    {
        return mLambdaBufferCache.get(mUniqueId);
    }

    /**
     * @return the backgound color that the original picture has and should be
     * bounding area
     */
    public String getBackgoundColor()
    {
        return mBackgoundColor;
    }

    /**
     * The background color is used if the mode is wrap and thus bounding area
     * is added. Format: <br/>
     * <li>hhhh
     * <li>hhhhhh
     * <li>hhhhhhhh - with alpha
     *
     * @param backgoundColor the hex foramted color
     */
    public void setBackgoundColor(String backgoundColor)
    {
        mBackgoundColor = backgoundColor;
    }

    /**
     * @param quality Between <b>0-100</b>
     */
    public void setQuality(Integer quality)
    {
        mQuality = quality;
    }

    /**
     * @return Quality betwheen <b>0-100</b>
     * @see ImageRecord#setQuality(Integer)
     */
    public Integer getQuality()
    {
        return mQuality;
    }

    /**
     * Set image format: PNG or JPEG
     *
     * @param format {@link CompressFormat#PNG} or {@link CompressFormat#JPEG}
     */
    public void setFormat(CompressFormat format)
    {
        mFormat = format;
    }

    /**
     * @return The quality value
     */
    public Integer getFormat()
    {
        return mQuality;
    }

    /**
     * Clears the animation resource when null is passed
     */
    public void setAnimation(Animation animation)
    {
        if (animation == null)
            setAnimation(0);
    }

    /**
     * @param animation Animation resource that should be applied on image loaded to
     *                  imageview
     * @return Instance to method chain for method chaining
     */
    public ImageRecord setAnimation(int animation)
    {
        mAnimationResource = animation;
        return this;
    }

    /**
     * @param eventListener Animation start and end event listener
     * @see ImageRecord#setAnimation(int)
     */
    public void setAnimationListener(AnimationListener eventListener)
    {
        mAnimationListener = eventListener;
    }

    public ImageRecord setListener(Listener listener)
    {
        mListener = listener;
        return this;
    }

    public ImageRecord setAsyncListener(AsyncListener listener)
    {
        mAsyncListener = listener;
        return this;
    }

    public ImageRecord setOnBeforeSaveBitmapListener(
            BeforeSaveBitmapListener listener)
    {
        mBeforeSaveBitmapListener = listener;
        return this;
    }

    public ImageRecord setOnAfterSaveBitmapListener(
            AfterSaveBitmapListener listener)
    {
        mAfterSaveBitmapListener = listener;
        return this;
    }

    /**
     * @param width Width in density independent pixels
     */
    public void setWidth(int width)
    {
        mWidth = width;
    }

    /**
     * @param height Height in density independent pixels
     */
    public void setHeight(int height)
    {
        mHeight = height;
    }

    /**
     * Use this option if bitmap dimensions difer
     */
    public void disableCache()
    {
        useCache = false;
    }

    /**
     * @param cacheName Name of cache name filesystem safe
     * @see ImageRecord#disableCache()
     */
    public void setForcedCacheFilename(String cacheName)
    {
        // An empty name counts as none and restores the derived name. A forced name carries no
        // size prefix, so all sizes share it.
        mCacheName = cacheName == null || cacheName.equals("") ? null : cacheName;
    }

    /**
     * @param format Forces image format to be stored on file system
     * @see ImageRecord#disableCache()
     */
    public void setForcedExtension(CompressFormat format)
    {
        mFormat = format;
    }

    /**
     * @return URL of a picture
     */
    public String getURL()
    {
        return mURL;
    }

    /**
     * @return Full unique identifier in case of other uses
     */
    public String getUniqueIdentifier()
    {
        return mUniqueId;
    }

    @Override
    public String toString()
    {
        // Records without a URL give "", so they all share one unique id.
        return mURL != null && !mURL.equals("") ? mURL + "#ImageRecord "
                + mWidth + getConnector(mMode) + mHeight : "";
    }

    @Override
    public boolean isEmpty()
    {
        // Reports on the URL, not on map entries.
        return mURL == null || mURL == "";
    }

    /**
     * @param url URL of original bitmap source
     * @return If the thread was canceled
     */
    public static boolean cancelLoading(String url)
    {
        boolean result = false;
        try
        {
            @SuppressWarnings("unchecked")
            final AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>) mTasks
                    .getObject(url);

            if (task != null)
            {
                mTasks.remove(url);
                // cancel(false) lets a running doInBackground finish but suppresses onPostExecute.
                // The entry is removed first so the URL can be loaded again.
                result = task.cancel(false);
            }

        } catch (Exception e)
        {
            // Any failure, such as an entry that is not a task, gives false.
            e.printStackTrace();
        }

        return result;
    }

    public void getDrawable(final Context context,
                            final TaskListener<BitmapDrawable> taskListener)
    {
        try
        {
            getDrawable(context, new ImageDownloaderListener()
            {

                @Override
                public void onComplete(BitmapDrawable bitmap, boolean cached)
                {
                    // When all tries fail, onError goes to the loading-complete listener, not to
                    // this one.
                    if (taskListener != null)
                        taskListener.onSuccess(bitmap);
                }

            }, 0);
        } catch (IOException e)
        {
            e.printStackTrace();
            taskListener.onError(-1);
        }

    }

    /**
     * @param filename File name to read the extension from
     * @param mode     Resizing mode (MODE_WRAP result in png)
     * @return The compress format matching the extension, null if unknown
     */
    public static CompressFormat getExtension(final String filename,
                                              final String mode)
    {
        final String extension = filename
                .substring(filename.lastIndexOf('.') + 1);
        // Wrap mode always yields PNG, because the added padding needs alpha and JPEG has none.
        // gif and bmp are written as JPEG. With a query string such as "a.jpg?w=1" the plain
        // extension check fails and the pattern match catches it.
        return mode != null && mode.equals(MODE_WRAP) || extension.equals("png") ? CompressFormat.PNG
                : extension.equals("jpg") || extension.equals("jpeg")
                || extension.equals("gif") || extension.equals("bmp") ? CompressFormat.JPEG
                : Global.match("\\.jpe?g\\b", filename, 2) != null ? CompressFormat.JPEG
                : Global.match("\\.png\\b", filename, 2) != null ? CompressFormat.PNG
                : null;
    }

    /**
     * Allows stopping old loading threads
     */
    public static void stopAllThreads()
    {
        if (mTasks != null && mTasks.size() > 0)
            for (Object task : mTasks.values())
                if (task != null)
                    ((AsyncTask<Object, File, Drawable>) task)
                            .cancel(true);
    }

    public static Bitmap getCroppedBitmap(BitmapDrawable drawable)
    {
        if (drawable == null || drawable.getBitmap() == null)
            return null;
        else
        {
            Bitmap bitmap = drawable.getBitmap();
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, width, height);

            paint.setAntiAlias(true);
            // Starts fully transparent. Only the circle's alpha matters for SRC_IN, so its colour
            // is never seen.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // The radius is half the width, so on a 200x100 bitmap the circle overflows top and
            // bottom and only the sides are rounded.
            canvas.drawCircle(width / 2, height / 2, width / 2, paint);

            // SRC_IN keeps bitmap pixels only where the circle was drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;

        }
    }
}
