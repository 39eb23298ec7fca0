/*
 * Shows the splash screen while static data loads, then opens the next screen. With no network it
 * shows a toast and finishes after 3 seconds. Otherwise a timeout and a background load of
 * Services.get_and_save_static_data start together. They share mIsDataLoaded and
 * mActivityFinished, so whichever finishes first decides and the other does nothing. A successful
 * load keeps the splash visible for at least 2 seconds, then opens HomeActivity or LoginActivity
 * and finishes one second later.
 */
package com.sellaren;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.sellaren.home.HomeActivity;
import com.sellaren.profile.User;
import com.sellaren.web.Services;

public class SplashActivity extends AppActivity {
	
	private Boolean 
		mIsDataLoaded = false,
		mActivityFinished = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedState) {
		requestExitConfirmation(R.string.tap_again_to_exit);
		super.onCreate(savedState);
		layout = null;
		setContentView(R.layout.splash__index);
		loadData();
	}

	//                                                           [Helpers]
	/****************************************************************************************************************************************************************************/
	
	private void loadData() {
		
		if(!checkNetworkConnection()){
			this.showToast(R.string.network_connection_is_not_available);
			new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					SplashActivity.this.finish();
				}
			}, 3000);
			return;
		}
		
		// The start time is kept so that onPostExecute can work out how long the splash must still
		// stay visible.
		final Long time = System.currentTimeMillis();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The timeout is the _network_timeout integer resource in seconds, times 1000; for
				// example, a value of 10 gives 10000 ms. If the load has not succeeded by then,
				// the activity finishes and sets mActivityFinished so that a late result is
				// ignored.
				if(!mIsDataLoaded){
					showToast(R.string.Check_your_network_connection);
					finish();
					mActivityFinished = true;
				}
			}
		}, getResources().getInteger(R.integer._network_timeout) * 1000);
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				// Any exception counts as a failed load, so onPostExecute only ever receives true
				// or false.
				Boolean loaded;
				try {
					loaded = Services.get_and_save_static_data(SplashActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					loaded = false;
				}
				return loaded;
			}
			
			@Override
			protected void onPostExecute(Boolean isDataLoaded) {
				if(mActivityFinished) return;
				// The assignment sets the shared flag. On a false result nothing happens here, and
				// the pending timeout later shows the network toast and finishes the activity.
				if((mIsDataLoaded = isDataLoaded)){
					// The splash stays up for at least 2 seconds in total. For example, a load
					// that takes 500 ms waits another 1500 ms, while one that takes 2500 ms moves
					// on at once.
					long elapsed = System.currentTimeMillis() - time;
					if(elapsed > 2000)
						startNextScreen();
					else{
						new Handler().postDelayed(new Runnable() {
							public void run() {
								startNextScreen();
							}
						}, 2000 - elapsed);
					}
				}
			}
			
			private void startNextScreen(){
				if(User.isLoggedIn(SplashActivity.this))
					triggerActivityAsFirst(HomeActivity.class);
				else
					triggerActivity(LoginActivity.class);
				// Finishing is delayed by one second after the next activity is started instead of
				// being done straight away.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}
		}.execute();
	}
}
