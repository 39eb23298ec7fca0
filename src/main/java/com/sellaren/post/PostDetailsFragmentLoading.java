/*
 * Fetches a post's details in the background for PostDetailsActivityLoading and hands the data
 * record to its dataLoaded. A failed response toasts the server message and, 2000 ms later,
 * triggers HomeActivity and finishes.
 */
package com.sellaren.post;

import android.os.Handler;

import com.sellaren.R;
import com.sellaren.home.HomeActivity;
import com.sellaren.view.LoadingFragment;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

public class PostDetailsFragmentLoading extends LoadingFragment<Record, PostDetailsActivityLoading>{
	Integer mID;
	public void getData(Integer pID){
		mID=pID;
	}
	@Override
	public int defineLayout() {
		return R.layout.z__list;
	}

	@Override
	public Record doInBackground() throws Exception {
		return Services.post_details(getAppActivity(), mID);
	}

	@Override
	public void onSuccess(final Record pResult) {
		if(pResult.getBool("success")){
			getAppActivity().dataLoaded(pResult.getRecord("data"));
		}else{
			getAppActivity().showToast(pResult.get("message"));
			// The delay leaves the error toast visible before the screen is left.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					triggerActivity(HomeActivity.class);
					finish();
					
				}
			}, 2000);
		}
	}
	
}
