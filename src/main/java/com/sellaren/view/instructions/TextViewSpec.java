/*
 * Describes one instruction text: a layout to inflate and a POSITION against an anchor view or the
 * screen. Optional offset multipliers are fractions of the text's own measured size. The setters
 * chain, and InstructionsHelper.show then calls getTextView. getTextView inflates the layout into
 * the overlay and measures it unconstrained. It sets RelativeLayout margins for the chosen
 * position, turns the anchor's screen y into overlay space by subtracting content_frame's window
 * y, and finally adds topOffset.
 */
package com.sellaren.view.instructions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;

public class TextViewSpec {

    private InstructionsHelper.POSITION position;
    /**
     * Multipliers scale the text's own measured size, e.g. 0.5 on a 100 px wide text moves it 50
     * px; positive values move it left or up.
     */
    private float offsetMultiplierLeft = 0;
    private float offsetMultiplierTop = 0;
    private int layoutRef;
    /**
     * The view inflated by the last getTextView call; it is null before the first call.
     */
    private View mInfoView;


    public TextViewSpec(int layoutRef, InstructionsHelper.POSITION position) {
        this.layoutRef = layoutRef;
        this.position = position;
    }

    public TextViewSpec setOffsetMultiplierLeft(float offsetMultiplierLeft) {
        this.offsetMultiplierLeft = offsetMultiplierLeft;
        return this;
    }

    public TextViewSpec setOffsetMultiplierTop(float offsetMultiplierTop) {
        this.offsetMultiplierTop = offsetMultiplierTop;
        return this;
    }


    /**
     * Returns nothing; the inflated view is read through getInfoView. A null anchor leaves pos at
     * 0,0, and every case that reads middleView's size needs a non-null anchor.
     */
    public void getTextView(View middleView, ViewGroup parent, int topOffset) {
        int[] pos = new int[] {0, 0};
        View content_frame = ((AppActivity)parent.getContext()).findViewById(R.id.content_frame);
        int[] cords = new int[] {0, 0};
        content_frame.getLocationInWindow(cords);
        if (middleView != null) {
            middleView.getLocationOnScreen(pos);
        }
        mInfoView = ((AppActivity)parent.getContext()).inflate(layoutRef, parent);
        // Passing 0 for both specs means UNSPECIFIED, so the measure yields the text's natural
        // size before any layout pass.
        mInfoView.measure(0, 0);
        // The cast relies on parent being a RelativeLayout, which InstructionsHelper is.
        RelativeLayout.LayoutParams lpTxt = (RelativeLayout.LayoutParams) mInfoView.getLayoutParams();

        switch (position) {
            case BOTTOM:
                // Right edge at the anchor's left edge; top one text height below the anchor's
                // top.
                lpTxt.leftMargin = pos[0] - mInfoView.getMeasuredWidth();
                lpTxt.topMargin = pos[1] - cords[1] + mInfoView.getMeasuredHeight() - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case BOTTOM_CENTER:
                // Centred on the anchor, top at its bottom edge. E.g. anchor x 100 and width 200
                // with a text 80 wide give 100 + 100 - 40 = 160.
                lpTxt.leftMargin = pos[0] + middleView.getMeasuredWidth() / 2 - mInfoView.getMeasuredWidth() / 2 - (int)(offsetMultiplierLeft * mInfoView.getMeasuredWidth());
                lpTxt.topMargin = pos[1] - cords[1] + middleView.getMeasuredHeight() - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case TOP_CENTER:
                // Centred on the anchor, with the bottom edge touching the anchor's top.
                lpTxt.leftMargin = pos[0] + middleView.getMeasuredWidth() / 2 - mInfoView.getMeasuredWidth() / 2 - (int)(offsetMultiplierLeft * mInfoView.getMeasuredWidth());
                lpTxt.topMargin = pos[1] - cords[1] - mInfoView.getMeasuredHeight() - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case TOP:
                // Above the anchor, with the right edge at the anchor's left edge.
                lpTxt.leftMargin = pos[0] - mInfoView.getMeasuredWidth() - (int)(offsetMultiplierLeft * mInfoView.getMeasuredHeight());
                lpTxt.topMargin = pos[1] - cords[1] - mInfoView.getMeasuredHeight() - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case TOP_LEFT:
                // Right edge aligned with the anchor's right edge, placed above it.
                lpTxt.leftMargin = pos[0] - mInfoView.getMeasuredWidth() + middleView.getMeasuredWidth() - (int)(offsetMultiplierLeft * mInfoView.getMeasuredHeight());
                lpTxt.topMargin = pos[1] - mInfoView.getMeasuredHeight() - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case TOP_RIGHT:
                // Flush with the screen's right edge, placed above the anchor.
                lpTxt.leftMargin = ImageRecord.getScreenWidth(parent.getContext()) - mInfoView.getMeasuredWidth() - (int)(offsetMultiplierLeft * mInfoView.getMeasuredHeight());
                lpTxt.topMargin = pos[1] - mInfoView.getMeasuredHeight() - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case LEFT:
                // Left of the anchor, tops aligned.
                lpTxt.leftMargin =  pos[0] - mInfoView.getMeasuredWidth();
                lpTxt.topMargin = pos[1] - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case CENTER_SCREEN_LEFT:
                lpTxt.leftMargin = 0;
                // Uses the whole screen height, e.g. 1920 and a text 200 high give 860, with no
                // content-frame correction.
                lpTxt.topMargin = ImageRecord.getScreenHeight(parent.getContext()) / 2 - mInfoView.getMeasuredHeight() / 2;
                break;
            case CENTER_SCREEN_RIGHT:
                lpTxt.leftMargin = ImageRecord.getScreenWidth(parent.getContext()) - mInfoView.getMeasuredWidth();
                lpTxt.topMargin = ImageRecord.getScreenHeight(parent.getContext()) / 2 - mInfoView.getMeasuredHeight() / 2;
                break;
            case CENTER_SCREEN_TOP:
                lpTxt.leftMargin = ImageRecord.getScreenWidth(parent.getContext()) / 2 - mInfoView.getMeasuredWidth() / 2;
                lpTxt.topMargin = 0;
                break;
            case CENTER_SCREEN:
                // The width is fixed at 70% of the screen width, e.g. 1080 → 756.
                lpTxt.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                lpTxt.width = (int) (ImageRecord.getScreenWidth(parent.getContext()) * 0.7d);
                break;
            case CENTER_ON_VIEW:

                // Centres the text over the anchor on both axes.
                lpTxt.leftMargin = pos[0] + middleView.getMeasuredWidth() / 2 - mInfoView.getMeasuredWidth() / 2;
                lpTxt.topMargin = pos[1] - cords[1] + middleView.getMeasuredHeight() / 2 - mInfoView.getMeasuredHeight() / 2 - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case BELLOW_LEFT:
                // Only the multiplier sets the left margin, e.g. 0.1 × 300 = 30 px from the left.
                lpTxt.leftMargin = (int)(offsetMultiplierLeft * mInfoView.getMeasuredWidth());
                lpTxt.topMargin = pos[1] + middleView.getMeasuredHeight() - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case BELLOW_RIGHT:
                // Flush with the screen's right edge, top at the anchor's bottom.
                lpTxt.leftMargin = ImageRecord.getScreenWidth(parent.getContext()) - mInfoView.getMeasuredWidth() - (int)(offsetMultiplierLeft * mInfoView.getMeasuredWidth());
                lpTxt.topMargin = pos[1] + middleView.getMeasuredHeight() - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            case BELLOW_CENTER:
                // Centred on the anchor, top at the anchor's bottom edge.
                lpTxt.leftMargin = pos[0] + middleView.getMeasuredWidth() / 2 - mInfoView.getMeasuredWidth() / 2 - (int)(offsetMultiplierLeft * mInfoView.getMeasuredWidth());
                lpTxt.topMargin = pos[1] + middleView.getMeasuredHeight() - cords[1] - (int)(offsetMultiplierTop * mInfoView.getMeasuredHeight());
                break;
            // RIGHT and CENTER_SCREEN_BOTTOM land here and keep the margins from the inflated
            // layout.
            default: break;
        }
        // Runs after every case, the default one included, so topOffset always shifts the text
        // down.
        lpTxt.topMargin += topOffset;
        mInfoView.setLayoutParams(lpTxt);
    }

    public View getInfoView() {
        return mInfoView;
    }



}
