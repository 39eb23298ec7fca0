/*
 * A FrameLayout that creates and shows a DalmeriaFragment named by its own tag. When inflated
 * inside a DalmeriaActivity it registers itself there; onReady then builds the fragment by
 * reflection, passes any stored data, and asks the activity to inflate it into this layout's id.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

public class FragmentLayout extends FrameLayout {
	DalmeriaFragment<?> mAttachedFragment	= null;
	Object[] mData 		= null;

	public FragmentLayout(Context context) {
		super(context);
	}
	
	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Registers with the activity only when inflated inside an DalmeriaActivity.
		if(this.getContext() instanceof DalmeriaActivity) ((DalmeriaActivity)this.getContext()).addFragmentLayout(this);
	}
	
	public FragmentLayout onReady() {
		this.onReady(this.getContext());
		return this;
	}
	
	public void onReady(Context context) {
		// Once a fragment is attached, later calls do nothing; a failed attempt leaves this null,
		// so the next call tries again.
		if(mAttachedFragment == null) {
			try {
				@SuppressWarnings("rawtypes")
				final Class theClass = Class.forName(this.getTag().toString());
				mAttachedFragment = (DalmeriaFragment<?>) theClass.newInstance();
				// Data reaches the fragment only if setData was called before the first successful
				// onReady.
				if(mData != null) mAttachedFragment.setData(mData);
				((DalmeriaActivity)context).inflateFragment(mAttachedFragment, this.getId());
			}
			catch(Exception e) {
				mAttachedFragment = null;
				e.printStackTrace();
			}
		}
	}
	
	public DalmeriaFragment<?> getFragment() {
		return mAttachedFragment;
	}
	
	/**
	 * Returns this so setData(...).onReady() can be chained.
	 */
	public FragmentLayout setData(Object... data) {
		mData = data;
		return this;
	}
}
