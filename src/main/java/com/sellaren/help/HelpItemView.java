/*
 * Expandable help row whose load must run before isActive or toggle: load binds child 0 as the
 * clickable header holding the title and icon, and child 1 as the body text, which starts hidden.
 * toggle flips the header's activated state and restyles background, body visibility, title colour
 * and icon to match.
 */
package com.sellaren.help;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.view.fonted.SellarenSigns;

public class HelpItemView extends LinearLayout {
	private View parent;
	private TextView titleView;
	private TextView iconView;
	private TextView textView;
	
	public HelpItemView(Context context) {
		this(context, null);
	}

	public HelpItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HelpItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Reads the header's activated flag; parent is null until load has run.
	 */
	public Boolean isActive() {
		return parent.isActivated();
	}
	
	public void toggle() {
		parent.setActivated(!isActive());
		// Read back after flipping so all styling below follows the new state.
		Boolean active=isActive();
		
		((AppActivity)getContext()).setBackgroundResourceWithPadding(
				parent, active ? R.drawable.profile_bg_item_active : R.drawable.profile_bg_item);
				
		textView.setVisibility(active ? View.VISIBLE : View.GONE);
		
		titleView.setTextColor(getResources().getColor(active ? R.color.white : R.color.txt_brown));
		
		iconView.setText(active ? SellarenSigns.SIGN_ABOUT_CLOSE : SellarenSigns.SIGN_ABOUT_OPEN);
		iconView.setTextColor(getResources().getColor(active ? R.color.white : R.color.txt_brown));
	}
	
	public void load(String title, String text) {
		// The inflated layout must have the header at child 0 and the body TextView at child 1,
		// and the header must be a ViewGroup with title at 0 and icon at 1, or the casts below
		// fail.
		parent=getChildAt(0);
		parent.setActivated(false);
		
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		titleView=(TextView)(((ViewGroup)parent).getChildAt(0));
		iconView=(TextView)(((ViewGroup)parent).getChildAt(1));
		textView=(TextView)(getChildAt(1));
		
		titleView.setText(title);
		textView.setText(text);
		textView.setVisibility(View.GONE);
	}
}
