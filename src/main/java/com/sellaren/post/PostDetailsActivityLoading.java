/*
 * Shows a loading screen that fetches one post by id, then replaces itself with HomeActivity under
 * PostDetailsActivity. getData stores the post id and an optional comment id; onCreate passes the
 * post id to the loading fragment, which calls dataLoaded with the fetched record.
 */
package com.sellaren.post;

import android.content.Intent;
import android.os.Bundle;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.home.HomeActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.FragmentLayout;

public class PostDetailsActivityLoading extends AppActivity{
	Integer mPostID;
	Integer mCommentID=null;
	public void getData(Integer pPostID){
		getData(pPostID, null);
	}
	public void getData(Integer pPostID, Integer pCommentID){
		mPostID=pPostID;
		mCommentID=pCommentID;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post__details_loading);
		((FragmentLayout) findViewById(R.id.frag_post_loading)).setData(mPostID).onReady();
		
	}
	public void dataLoaded(Record pData){
		// HomeActivity is started beneath the details screen so back leads home; the comment id is
		// passed only when one was given, and this screen finishes itself.
		startActivities(new Intent[]{
				activityLaunch(new Intent(this, HomeActivity.class), HomeActivity.class),
				mCommentID == null ? activityLaunch(new Intent(this, PostDetailsActivity.class),PostDetailsActivity.class, pData) :activityLaunch(new Intent(this, PostDetailsActivity.class),PostDetailsActivity.class, pData, mCommentID) 
				});
		finish();
	}

}
