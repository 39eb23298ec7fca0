/*
 * Hosts the home walls in a ViewPager and coordinates posting. The add-post button exists only for
 * the first page and fades as the user scrolls away from it. Share data given to getData is held
 * until a group wall reports it has loaded, then opens NewPostActivity with a copy. A post
 * returned from that activity is kept and broadcast as "new_post" on the next resume, and change
 * notifications are rebroadcast as "change"; both go out after a 50 ms delay, after the current
 * resume or update has finished.
 */
package com.sellaren.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.change.ChangesHandler;
import com.sellaren.post.NewPostActivity;
import com.sellaren.view.ActionBar;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.view.instructions.TextViewSpec;
import com.dalmeria.studio.data.Record;

import java.io.Serializable;
import java.util.HashMap;

public class HomeActivity extends AppActivity {
	private Record mDataFromShare=null;
	public void getData(Record dataFromShare) {
		mDataFromShare=dataFromShare;
	}

	public final static int REQUEST_CODE_NEW_POST=393;
	ViewPager mPager;
	private View mBtnAddPost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestExitConfirmation(R.string.tap_again_to_exit);
		super.onCreate(savedInstanceState);
		setContentView(R.string.Fan_Storm_Walls, R.layout.home__index);
		
		mBtnAddPost=findViewById(R.id.btn_add_post);
		((ActionBar)(findViewById(R.id.action_bar).getParent())).setOnPagerScrollListener(new ActionBar.OnPagerScrollListener() {
			@Override
			public void onScroll(int positionLeft, float positionOffset, int positionOffsetPixels) {
				// positionLeft is the page at the left edge of the scroll; on page 0 the alpha is
				// 1 - offset, so halfway towards page 1 (offset 0.5) the button is half
				// transparent, and any later page hides it entirely.
				switch (positionLeft) {
				case 0:
					mBtnAddPost.setVisibility(View.VISIBLE);
					mBtnAddPost.setAlpha(1 - positionOffset);
					break;
					
				default:
					mBtnAddPost.setVisibility(View.GONE);
					mBtnAddPost.setAlpha(0);
					break;
				}
			}
		});
		
		mPager=(ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
	}
	
	/**
	 * Called from HomeFragment_Group.onSuccess; pending share data is consumed once and cleared,
	 * so later reloads of the wall do not reopen the new-post screen.
	 */
	public void groupWallLoaded() {
		loadInstructions();
		
		if (mDataFromShare!=null) {
			triggerActivityForResult(NewPostActivity.class, REQUEST_CODE_NEW_POST, mDataFromShare.clone());
			mDataFromShare=null;
		}
	}
	
	public View getBtnAddPost() {
		return mBtnAddPost;
	}
	
	@Override
	public boolean canOpenMenu() {
		boolean result=true;
		// When closeOrderingDialog returns true, the menu is not opened and a back press is issued
		// instead.
		if (mHeaderControllor!=null && mHeaderControllor.closeOrderingDialog(this)) {
			result=false;
			onBackPressed();
		}
		else
			result=super.canOpenMenu();
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateOrderingText();
		
		// onActivityResult runs before onResume when returning from NewPostActivity, so a new post
		// is seen here; clearing it inside the runnable sends it only once.
		if (mNewPostData!=null)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(new Intent("new_post").putExtra("data", mNewPostData));
					mNewPostData=null;
				}
			}, 50);
	}
	
	public void updateOrderingText() {
		// Page 0, or a pager not yet created, shows the popular-ordering label; every other page
		// shows the rating label.
		if (mPager==null || mPager.getCurrentItem()==0)
			mHeaderControllor.setOrderingTexts(this, null, getString(R.string.filter_popular));
		else
			mHeaderControllor.setOrderingTexts(this, null, getString(R.string.filter_rating));
	}
	
	public void onClick_Add_Post(View sender) {
		triggerActivityForResult(NewPostActivity.class, REQUEST_CODE_NEW_POST);
	}
	
	private Record mNewPostData=null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// new post uploaded, keep it to broadcast on resume
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful results for this request code with data are handled; the "result" extra
		// is read as a HashMap, and any exception while reading it falls back to refresh().
		if (resultCode==RESULT_OK && requestCode==REQUEST_CODE_NEW_POST && data!=null) {
			try {
				if (data.getExtras()!=null && data.getExtras().containsKey("result"))
					mNewPostData=new Record((HashMap<String, Object>)(data.getExtras().get("result")));
			} catch (Exception e) {
				e.printStackTrace();
				refresh();
			}
		}
	}
	
	@Override
	public void showInstructions(InstructionsHelper helper) {
		// Each call pairs the view ids to point at with a text layout and its position; the
		// pull/swipe hint has no anchor view and is centred on the screen.
		helper.show(new int[] {R.id.btn_header_ordering, R.id.btn_header_menu}, 
				new TextViewSpec[] {new TextViewSpec(R.layout.instruction__menu_filter, InstructionsHelper.POSITION.LEFT)});
		helper.show(new int[] {R.id.btn_add_post}, 
				new TextViewSpec[] {new TextViewSpec(R.layout.instruction__add_new_post, InstructionsHelper.POSITION.TOP_LEFT)});
		helper.show(new TextViewSpec(R.layout.instruction__pull_swipe, InstructionsHelper.POSITION.CENTER_SCREEN));
		helper.show(new int[] {R.id.action_bar_container},
				new TextViewSpec[] {new TextViewSpec(R.layout.instruction__action_bar, InstructionsHelper.POSITION.BELLOW_LEFT)});
	}
	
	@Override
	public void updateChanges(final ChangesHandler.CHANGE change, final Object... objects) {
		super.updateChanges(change, objects);

		// The parameters are final so the delayed runnable can use them; the varargs array travels
		// as a Serializable extra.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent("change").putExtra("change", change).putExtra("objects", (Serializable)objects));
			}
		}, 50);
	}
}
