/*
 * Builds a help screen of collapsible items: onCreate inflates one HelpItemView per record from
 * Services.getHelp, loads its title and text, and keeps it in mItems. onBackPressed walks that
 * list to collapse any open items first, so back only closes the screen when nothing was expanded;
 * open and close use matching up/down animations.
 */
package com.sellaren.help;

import android.os.Bundle;
import android.view.ViewGroup;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

import java.util.ArrayList;

public class HelpActivity extends AppActivity {
	private ArrayList<HelpItemView> mItems=new ArrayList<HelpItemView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.up, 0);
		super.onCreate(savedInstanceState);
		
		layout=R.layout.zz__default_main;
		setContentView(R.string.Help, R.layout.help__index);
		
		ViewGroup container=(ViewGroup)findViewById(R.id.container);
		HelpItemView item;
		for (Record r : Services.getHelp(this)) {
			item=(HelpItemView)inflate(R.layout.help__item, container);
			item.load(r.get("title"), r.get("text"));
			mItems.add(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean finish=true;
		// Every open item is collapsed in the same press, not just the first one found.
		for (HelpItemView item : mItems) {
			if (item.isActive()) {
				item.toggle();
				finish=false;
			}
		}
		if (finish)
			super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.down);
	}
}
