/*
 * Lays out four post tiles sized from the screen width and binds one post record to each. The
 * tiles are existing children found by position, and the record's posts set must hold at least
 * four entries. loadData and onAttachedToWindow work together so the data is bound whether it
 * arrives before or after attach. applyData fills a tile through the hosting activity and makes
 * the tile open the post details.
 */
package com.sellaren.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.post.PostDetailsActivityAnim;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.ViewHolder;

public class FourPostItem extends RelativeLayout {

	private Record mData;

	private View item1;
	private View item2;
	private View item3;
	private View item4;

	public FourPostItem(Context context) {
		this(context, null);
	}

	public FourPostItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FourPostItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Data loaded before attach is applied here. Data loaded afterwards goes through loadData,
		// which binds the items through here when the view was attached without data.
		if (mData != null) {
			// Example: a 1080 px screen gives 540 px tiles and a 1134 px block; tiles 1 and 4 get
			// 680 px and tiles 2 and 3 get 453 px, so a tall and a short tile together make up
			// about the block's height.
			int width = getScreenWidth();
			int widthReal = (int) (width * 0.5);

			int height = (int) (width * 1.05);

			// ----------------------------------- item 1 ---------------------------------------

			item1 = getChildAt(0);
			item1.getLayoutParams().width = widthReal;
			item1.getLayoutParams().height = (int) (height * 0.6);
			applyData(mData.getRecordSet("posts").get(0), item1);

			// ----------------------------------- item 2 ---------------------------------------

			item2 = getChildAt(2);
			item2.getLayoutParams().width = widthReal;
			item2.getLayoutParams().height = (int) (height * 0.4);
			applyData(mData.getRecordSet("posts").get(1), item2);

			// ----------------------------------- item 3 ---------------------------------------

			item3 = getChildAt(5);
			item3.getLayoutParams().width = widthReal;
			item3.getLayoutParams().height = (int) (height * 0.4);
			applyData(mData.getRecordSet("posts").get(2), item3);

			// ----------------------------------- item 4 ---------------------------------------

			item4 = getChildAt(6);
			item4.getLayoutParams().width = widthReal;
			item4.getLayoutParams().height = (int) (height * 0.6);
			applyData(mData.getRecordSet("posts").get(3), item4);

		}

	}

	/**
	 * Requires the context to be an AppActivity and the item to hold a PostImageView with id
	 * image. A click records the tile for the animation, opens the details screen for this post
	 * and passes 0, 0 to overridePendingTransition.
	 */
	public void applyData(final Record post, View item) {
		((AppActivity) getContext()).applyRecordOnLayout(post, item);
		((PostImageView) ViewHolder.getViewHolder(item).get(R.id.image)).loadImage(post.get("image"), true);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppActivity) getContext()).getAnimationData(v, post, true);
				((AppActivity) getContext()).triggerActivity(PostDetailsActivityAnim.class, post);
				((AppActivity) getContext()).overridePendingTransition(0, 0);
			}
		});
	}

	public void loadData(Record data) {
		mData = data;
		// A non-null item4 means the tiles are already bound. Otherwise onAttachedToWindow applies
		// the data: now if the view is already attached, else on attach.
		if (item4 != null) {
			RecordSet posts = mData.getRecordSet("posts");
			applyData(posts.get(0), item1);
			applyData(posts.get(1), item2);
			applyData(posts.get(2), item3);
			applyData(posts.get(3), item4);
		} else if (getWindowToken() != null) {
			onAttachedToWindow();
		}
	}

	/**
	 * Width of the default display in pixels, not the view's own width.
	 */
	private int getScreenWidth() {
		Point size = new Point();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size.x;
	}

}
