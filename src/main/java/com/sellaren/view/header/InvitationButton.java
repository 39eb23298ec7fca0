/*
 * Header badge that shows a number of invitations. The first setNumber call on an instance also
 * pops the number container in with a scale animation; later calls only replace the text.
 */
package com.sellaren.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.R;

public class InvitationButton extends RelativeLayout{

    /**
     * Guards the pop-in so it plays once per instance.
     */
    private boolean mAnimated = false;

    public InvitationButton(Context context) {
        super(context);
    }

    public InvitationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvitationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    public void setNumber(int number) {
        ((TextView) findViewById(R.id.txt_invitation_number)).setText("" + number);
        if (!mAnimated) {
            // Scales from 0 to full size around the view's centre. It waits 500 ms, runs for 500
            // ms and uses an overshoot for a slight bounce.
            ScaleAnimation scal = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scal.setDuration(500);
            scal.setStartOffset(500);
            scal.setInterpolator(new OvershootInterpolator());
            findViewById(R.id.number_container).startAnimation(scal);
            mAnimated = true;
        }


    }
}
