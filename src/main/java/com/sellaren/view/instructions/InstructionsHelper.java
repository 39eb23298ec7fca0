/*
 * Overlay that shows first-run instructions for an activity. load checks a shared boolean keyed by
 * activity class; if it is unset, it waits 750 ms and then hands this helper to the activity's
 * showInstructions. show fades the overlay in and adds a got-it button. It then pastes bitmap
 * snapshots of the chosen views at their on-screen positions, and each TextViewSpec places its
 * text relative to the first snapshotted view. close fades the overlay out and stores the flag, so
 * the same class does not show the instructions again.
 */
package com.sellaren.view.instructions;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;

public class InstructionsHelper extends RelativeLayout {

    /**
     * The key is this prefix plus String.valueOf of a Class, e.g. "i_class
     * com.sellaren.home.HomeActivity". load builds it from the activity argument and close from
     * getContext(), so the two keys agree only when the helper's context is that same activity.
     */
    private static final String STORAGE_PREFIX = "i_";

    /**
     * Created by the first show while the overlay is not visible; it stays null until then.
     */
    private View btnGotIt;

    public InstructionsHelper(Context context) {
        super(context);
    }

    public InstructionsHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstructionsHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void load(final AppActivity activity) {
        setOnClickListener(null);
        if (!activity.getSharedBoolean(STORAGE_PREFIX + String.valueOf(activity.getClass()), false)) {
            // The Handler is bound to the calling thread's looper, so the runnable runs on that
            // thread after 750 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    activity.showInstructions(InstructionsHelper.this);
                }
            }, 750);

        }
    }

    public void show(TextViewSpec... textViewSpecs) {
        show(null, 0, textViewSpecs);
    }

    public void show(int[] viewRefsToShow, TextViewSpec... textViewSpecs) {
        show(viewRefsToShow, 0, textViewSpecs);
    }

    /**
     * shows instructions
     * @param viewRefsToShow - references of views to make them visible in overlay
     * @param topOffset - how much instructions text should be moved down from top
     * @param textViewSpecs - specs of the instruction texts to place
     */
    public void show(int[] viewRefsToShow, int topOffset, TextViewSpec... textViewSpecs) {
        // The fade-in and the got-it button happen only when the overlay is not yet visible.
        // Repeated calls while it is visible only add more snapshots and texts.
        if (getVisibility() != VISIBLE) {
            ((AppActivity)getContext()).animateIn(this, R.anim.fade_in);
            btnGotIt = ((AppActivity)getContext()).inflate(R.layout.instructions__btn_got_it, this);
            btnGotIt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        View content_frame = ((AppActivity)getContext()).findViewById(R.id.content_frame);

        // content_frame's window position. Subtracting its y turns a screen y into a top margin
        // measured from the content frame's top.
        int[] cords = new int[] {0, 0};
        content_frame.getLocationInWindow(cords);
        View firstView = null;
        if (viewRefsToShow != null) {
            for (int i = 0; i < viewRefsToShow.length; i++) {
                ImageView item = new ImageView(getContext());
                View view = ((AppActivity)getContext()).findViewById(viewRefsToShow[i]);
                // Only the first view becomes the anchor for every text spec. With a null array
                // the anchor stays null.
                if (i == 0) {
                    firstView = view;
                }
                view.setDrawingCacheEnabled(true);

                // Snapshot the view so it shows above the overlay. A copy: the view redraws or
                // drops its own cache while the overlay is shown.
                view.buildDrawingCache();
                Bitmap imageBitmap = view.getDrawingCache();
                if (imageBitmap != null) imageBitmap = imageBitmap.copy(imageBitmap.getConfig(), false);


                item.setImageBitmap(imageBitmap);

                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                int[] location = new int[] { 0, 0 };
                view.getLocationOnScreen(location);
                lp.leftMargin = location[0];
                // E.g. a view at screen y 300, a content frame at y 75 and topOffset 20 give a top
                // margin of 245.
                lp.topMargin = location[1] - cords[1] + topOffset;
                item.setLayoutParams(lp);

                addView(item);
            }
        }

        if (textViewSpecs != null) {
            for (TextViewSpec textViewSpec : textViewSpecs) {
                // Each spec inflates its own text into this overlay and positions it against
                // firstView.
                textViewSpec.getTextView(firstView, this, topOffset);
            }
        }

    }

    /**
     * Returns true only if the overlay was visible and is now fading out. Only then is the shown
     * flag stored.
     */
    public boolean close() {
        if (getVisibility() == VISIBLE) {
            ((AppActivity)getContext()).animateOut(this, R.anim.fade_out);
            ((AppActivity)getContext()).putShared(STORAGE_PREFIX + String.valueOf(getContext().getClass()), true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless show already created the button. Positioning waits for the next pre-draw
     * so the measured height is known, and the listener removes itself so it runs once. E.g. a
     * view at screen y 400, a button 80 high and offset 10 give a top margin of 400 + 40 + 10 =
     * 450.
     */
    public void setBtnBellowView(final View view, final int offset) {
       if (btnGotIt != null) {
           btnGotIt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

               @Override
               public boolean onPreDraw() {
                   btnGotIt.getViewTreeObserver().removeOnPreDrawListener(this);
                   LayoutParams lp = (LayoutParams) btnGotIt.getLayoutParams();

                   int[] pos = new int[]{0, 0};
                   view.getLocationOnScreen(pos);
                   lp.topMargin = pos[1] + btnGotIt.getMeasuredHeight() / 2 + offset;
                   btnGotIt.setLayoutParams(lp);
                   return true;
               }
           });
       }
    }

    /**
     * TextViewSpec gives every value its own placement except RIGHT and CENTER_SCREEN_BOTTOM,
     * which fall to its default branch.
     */
    public static enum POSITION {
        LEFT,
        RIGHT,
        TOP,
        TOP_CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM,
        BOTTOM_CENTER,
        CENTER_SCREEN_LEFT,
        CENTER_SCREEN_RIGHT,
        CENTER_SCREEN_TOP,
        CENTER_SCREEN_BOTTOM,
        CENTER_SCREEN, CENTER_ON_VIEW, BELLOW_CENTER, BELLOW_LEFT, BELLOW_RIGHT
    }

}
