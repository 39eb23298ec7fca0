package com.dalmeria.studio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sellaren.AppActivity;

/**
 * Activity used in case application is triggered from external intent.
 */
public class Dispatcher extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mSkipTriggerAction = true;
		super.onCreate(savedInstanceState);
		
		try { 
			resetApplication = false;
 
			if (mIntent.getStringExtra("_activity") == null) {
				startApplication();
				finish();
			} else {
				// Dispatcher is exported: an outside app may name only an activity it could start itself.
				if (!getPackageManager().getActivityInfo(new ComponentName(this, mIntent.getStringExtra("_activity")), 0).exported) {
					throw new ClassNotFoundException(mIntent.getStringExtra("_activity"));
				}
				Intent intent = new Intent(this, Class.forName(mIntent.getStringExtra("_activity"))); 
				intent.putExtras(this.getIntent().getExtras());
				startActivity(intent);
				finish();
			} 
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) { 
			finish("Acme Studio: Requested activity class not found!");
			e.printStackTrace();
		}
	}	

}
