package com.sellaren.view.jersey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;

// This class creates the jersey

public class JerseyView extends RelativeLayout{
	/**
	 * Three stacked layers; their draw order comes from the add order in addViews.
	 */
	private ImageView mJerseyView;
    private ImageView mShadowView;
    private ImageView mEffectView;
	
	private RecordSet mColors;
	private Pattern mPattern;
	private Float mProporion;
	private Resources mResources;

	public JerseyView(Context context) {
		super(context);
	}
	public JerseyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public JerseyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
        if (mJerseyView == null)
            addViews();
	}

    /**
     * Creates the three layers and reads the default proportion. It runs once: on the first attach,
     * or from load when that comes first. A proportion set before it is kept.
     */
    private void addViews(){
        mJerseyView = new ImageView(getContext());
        mShadowView = new ImageView(getContext());
        mEffectView = new ImageView(getContext());

        // Add order is draw order: shadow at the bottom, jersey above it, effect on top.
        addView(mShadowView);
        addView(mJerseyView);
        addView(mEffectView);

        TypedValue outValue = new TypedValue();
        // resolveRefs is true, so a dimen that refers to another resource still yields a float.
        getResources().getValue(R.dimen._jersey_proportion, outValue, true);
        if (mProporion == null)
            setProportion(outValue.getFloat());
    }
	
	/**
	 * @param proporion Jersey proportion to the screen width
	 * @return Returns this object
	 */
	public JerseyView setProportion(Float proporion){
		mProporion = proporion;
		return this;
	}
	
	/**
	 * @param colors Colors of the jersey
	 * @param patternType Two colors: 1: Vertical, 2: Horizontal, 3-7: Jersey1-Jersey5; three colors: 0: normal, 1: inverted
	 * @return Returns the jersey size
	 */
	public int load(RecordSet colors, int patternType){
		// Exactly three colors selects the three-color patterns; any other count uses the
		// two-color table. An unsupported type logs an error and leaves mPattern null.
		mColors = colors;
		mResources = getResources();
		if (mColors.size() == 3)
			mPattern = getPattern3(patternType);
		else
			mPattern = getPattern(patternType);
		// load may run before the view is attached, so the layers are created here when they are
		// missing.
		if (mJerseyView == null)
			addViews();



		// Hidden until onPostExecute sets the new bitmaps; the effect layer is left as it is.
		mJerseyView.setVisibility(INVISIBLE);
		mShadowView.setVisibility(INVISIBLE);
		// Square side in pixels, truncated: a screen width of 1080 and a proportion of 0.5 give
		// 540.
		final int width = (int) (ImageRecord.getScreenWidth(getContext()) * mProporion);
        // Resolved on the UI thread before the task starts, from the current proportion, colors
        // and pattern, so a later load cannot change what this task draws or where it saves it.
        final File cache = getFilePath(patternType);
        final Pattern pattern = mPattern;
        new AsyncTask<Void, Void, Bitmap[]>() {
		// True only when the bitmap came from the cache file, so only freshly drawn jerseys are
		// written back.
		Boolean inCache = false;
			@Override
			protected void onPreExecute() {
				ViewGroup.LayoutParams lpJersey = mJerseyView.getLayoutParams();
				lpJersey.width = lpJersey.height = width;
				mJerseyView.setLayoutParams(lpJersey);
                LayoutParams lpShadow = new LayoutParams(width, width);
                // The shadow sits 12 px down and 7 px right of the jersey, in raw pixels.
                lpShadow.topMargin = 12;
                lpShadow.leftMargin = 7;
                mShadowView.setLayoutParams(lpShadow);
                mShadowView.setVisibility(INVISIBLE);
			};

			@Override
			protected Bitmap[] doInBackground(Void... params) {
                Bitmap jersey;
                if (cache.exists()){
                    try{
                        jersey = ImageRecord.readBitmapFromFile(cache);
						inCache = true;
                    } catch (Exception ex){
                        // An unreadable cache file is deleted, and the jersey is redrawn and saved
                        // again.
                        ex.printStackTrace();
                        cache.delete();
                        jersey = createBitmap(width);
						inCache = false;
                    }
                } else {
                    jersey = createBitmap(width);
					inCache = false;
                }

                if (!inCache)
					ImageRecord.saveBitmap(jersey, cache, null, null, null);

                // Effect and shadow are rescaled on every load; only the colored jersey is cached.
                BitmapDrawable originalEffect = (BitmapDrawable) mResources.getDrawable(R.drawable.jersey_effect);
				Bitmap effect = Bitmap.createScaledBitmap(originalEffect.getBitmap(), width, width, false);
                BitmapDrawable originalSh = (BitmapDrawable) mResources.getDrawable(R.drawable.jersey_shadow);
                Bitmap shadow = Bitmap.createScaledBitmap(originalSh.getBitmap(), width, width, false);
                // This order must match the indexes read in onPostExecute: 0 effect, 1 jersey, 2
                // shadow.
                return new Bitmap[]{effect, jersey, shadow};
			}

            // Scales the white template and recolors it pixel by pixel, which makes width*width
            // calls into the pattern.
            private Bitmap createBitmap(int width){
                BitmapDrawable original = (BitmapDrawable) mResources.getDrawable(R.drawable.jersey_white);
                Bitmap jersey = Bitmap.createScaledBitmap(original.getBitmap(), width, width, false);
                for (int widthP = 0; widthP < jersey.getWidth(); widthP++){
                    for (int heightP = 0; heightP < jersey.getHeight(); heightP++){
                        int pixel = jersey.getPixel(widthP, heightP);
                        // Fully transparent pixels are left alone, so the outline stays. Any other
                        // pixel is recolored and keeps its own alpha.
                        if (pixel != Color.TRANSPARENT)
                            jersey.setPixel(widthP, heightP, pattern.getColor(jersey, pixel, widthP, heightP));
                        }
                    }
                return jersey;
            }

			@Override
			protected void onPostExecute(Bitmap jersey[]) {
                mJerseyView.setImageBitmap(jersey[1]);
				mEffectView.setImageBitmap(jersey[0]);
                mShadowView.setImageBitmap(jersey[2]);
                mJerseyView.setVisibility(VISIBLE);
                mShadowView.setVisibility(VISIBLE);
            }
		}.execute();
		// Returned at once; the bitmaps arrive later on the UI thread.
		return width;
	}

    private File getFilePath(int patternType){
        final String tempCache = ImageRecord.getCachePath(getContext());
        // Example: <cache>/jerseys/0.5/1/255_0_0 0_0_255.png. The Float prints through toString, so
        // each proportion, and within it each pattern type, gets its own folder.
        String filePath = tempCache + "/jerseys/" + mProporion + "/" + patternType + "/" + getName();
        return new File(filePath);
    }

    private String getName(){
        StringBuilder name = new StringBuilder();
        for (Record color : mColors){
            name.append(color.get("r"));
            name.append("_");
            name.append(color.get("g"));
            name.append("_");
            name.append(color.get("b"));
            // A space goes only between colors, never after the last one.
            if (!mColors.isLast(color))
                name.append(" ");
        }
        name.append(".png");
        return name.toString();
    }
	
	/**
	 * @param patternType Type of the given pattern
	 * @return Pattern of the given patternType
	*/
	private Pattern getPattern(int patternType){
		Pattern pattern = null;
		switch (patternType){
			case 1:
				pattern = new TwoColorJerseys.VerticalPattern(mColors);
				break;
			case 2:
				pattern = new TwoColorJerseys.HorizontalPattern(mColors);
				break;
			case 3:
				pattern = new TwoColorJerseys.Jersey1(mColors);
				break;
			case 4:
				pattern = new TwoColorJerseys.Jersey2(mColors);
				break;
			case 5:
				pattern = new TwoColorJerseys.Jersey3(mColors);
				break;
			case 6:
				pattern = new TwoColorJerseys.Jersey4(mColors);
				break;
			case 7:
				pattern = new TwoColorJerseys.Jersey5(mColors);
				break;
			default:
				// Types outside 1..7 return null.
				Log.e("JerseyView", "Pattern type is not supported!");
			}
		return pattern;
		}
	
	private Pattern getPattern3(int patternType){
		ThreColorJersey.ThreeColorPattern pattern = null;
		switch (patternType){
		case 0:
			pattern = new ThreColorJersey.ThreeColorPattern(mColors);
			break;
		case 1:
			pattern = new ThreColorJersey.ThreeColorInvertPattern(mColors);
			break;
		default:
			Log.e("JerseyView", "Pattern type is not supported!");
		}
	return pattern;
	}
	
	/**
	 * This abstract class can be used to create a new pattern
	 *
	 */
	public static abstract class Pattern{
		// Variables
		private RecordSet mColors;
		
		/**
		 * @param colors Colors of the jersey
		 */
		public Pattern(RecordSet colors){
			mColors = colors;
		}
		
		/**
		 * @param jersey Jersey bitmap
		 * @param cords Cordinates of the line
		 * @return M of the line
		 */
		public double getM(Bitmap jersey, double[] cords){
			// Slope in pixels of the line from (x1,y1) to (x2,y2), where cords holds width and
			// height fractions {x1, y1, x2, y2}. Equal x ends divide by zero and give an infinite
			// or NaN slope. Example: {0, 0.070, 1, 0.580} on a 500x500 jersey gives (290-35)/500 =
			// 0.51.
			return ((jersey.getHeight() * (cords[3])) - (jersey.getHeight() * (cords[1]))) / ((jersey.getWidth() * (cords[2])) - (jersey.getWidth() * (cords[0])));
		}
		/**
		 * @param jersey Jersey bitmap
		 * @param cords Cordinates of the line
		 * @return B of the line
		 */
		public double getB(Bitmap jersey, double[] cords){
			// Intercept in pixels, b = y1 - m*x1. For the example above it is 35 - 0.51*0 = 35.
			return (jersey.getHeight() * (cords[1])) - (getM(jersey, cords) * jersey.getWidth() * (cords[0]));
		}
		
		/**
		 * @param pixel Pixel value
		 * @param index Color index
		 * @return A color value as ARGB with the pixel's alpha applied
		 */
		public int getColor(int pixel, int index){
			// Keeps the template pixel's alpha, so partly transparent edges stay partly
			// transparent. index must exist in the color set.
			return Color.argb(Color.alpha(pixel), (mColors.get(index).getInt("r")), mColors.get(index).getInt("g"), mColors.get(index).getInt("b"));
		}
		/**
		 * @param jersey
		 * @param pixel
		 * @param widthP X coordinate of the pixel
		 * @param heightP Y coordinate of the pixel
		 * @return A color value as ARGB with the pixel's alpha applied
		 */
		public abstract int getColor(Bitmap jersey, int pixel, int widthP, int heightP);
		}
	}
