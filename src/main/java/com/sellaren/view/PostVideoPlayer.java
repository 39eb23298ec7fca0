/*
 * A list row that shows a video's preview image at full width and 66% of the screen width in
 * height, with a play button laid over it. load sets the row size, adds the image and button
 * views, and stores the video record. The button's click is routed to loadVideo.
 */
package com.sellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.view.fonted.SellarenSigns;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class PostVideoPlayer extends RelativeLayout {

	private AppActivity mActivity;
	private Record mVideoData;
	
    public PostVideoPlayer(Context context) {
        this(context, null);
    }

    public PostVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Each call adds another image view and play button, so it is meant to run once per instance.
     */
    public PostVideoPlayer load(String image, Record data){
    	mVideoData = data;
    	mActivity = (AppActivity) getContext();
    	// Uses list-view layout params, so the row must sit in an AbsListView; a 1080 px screen
    	// gives 1080 × 0.66 = 712.8, truncated to 712 px.
    	setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(ImageRecord.getScreenWidth(getContext())*0.66)));
    	
    	ImageView imageView = new ImageView(getContext());
    	RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	imageView.setLayoutParams(imgLp);
    	addView(imageView);
    	new ImageRecord(image, ImageRecord.getScreenWidth(getContext()), (int)(ImageRecord.getScreenWidth(getContext())*0.66), false, "match").showImage(imageView);

    	SellarenSigns playImage = (SellarenSigns) ((AppActivity)getContext()).inflate(R.layout.post__details_btn_play_video, PostVideoPlayer.this);
    	playImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadVideo();
			}
		});
    	
    	return this;
    }
    
    private void loadVideo(){
    }
}
