/*
 * Builds a new post from a comment plus either a local image or a crawled link, then sends it and
 * returns the created post to the caller. onCreate decides whether it was opened by a share,
 * reading either the Record given to getData (same keys the login redirect packs) or the launching
 * Intent, and sends users who aren't logged in to LoginActivity with those share details. An image
 * share sets the image path; shared text is crawled as a URL by handleURLText, which stores mURL
 * and calls clearImagePath, while applyImagePath sets mURL to null. mFromShare and
 * mSkipThisActivity later decide how finish animates or whether it opens HomeActivity.
 */
package com.sellaren.post;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.LoginActivity;
import com.sellaren.R;
import com.sellaren.home.HomeActivity;
import com.sellaren.profile.User;
import com.sellaren.view.DalmeriaSwitch;
import com.sellaren.view.dialogs.DialogChooseGalleryCamera;
import com.sellaren.view.dialogs.DialogCongratulations;
import com.sellaren.view.dialogs.DialogEnterVideoURL;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.fonted.TextViewRCRegular;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.view.instructions.TextViewSpec;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class NewPostActivity extends AppActivity {
	/**
	 * Share details (keys "action", "type", "uri", "text"); when non-null it replaces the
	 * launching Intent as the share source and also selects the slide-down exit in finish.
	 */
	private Record mDataFromPrewShare = null;
	private String mURL;
	private ViewGroup mBtnImage;
	private ViewGroup mBtnVideo;
	private EditText mEditComment;
	private ImageView mImgImage;
	private TextView mTxtTitle;
	private View mViewGradient;
	private DalmeriaSwitch mPublicationSwitch;
	/**
	 * True for an ACTION_SEND share of plain text or of a type containing "image"; drives
	 * handleSendText in onCreate, the title copy in handleURLText and the HomeActivity launch in
	 * finish.
	 */
	private Boolean mFromShare = false;
	/**
	 * Set only on the login redirect, so finish adds neither its own transition nor a HomeActivity
	 * launch.
	 */
	private Boolean mSkipThisActivity = false;

	public void getData(Record pDataFromShareWhenUserLoggedIn) {
		mDataFromPrewShare = pDataFromShareWhenUserLoggedIn;
	}

	@Override
	public void onCreate(Bundle p_saveInstanceState) {
		triggerGetDataMethod();
		String l_Action;
		String l_Type;
		if (mDataFromPrewShare != null) {
			l_Action = mDataFromPrewShare.get("action");
			l_Type = mDataFromPrewShare.get("type");
		} else {
			Intent l_Intent = getIntent();
			l_Action = l_Intent.getAction();
			l_Type = l_Intent.getType();
		}
		// A share needs ACTION_SEND and a non-null type; e.g. "image/jpeg" contains "image" and
		// takes the image branch, while "text/plain" only sets the flag and is crawled after the
		// layout exists.
		if (Intent.ACTION_SEND.equals(l_Action) && l_Type != null) {
			if ("text/plain".equals(l_Type)) {
				mFromShare = true;
			} else if (l_Type.contains("image")) {
				mFromShare = true;
				// The image path is set here, before super.onCreate, only for logged-in users;
				// otherwise the share is forwarded to login below.
				if (User.isLoggedIn(this)) {
					if (mDataFromPrewShare != null) {
						setImagePath(getImagePathFromURI((Uri) mDataFromPrewShare.getObject("uri")));
					} else {
						setImagePath(getImagePathFromURI((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM)));
					}
				}
			}
		}
		// The slide-up entry is used for normal opens and for shares given through getData, but
		// not for a share arriving directly from another app.
		if (User.isLoggedIn(this)) {
			if (!mFromShare || mDataFromPrewShare != null) {
				//initial animation
				overridePendingTransition(R.anim.up, 0);
			}
		}
		super.onCreate(p_saveInstanceState);
		requestExitConfirmation(R.string.tap_again_to_exit);
		// The redirect rebuilds the share Record from the Intent extras and returns right after
		// finish, before any view lookups.
		if (!User.isLoggedIn(this)) {
			mSkipThisActivity = true;
			triggerActivityAsFirst(LoginActivity.class, new Record("uri", getIntent().getParcelableExtra(Intent.EXTRA_STREAM), "action",
					getIntent().getAction(), "text", getIntent().getStringExtra(Intent.EXTRA_TEXT), "type", getIntent().getType()));
			finish();
			return;
		}
		layout = R.layout.zz__default_main;
		setContentView(R.string.Add_New_Post, User.getUserRecord(this), R.layout.post__new);
		hideKeyboard();
		mBtnImage = (ViewGroup) findViewById(R.id.btn_add_image);
		mBtnVideo = (ViewGroup) findViewById(R.id.btn_add_video);
		mEditComment = (EditText) findViewById(R.id.edit_comment);
		mImgImage = (ImageView) findViewById(R.id.image);
		mTxtTitle = (TextView) findViewById(R.id.txt_crowled_data);
		mViewGradient = findViewById(R.id.view_gradient);
		
		// For a text share, the shared text is crawled as a link.
		if(mFromShare){
			// A getData share that isn't plain text is an image, so its uri is resolved again now
			// that the views exist; every other share, including a direct image share, goes to
			// handleSendText, which does nothing when there is no text.
			if (mDataFromPrewShare != null && !"text/plain".equals(mDataFromPrewShare.get("type"))) {
				setImagePath(getImagePathFromURI((Uri) mDataFromPrewShare.getObject("uri")));
			} else {
				handleSendText();
			}
		}
		
		
		//init public/private switch
		mPublicationSwitch = (DalmeriaSwitch) findViewById(R.id.switch_post_publication);
		// Starts public; the listener swaps the public and private words inside the label's
		// current text rather than setting a fixed string.
		mPublicationSwitch.setActive(true);
		mPublicationSwitch.setTextTypeface(TextViewRCRegular.getTypefaceCustom(this));
		mPublicationSwitch.setOnSwitchChangeListener(new DalmeriaSwitch.OnSwitchChangeListener() {
			@Override
			public void onChange(boolean isActive) {
				String l_Text;
				if (mPublicationSwitch.isActive()) {
					l_Text = mPublicationSwitch.getViewText().getText().toString().replace(getString(R.string._private), getString(R.string._public));
				} else {
					l_Text = mPublicationSwitch.getViewText().getText().toString().replace(getString(R.string._public), getString(R.string._private));
				}
				mPublicationSwitch.getViewText().setText(l_Text);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Instructions are loaded on every resume, not only on the first create.
		loadInstructions();
	}

	/**
	 * Switches the form to image mode: shows the file at the image path, hides the crawled title
	 * and gradient, drops mURL so no link is posted, and gives the image button the locked look
	 * and the video button the normal look.
	 */
	@Override
	public void applyImagePath(ImageView pView) {
		pView.setImageDrawable(BitmapDrawable.createFromPath(getImagePath()));
		mTxtTitle.setVisibility(View.GONE);
		mViewGradient.setVisibility(View.GONE);
		mURL = null;
		changeAppearanceButton(mBtnImage, R.drawable.btn_white_left_lock, R.color.white);
		changeAppearanceButton(mBtnVideo, R.drawable.btn_white_right, R.color.txt_primary);
	}

	/**
	 * Expects the button's first child to be its TextView label.
	 */
	private void changeAppearanceButton(ViewGroup pButton, int pBackground, int pTxtColor) {
		pButton.setBackgroundResource(pBackground);
		TextView l_Text = (TextView) pButton.getChildAt(0);
		l_Text.setTextColor(this.getResources().getColor(pTxtColor));
	}

	@Override
	public ImageView getImageView() {
		return (ImageView) findViewById(R.id.image);
	}

	public void onClick_Post_Add(final View pButton) {
		// A blank or whitespace-only comment only shows a toast; otherwise the trimmed comment,
		// mURL, image path and public flag are sent in the background.
		if (mEditComment.getText().toString().trim().length() == 0) {
			showToast(R.string.comment_field_empty);
		} else {
			new PleaseWait<Record>(NewPostActivity.this) {
				@Override
				public Record doInBackground() throws Exception {
					return Services.post(NewPostActivity.this, mEditComment.getText().toString().trim(), mURL, getImagePath(), mPublicationSwitch.isActive());
				}

				@Override
				public void onSuccess(final Record pDataSet) {
					showToast(pDataSet.get("message"));
					// The server message is toasted either way, but only a successful response
					// opens the congratulations dialog; both dialog outcomes run the same coin
					// animation, then return data.post as "result" with RESULT_OK and finish.
					if (pDataSet.getBool("success")) {
						final String points_won = pDataSet.getRecord("data").get("points_won"); 
						new DialogCongratulations.Helper(NewPostActivity.this, DialogCongratulations.DIALOG_TYPE.POST, points_won, new DialogMain.OnActionListener() {

							@Override
							public void onSuccess(final Object... result) {
								coin(pButton, points_won, new Runnable() {
									@Override
									public void run() {
										setResult(RESULT_OK, getIntent().putExtra("result", pDataSet.getRecord("data").getRecord("post")));
										finish();
									}
								});
							}

							@Override
							public void onError() {
								coin(pButton, points_won, new Runnable() {
									@Override
									public void run() {
										setResult(RESULT_OK, getIntent().putExtra("result", pDataSet.getRecord("data").getRecord("post")));
										finish();
									}
								});
							}
						});
					}
				}

			};
		}
	}

	public void onClick_Post_AddImage(View pButton) {
		new DialogChooseGalleryCamera(this, null);
	}

	public void onClick_Post_AddVideo(View pButton) {
		new DialogEnterVideoURL(this, new DialogMain.OnActionListener() {
			@Override
			public void onSuccess(Object... pParameters) {
				// The first dialog parameter is taken as the link and crawled.
				handleURLText(pParameters[0].toString());
			}

			@Override
			public void onError() {
			}
		});
	}

	public void handleSendText() {
		try {
			// Text comes from the getData Record when present, else from EXTRA_TEXT; null text
			// crawls nothing. The crawl runs 500 ms later on a Handler for the current thread.
			final String sharedText = mDataFromPrewShare != null ? mDataFromPrewShare.get("text") : getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (sharedText != null) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						handleURLText(sharedText);
					}
				}, 500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleURLText(String pText) {
		// Switches to link mode before the crawl returns: mURL holds the text, the image path is
		// cleared, and the image view is reset to full width, wrapped height and no bitmap.
		mURL = pText;
		clearImagePath();
		ViewGroup.LayoutParams l_Layout = mImgImage.getLayoutParams();
		l_Layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		l_Layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mImgImage.setLayoutParams(l_Layout);
		mImgImage.setImageBitmap(null);
		new PleaseWait<Record>(NewPostActivity.this) {
			@Override
			public Record doInBackground() throws Exception {
				return Services.post_crawl(NewPostActivity.this, mURL);
			}

			@Override
			public void onSuccess(Record pResult) {
				Record l_Data = pResult.getRecord("data");
				// A "video" result shows its title over the gradient and locks the video button; a
				// non-video result from a share copies the title into the comment and locks the
				// image button only if an image came back. Other non-video results leave the
				// buttons as they were.
				if (l_Data.get("type").equals("video")) {
					mTxtTitle.setVisibility(View.VISIBLE);
					mViewGradient.setVisibility(View.VISIBLE);
					changeAppearanceButton(mBtnImage, R.drawable.btn_white_left, R.color.txt_primary);
					changeAppearanceButton(mBtnVideo, R.drawable.btn_white_right_lock, R.color.white);
					mTxtTitle.setText(l_Data.get("title"));
				} else if (mFromShare) {
					mEditComment.setText(l_Data.get("title"));
					changeAppearanceButton(mBtnVideo, R.drawable.btn_white_right, R.color.txt_primary);
					if(l_Data.isEmpty("image")){
						changeAppearanceButton(mBtnImage, R.drawable.btn_white_left, R.color.txt_primary);
					}else{
						changeAppearanceButton(mBtnImage, R.drawable.btn_white_left_lock, R.color.white);
					}
				}
				// A non-empty image is shown at screen width with height width × _flag_proportion
				// cast to int, e.g. 1080 and 0.5 give 540.
				if(!l_Data.isEmpty("image")){
					new ImageRecord(l_Data.get("image"), ImageRecord.getScreenWidth(NewPostActivity.this), (int)(ImageRecord.getScreenWidth(NewPostActivity.this) * getFloat(R.dimen._flag_proportion)), false, ImageRecord.MODE_MATCH).showImage(mImgImage);
				}
			}
		};
	}

	@Override
	public void finish() {
		super.finish();
		// Slide-down exit for getData shares and normal opens; a direct share instead opens
		// HomeActivity, and the login redirect gets neither.
		if (mDataFromPrewShare != null) {
			overridePendingTransition(0, R.anim.down);
		} else {
			if (!mSkipThisActivity) {
				if (!mFromShare) {
					overridePendingTransition(0, R.anim.down);
				} else {
					triggerActivity(HomeActivity.class);
				}
			}
		}
	}

	//Show Instructions
	@Override
	public void showInstructions(InstructionsHelper pHelper) {
		//set fixed views instruction
		pHelper.show(new int[] { R.id.edit_comment }, new TextViewSpec(R.layout.instruction__add_post_comment, InstructionsHelper.POSITION.TOP_CENTER).setOffsetMultiplierLeft(0.1f));
		// Each hint is tied to one view id with its own layout, anchor position and horizontal
		// offset multiplier.
		pHelper.show(new int[] { R.id.btn_add_image }, new TextViewSpec(R.layout.instruction__add_post_image, InstructionsHelper.POSITION.TOP_CENTER).setOffsetMultiplierLeft(-0.2f));
		pHelper.show(new int[] { R.id.btn_add_video }, new TextViewSpec(R.layout.instruction__add_post_video, InstructionsHelper.POSITION.BOTTOM_CENTER).setOffsetMultiplierLeft(0.2f));
	}
}
