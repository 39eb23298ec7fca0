package com.dalmeria.studio;

import android.content.Intent;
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
				Intent intent = new Intent(this, Class.forName(mIntent.getStringExtra("_activity"))); 
				intent.putExtras(this.getIntent().getExtras());
				startActivity(intent);
				finish();
			} 
		} catch (ClassNotFoundException e) { 
			finish("Acme Studio: Requested activity class not found!");
			e.printStackTrace();
		}
	}	

}
