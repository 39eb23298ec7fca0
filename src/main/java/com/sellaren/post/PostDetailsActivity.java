/*
 * Shows one post in full as a parallax list: the post image or video button is the header,
 * followed by rows for the post text, the author, a row of public/like/dislike/share circle
 * buttons, a comments header, and comments loaded page by page from the server. getData must run
 * before onCreate, because onCreate reads mPost (and mAnimationData, if present) straight away.
 * Rows are Record objects tagged with a "layout" id, and the adapter uses that id both to pick a
 * layout resource and as the item view type. Like, dislike, comment, view and share actions call
 * Services and report the results through ChangesHandler; updateChanges then writes changes for
 * this post back into the row records and refreshes the adapter. A floating add-comment button
 * opens a slide-up composer, and the button is hidden whenever it would sit over the share circle
 * or the empty-comments footer is showing.
 */
package com.sellaren.post;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellaren.AboutActivity;
import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.change.ChangesHandler;
import com.sellaren.post.share.ShareActivity;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.RoundProfileImageRecord;
import com.sellaren.profile.User;
import com.sellaren.profile.UserActivity;
import com.sellaren.view.ParallaxListView;
import com.sellaren.view.PostImageView;
import com.sellaren.view.dialogs.DialogCongratulations;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.fonted.SellarenSigns;
import com.sellaren.view.fonted.TextViewTSemibold;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.view.instructions.TextViewSpec;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.dalmeria.studio.data.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class PostDetailsActivity extends AppActivity {

	/**
	 * The list whose header parallaxes; it holds the post image header, the record rows, the
	 * preloader and the footer views.
	 */
	private ParallaxListView mList;
	/**
	 * Set by getData, and also used as the first row record, so any key put into it later changes
	 * what the text row can show.
	 */
	private Record mPost;
	private Integer mCommentID;

	// animation data
	private View mAnimImage;
	/**
	 * Holds the animated copy of the thumbnail; it is only shown while the enter animation runs
	 * and is then set GONE.
	 */
	private View mAnimContainer;
	/**
	 * Screen-pixel offset from the container's on-screen position to the thumbnail's position; for
	 * example, a thumbnail x of 40 and a container x of 0 give 40.
	 */
	private int mLeftDelta;
	private int mTopDelta;
	/**
	 * Thumbnail size divided by the current image size; for example, a thumbnail height of 270
	 * over an image height of 1080 gives 0.25.
	 */
	private float mWidthScale;
	private float mHeightScale;
	/**
	 * Present only when the post record carries an "animationData" record with the thumbnail's x,
	 * y, width and height.
	 */
	private Record mAnimationData;

	// content holder
	private View mContentHolder;

	// header
	private String mType;
	/**
	 * Inflated header that carries the post image; it is also the list's parallax view.
	 */
	private View mImageHeader;
	private PostImageView mImgProfileImage;

	// layout id consts
	private static final int LAYOUT_ID_POST_TEXT = 0;
	/**
	 * Each id is a key in the SparseIntArray of layouts and is also returned as the adapter item
	 * view type, so the ids must stay distinct.
	 */
	private static final int LAYOUT_ID_USER = 1;
	private static final int LAYOUT_ID_P_L_DIS_SHARE_BUTTONS = 2;
	private static final int LAYOUT_ID_COMMENTS_HEADER = 3;
	private static final int LAYOUT_ID_COMMENTS_ITEM = 4;

	// user data
	private Record mUserRecord = null;

	// comments
	private RecordSetPaginator mCommentsPaginator;

	// add comment
	private View mBtnAddComment;
	/**
	 * The slide-up composer; its height is captured once before it is first hidden.
	 */
	private View mAddCommentContainer;
	private EditText mEditComment;
	/**
	 * Measured in the first pre-draw pass and later used as the footer spacer's full height.
	 */
	private int mAddCommentContainerHeight;

	// empty data
	private View mEmpty;
	private Record mEmptyCommentsItem;
	/**
	 * A post author id equal to this value sends a tap on the author row to AboutActivity instead
	 * of a profile.
	 */
	private static final int ADMIN_USER_ID = -1;
	/**
	 * Duration in milliseconds of the thumbnail enter animation.
	 */
	private static final int ANIM_DURATION = 400;
	/**
	 * Matched in onActivityResult so that the share result is counted.
	 */
	private static final int REQUEST_CODE_SHARE = 12;

	// fake spacer - footer
	private View mFooterSpacer;

	// counts
	private Record mLikedDislikedRecord;

	private RecordSetAdapter mAdapter;

	/**
	 * Set to false while the composer slides down, so that add-comment clicks are ignored until
	 * onAnimationEnd sets it back to true.
	 */
	private Boolean mAnimationFinished = true;

	/**
	 * Set after a sent comment is appended; the adapter's next notifyDataSetChanged consumes it
	 * once, clears it and scrolls to the bottom.
	 */
	private Boolean mSmoothScrollToBottom = false;

	/**
	 * Same as the two-argument form with no comment id.
	 */
	public void getData(Record post) {
		getData(post, null);
	}

	/**
	 * Must run before onCreate; any nested animationData record is kept so that onCreate plays the
	 * thumbnail enter animation.
	 */
	public void getData(Record post, Integer commentID) {
		mPost = post;
		mCommentID = commentID;
		if (post.containsKey("animationData")) {
			mAnimationData = post.getRecord("animationData");
			mAnimationData.debug();
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.string.Post_Details, R.layout.post__details);

		// content holder
		mContentHolder = findViewById(R.id.content_holder);

		// Reports the view to the server as soon as the screen is created, using the id from
		// mPost.
		notifyPostViewed();

		// init list
		mList = (ParallaxListView) findViewById(R.id.list);
		mList.setDividerHeight(0);

		// footer
		View footer = new View(this);
		// The footer is full width and 4px high.
		footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
		// Adds a 4px, full-width blank footer below the last row.
		mList.addFooterView(footer);

		// add comment init
		mBtnAddComment = findViewById(R.id.btn_post_add_comment);
		mAddCommentContainer = findViewById(R.id.send_comment_container);
		// The empty listener makes the container clickable, so taps on it are consumed instead of
		// falling through to the list rows behind it.
		mAddCommentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Lets the composer be laid out once so its height can be read; the listener then removes
		// itself, hides the container and returns false to cancel that frame, so the composer is
		// never drawn in its open state at startup.
		mAddCommentContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mAddCommentContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				mAddCommentContainerHeight = mAddCommentContainer.getMeasuredHeight();
				mAddCommentContainer.setVisibility(View.GONE); // gone after we
																// calculate
																// its height
				return false;
			}
		});

		mEditComment = (EditText) mAddCommentContainer.findViewById(R.id.edit_comment);
		// Registers the field with a not-empty rule; onClick_SendComment calls
		// validatePreparedInputFields, which checks it before sending.
		prepareField(mEditComment, false, new Rule[] { new Rule(Rule.NOT_EMPTY, getString(R.string.comment_field_empty)) });

		// add comment animation
		mBtnAddComment.setVisibility(View.GONE);
		// The button starts GONE; checkOverlapShareCommentButtons decides when it appears.
		mBtnAddComment.setOnClickListener(getAddCommentAction());

		// The type selects the header behaviour: "text" and "image" open the full-screen image,
		// "video" shows a play button, and any other value leaves the header with neither.
		mType = mPost.get("type");

		// header - before user and liked record
		mImageHeader = inflate(R.layout.post__details_btn_play_video, null);
		mImgProfileImage = (PostImageView) mImageHeader.findViewById(R.id.image);
		mImgProfileImage.loadImage(mPost.get("image"));
		// Stores the local image path so that loadImageDimensions can read the file's size.
		mPost.put("image_locale", mImgProfileImage.getImageLocalPath());

		if (mType.equals("text") || mType.equals("image")) {
			mImageHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the image_width and image_height values that loadImageDimensions
					// writes into mPost from its background task.
					triggerActivity(PostDetailsImageFullActivity.class, mPost.get("image"), mPost.getInt("image_width"), mPost.getInt("image_height"));
				}
			});
			loadImageDimensions();

			// if from url
			if (!mPost.isEmpty("url")) {
				// Only posts with a non-empty url get a source_text value for the text row.
				mPost.put("source_text", getString(R.string.visit_post_source));
			}
		} else if (mType.equals("video")) {
			View btn = mImageHeader.findViewById(R.id.post_details_btn_play);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Record videoData = mPost.getRecord("additional_data");
					String videoID = videoData.get("video_id");
					// A "youtube" source plays in the in-app player; any other source opens the
					// embed URL for the same id through ACTION_VIEW.
					if (videoData.get("video_source").equals("youtube")) {
						PostDetailsActivity.this.triggerActivity(YouTubePostVideoPlaybackActivity.class, videoID);
					} else {
						PostDetailsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/embed/" + videoID)));
					}
				}
			});
		}

		// The header must be added before the adapter is attached to the list; it then becomes
		// list position 0.
		mList.addHeaderView(mImageHeader);
		mList.setParallaxView(mImageHeader);

		// recordset posts
		RecordSet recordSet = new RecordSet();

		// post adapter
		mPost.put("layout", LAYOUT_ID_POST_TEXT);
		// Keys ending in an underscore hold display versions of raw values, with a sign glyph
		// placed before the number.
		mPost.put("views_", SellarenSigns.appendSignToText(this, SellarenSigns.SIGN_VIEWS, " ", mPost.get("views")));
		mPost.put("comment_count_", SellarenSigns.appendSignToText(this, SellarenSigns.SIGN_COMMENTS, " ", mPost.get("comment_count")));
		recordSet.add(mPost);

		/** user data record */
		SpannableStringBuilder data = new SpannableStringBuilder("");
		// Builds "Posted by <nickname>" on one line and the smaller creation time on the next.
		data.append(getString(R.string.Posted_by));
		data.append(" ");
		data.append(mPost.get("user_nickname"));
		data.append("\n");
		// Parses a timestamp with a zone offset and prints it as "on dd MMM at HH:mm" with
		// localized connecting words, lowercased in the English locale.
		SpannableString timeSpan = new SpannableString(mPost.formatDateCustom("created", "yyyy-MM-dd'T'HH:mm:ssZ", "'" + getString(R.string.on) + "' dd MMM '" + getString(R.string.at) + "' HH:mm").toLowerCase(Locale.ENGLISH));
		smallSpan(timeSpan);
		data.append(timeSpan);

		// users adapter
		mUserRecord = new Record("layout", LAYOUT_ID_USER, "user_nickname", mPost.get("user_nickname"), "user_id", mPost.getInt("user_id"), "user_data", data, "user_image", new RoundProfileImageRecord(this, mPost.get("user_image"), 70));
		// The author row shows the author's nickname, the two-line text and a round profile image
		// of size 70; its user_id drives the click routing in onClick.
		recordSet.add(mUserRecord);

		// liked disliked record
		mLikedDislikedRecord = new Record("layout", LAYOUT_ID_P_L_DIS_SHARE_BUTTONS, "is_public_", SellarenSigns.appendSignToText(this, mPost.getBool("is_public") ? SellarenSigns.SIGN_PUBLIC_YES : SellarenSigns.SIGN_PUBLIC_NO), "is_public_txt", getString(mPost.getBool("is_public") ? R.string.Public : R.string.Private), "likes_", (mPost.getInt("likes") > 0 ? "+" : "") + mPost.get("likes"), "dislikes_", (mPost.getInt("dislikes") > 0 ? "-" : "") + mPost.get("dislikes"));
		// Likes get a "+" and dislikes a "-" only when the count is above zero, so 3 likes show
		// "+3" and 0 shows "0".
		recordSet.add(mLikedDislikedRecord);

		// The comments header row carries only its layout id; its text is set in each().
		recordSet.add(new Record("layout", LAYOUT_ID_COMMENTS_HEADER));

		// configure layouts
		SparseIntArray layouts = new SparseIntArray();
		// Maps each layout id to the layout resource that the adapter inflates for it.
		layouts.append(LAYOUT_ID_POST_TEXT, R.layout.post__details_item_text);
		layouts.append(LAYOUT_ID_P_L_DIS_SHARE_BUTTONS, R.layout.post__details_item_like_share_btns);
		layouts.append(LAYOUT_ID_COMMENTS_HEADER, R.layout.post__details_item_comments_header);
		layouts.append(LAYOUT_ID_COMMENTS_ITEM, R.layout.post__details_item_comments_item);
		layouts.append(LAYOUT_ID_USER, R.layout.post__details_item_user);

		// prepare adapter
		mAdapter = new RecordSetAdapter(this, recordSet, layouts, mList) {

			// After each refresh, a pending scroll-to-bottom is posted 100 ms later so the list
			// has taken in the new row first. Because there is one header view, the records occupy
			// positions 1..n, so position records.size() is the last record.
			@Override
			public void notifyDataSetChanged() { // notify smooth to bottom
				super.notifyDataSetChanged();
				if (mSmoothScrollToBottom) {
					mSmoothScrollToBottom = false;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mList.smoothScrollToPositionFromTop(mAdapter.getRecords().size(), 100);
						}
					}, 100);
				}
			}

			@Override
			public ArrayList<Integer> customItemViews() {
				ArrayList<Integer> list = new ArrayList<>();
				list.add(R.id.btn_circle_public);
				list.add(R.id.btn_circle_likes);
				list.add(R.id.btn_circle_dislikes);
				list.add(R.id.btn_circle_share);
				return list;
			}

			// Binds rows by layout id; only the text, comments-header and button rows need extra
			// work here.
			@Override
			public View each(final Record record, Integer i, final View item, View parent) {
				ViewHolder holder = ViewHolder.getViewHolder(item);

				// arrange by layout type
				switch (record.getInt("layout")) {

				case LAYOUT_ID_POST_TEXT:
					// When the row's holder has a source_text view, it is made visible and opens
					// the post url on tap.
					if (holder.containsKey("source_text")) {
						holder.get("source_text").setVisibility(View.VISIBLE);
						holder.get("source_text").setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(record.get("url"))));
							}
						});
					}
					break;

				// The header row's root view is a TextView, and its text is the comments sign
				// followed by the semibold "Comments" label.
				case LAYOUT_ID_COMMENTS_HEADER:
					((TextView) item).setText(SellarenSigns.appendSignToText(PostDetailsActivity.this, SellarenSigns.SIGN_COMMENTS, " ", TextViewTSemibold.fontMe(PostDetailsActivity.this, getString(R.string.Comments))));
					break;

				// The share circle exists only once this row is bound, so the floating button's
				// overlap is checked again right away.
				case LAYOUT_ID_P_L_DIS_SHARE_BUTTONS:
					prepareCircleItems(item);
					checkOverlapShareCommentButtons(true);
					break;
				}

				return item;
			}

			// The view type equals the layout id, so rows with different layouts never share
			// recycled views.
			@Override
			protected int getItemLayoutType(Record record, View item) {
				return record.getInt("layout");
			}

			@Override
			public void onClick(Record record, Integer i, View item, View parent) {
				// A tap on the author row routes by user id: the admin id opens About, the current
				// user's id opens their own profile, and any other id opens that user's page with
				// nickname and id.
				super.onClick(record, i, item, parent);

				// user clicked
				if (record.getInt("layout").intValue() == LAYOUT_ID_USER) {
					// admin
					if (record.getInt("user_id").intValue() == ADMIN_USER_ID) {
						triggerActivity(AboutActivity.class);
					}
					// you
					else if (record.getInt("user_id").intValue() == User.getID(PostDetailsActivity.this).intValue()) {
						triggerActivity(ProfileActivity.class);
					}
					// others
					else {
						triggerActivity(UserActivity.class, record.get("user_nickname"), record.getInt("user_id"));
					}
				}
			}

			@Override
			public RecordSetPaginator definePaginator() {
				// commentscount is the offset sent to the server, increased by each page's size;
				// for example, pages of 10 and 7 comments give offsets 0, 10 and then 17.
				mCommentsPaginator = new RecordSetPaginator() {

					int commentscount = 0;
					// Limits the empty-comments footer to the first fetch.
					Boolean mFirstLoad = true;

					@Override
					public View getFooterPreloader(Context context) {
						return PostDetailsActivity.this.inflate(R.layout.z__preloader_footer, null);
					}

					// -----------------------------------------------------------------------------------------

					protected void onPreExecute(RecordSetAdapter adapter, View preloader) {
						preloader.setVisibility(View.VISIBLE);
					}

					// -----------------------------------------------------------------------------------------

					protected RecordSet getData(RecordSetAdapter adapter, int count) throws Exception {
						// View changes from this method are posted with runOnUiThread, and each
						// fetched comment is given its layout and display fields before it is
						// returned to the adapter.
						RecordSet data = Services.post_comments(PostDetailsActivity.this, mPost.getInt("id"), commentscount);

						int size = data.size();
						if (data.size() != 0) {
							commentscount += size;
							prepareCommetns(data);
						} else if (mFirstLoad) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The empty-state footer opens the composer when tapped; while
									// mEmpty is non-null the floating add-comment button is kept
									// hidden.
									mList.addFooterView(mEmpty = PostDetailsActivity.this.inflate(R.layout.post__details_item_comments_item_empty, null));
									mEmpty.setOnClickListener(getAddCommentAction());
									checkOverlapShareCommentButtons(true);
								}
							});
						}
						// Cleared after the first call, so a later empty page never adds the empty
						// footer.
						mFirstLoad = false;
						return data;
					}

					// -----------------------------------------------------------------------------------------

					protected void onPostExecute(RecordSetAdapter adapter, View preloader) {
						// Hides the preloader, rechecks the floating button unless the empty
						// footer is shown, and adds the zero-height spacer footer only once.
						preloader.setVisibility(View.GONE);
						if (mEmpty == null) {
							checkOverlapShareCommentButtons(true);
						}

						if (mFooterSpacer == null) {
							addFooterView();
						}
					}

					// -----------------------------------------------------------------------------------------

					protected boolean onTryAgain(RecordSetAdapter adapter, View preloader) {
						return false;
					}

					// -----------------------------------------------------------------------------------------

					protected void onError_NetworkError(RecordSetAdapter adapter, View preloader) {
					}

					// -----------------------------------------------------------------------------------------

					protected void onError_NoActiveNetwork(RecordSetAdapter adapter, View preloader) {
					}

					// -----------------------------------------------------------------------------------------

					protected void onFinished(RecordSetAdapter adapter, View preloader) {
						// When paging has finished, the preloader is removed from the list
						// footers.
						mList.removeFooterView(preloader);
						if (mEmpty == null) {
							checkOverlapShareCommentButtons(true);
						}
					}
				};
				return mCommentsPaginator;
			}
		};

		// realScroll starts as true, so onScroll calls before the first state change also hide the
		// button.
		mAdapter.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean realScroll = true;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The button is hidden while the list moves and rechecked for showing once it
				// settles.
				realScroll = scrollState != SCROLL_STATE_IDLE;
				// Once scrolling stops the button is rechecked, unless the empty footer is
				// present.
				if (mEmpty == null && scrollState == SCROLL_STATE_IDLE) {
					checkOverlapShareCommentButtons(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only hides the button while the list is actually moving; onScroll calls made
				// while idle leave it alone.
				if (realScroll) {
					checkOverlapShareCommentButtons(false);
				}
			}
		});

		// With animation data, the real header stays invisible while a copy in the overlay
		// container grows from the thumbnail; without it, the content is shown at once.
		if (mAnimationData != null) {
			// anim image prepare
			mAnimImage = findViewById(R.id.anim_image);
			mAnimContainer = findViewById(R.id.anim_container);
			((PostImageView) mAnimImage).loadImage(mPost.get("image"));

			mAnimContainer.setVisibility(View.VISIBLE); // show container
			mImageHeader.setVisibility(View.INVISIBLE); // hide real image
														// holder

			// waits until the layout is fully complete.
			mAnimContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				// Runs after layout, when on-screen positions and sizes are known, and returns
				// true so the first frame is drawn with the start transform already applied.
				@Override
				public boolean onPreDraw() {
					mAnimImage.getViewTreeObserver().removeOnPreDrawListener(this);

					final int[] screenLocation = new int[2];
					mAnimContainer.getLocationOnScreen(screenLocation);
					// For example, a thumbnail at y = 500 and a container at screen y = 80 give a
					// mTopDelta of 420.
					mLeftDelta = mAnimationData.getInt("x") - screenLocation[0];
					mTopDelta = mAnimationData.getInt("y") - screenLocation[1];

					float width = (float) mAnimationData.getInt("width");
					float height = (float) mAnimationData.getInt("height");
					float currentwidth = (float) mAnimImage.getWidth();
					float currenttheight = (float) mAnimImage.getHeight();

					mWidthScale = width / currentwidth;
					mHeightScale = height / currenttheight;

					runEnterAnimation();
					return true;
				}
			});
		} else {
			// No thumbnail origin is available, so the content holder is shown directly with no
			// animation.
			mContentHolder.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------------------------------------------------------------

	private void checkOverlapShareCommentButtons(boolean show) {
		// findViewById returns null while the button row is not in the view hierarchy; the button
		// then follows only the show flag and the empty-footer state.
		final View btnContainer = findViewById(R.id.btn_circle_share);
		if (btnContainer == null) {
			buttonAnimate(mBtnAddComment, show && mEmpty == null);
		} else {
			// Compares vertical screen positions. The first test hides the button when its bottom
			// edge falls inside the share circle's span, and the second when its top edge does.
			// For example, a share circle spanning 1000..1150 and a button with top 950 and height
			// 120 give a bottom of 1070, which is inside, so the button is hidden.
			int[] coordsShare = { 0, 0 }, coordsComment = { 0, 0 };
			btnContainer.getLocationOnScreen(coordsShare);
			mBtnAddComment.getLocationOnScreen(coordsComment);

			// check if comment button overlaps share button
			if (coordsShare[1] < (coordsComment[1] + mBtnAddComment.getMeasuredHeight()) && (coordsComment[1] + mBtnAddComment.getMeasuredHeight()) < (coordsShare[1] + btnContainer.getMeasuredHeight())) {
				buttonAnimate(mBtnAddComment, false);
			} else if (coordsShare[1] < coordsComment[1] && (coordsComment[1] < (coordsShare[1] + btnContainer.getMeasuredHeight()))) {
				buttonAnimate(mBtnAddComment, false);
			} else {
				buttonAnimate(mBtnAddComment, show && mEmpty == null);
			}
		}
	}

	// ------------------------------------------------------------------------------------

	/**
	 * The enter animation scales the picture in from its previous thumbnail
	 * size/location while the content of the activity fades in.
	 */
	private void runEnterAnimation() {
		// A top-left pivot keeps the scaled container's corner on the thumbnail's corner, which
		// the translation deltas are measured from.
		mAnimContainer.setPivotX(0);
		mAnimContainer.setPivotY(0);
		// Only the height is scaled; the width grows through the image's layout params instead.
		mAnimContainer.setScaleY(mHeightScale);
		mAnimContainer.setTranslationX(mLeftDelta);
		mAnimContainer.setTranslationY(mTopDelta);

		// start from the thumbnail width
		final ViewGroup.LayoutParams lpImage = mAnimImage.getLayoutParams();
		// The image starts at the thumbnail's width.
		lpImage.width = mAnimationData.getInt("width");
		mAnimImage.setLayoutParams(lpImage);

		// must resize only image
		final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Interpolates linearly from the thumbnail width to the screen width; for example,
				// 270 and 1080 at fraction 0.5 give 270 + 810 * 0.5 = 675.
				lpImage.width = (int) (mAnimationData.getInt("width") + (ImageRecord.getScreenWidth(PostDetailsActivity.this) - mAnimationData.getInt("width")) * animation.getAnimatedFraction());
				mAnimImage.setLayoutParams(lpImage);
			}
		};

		// Animates scaleY back to 1 and the translations to their end values over ANIM_DURATION,
		// decelerating.
		ViewPropertyAnimator v = mAnimContainer.animate().setDuration(ANIM_DURATION).scaleY(1).translationX(1).translationY(1).setInterpolator(new DecelerateInterpolator());

		// below API 19 [KITKAT] ViewPropertyAnimator has no update listener, so an ObjectAnimator drives it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			v.setUpdateListener(listener);
		} else {
			// This animator runs alongside the property animation over the same duration, and it
			// drives the width listener on these API levels.
			ObjectAnimator oa = ObjectAnimator.ofFloat(mAnimContainer, View.TRANSLATION_Y, 1);
			oa.setInterpolator(new DecelerateInterpolator());
			oa.setDuration(ANIM_DURATION);
			oa.addUpdateListener(listener);
			oa.start();
		}

		// The content fades in 200 ms after the image animation starts.
		Animation anim = animateIn(mContentHolder, R.anim.fade_in);
		anim.setStartOffset(200);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once the fade ends, the overlay copy is swapped for the real header and the
				// on-screen instructions are loaded.
				mAnimContainer.setVisibility(View.GONE); // hide anim container
				mImageHeader.setVisibility(View.VISIBLE); // show real image
															// holder

				loadInstructions();
			}
		});
	}

	// ------------------------------------------------------------------------------------

	private void loadImageDimensions() {
		// Decodes only the bounds of the local image file, so no bitmap is allocated; on a decode
		// error BitmapFactory sets outWidth and outHeight to -1, and those values are stored.
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(params[0], options);
				mPost.put("image_width", options.outWidth);
				mPost.put("image_height", options.outHeight);
				return null;
			}
		}.execute(mPost.get("image_locale"));
	}

	// ------------------------------------------------------------------------------------

	private void prepareCommetns(RecordSet comments) {
		// Prepares each comment in a fetched page before the adapter receives it.
		for (Record comment : comments) {
			prepareComment(comment);
		}
	}

	// ------------------------------------------------------------------------------------

	private void prepareComment(Record comment) {
		// The layout id makes the adapter use the comment item layout, and it also lets
		// updateChanges find comment rows.
		comment.put("layout", LAYOUT_ID_COMMENTS_ITEM);

		SpannableStringBuilder data = new SpannableStringBuilder("");
		data.append(getString(R.string.Posted_by));
		data.append(" ");
		data.append(comment.get("user_name"));
		// The format string starts with a space, which separates it from the name, and produces "
		// on dd MMM at HH:mm" in lowercase.
		data.append(comment.formatDateCustom("created", "yyyy-MM-dd'T'HH:mm:ssZ", " 'on' dd MMM 'at' HH:mm").toLowerCase(Locale.ENGLISH));
		comment.put("user_data", data);

		// Comment avatars are size 50, smaller than the author's 70.
		comment.put("user_image", new RoundProfileImageRecord(this, comment.get("user_image"), 50));
	}

	// ------------------------------------------------------------------------------------

	public View.OnClickListener getLikeClickAction() {
		// A post that is already liked or disliked only gets a toast, so each user gets one vote
		// of either kind.
		return new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				if (checkNetworkConnection()) {

					if (mPost.getBool("liked") || mPost.getBool("disliked")) {
						showToast(R.string.post_liked);
					} else {
						new PleaseWait<Record>(PostDetailsActivity.this) {
							@Override
							public Record doInBackground() throws Exception {
								return Services.like_post(PostDetailsActivity.this, mPost.getInt("id"));
							}

							// -----------------------------------------------------------------------------------------

							@Override
							public void onSuccess(final Record result) {
								// The server message is shown whether or not the like succeeded.
								showToast(result.get("message"));
								if (result.getBool("success")) {
									// show coin
									if (result.getRecord("data").containsKey("points_won")) {
										// When points were won, a congratulations dialog appears
										// first, and the coin animation starts from the like
										// circle only when the dialog reports success.
										new DialogCongratulations.Helper(PostDetailsActivity.this, DialogCongratulations.DIALOG_TYPE.LIKE, result.getRecord("data").get("points_won"), new DialogMain.OnActionListener() {
											@Override
											public void onSuccess(Object... args) {
												coin(findViewById(R.id.btn_circle_likes), result.getRecord("data").get("points_won"), null);
											}

											@Override
											public void onError() {
											}
										});
									}
									// Broadcasts the post id first and the new like count second,
									// which matches how updateChanges reads objects[0] and
									// objects[1].
									ChangesHandler.put(PostDetailsActivity.this, ChangesHandler.CHANGE.CHANGE_POST_LIKED, mPost.getInt("id"), result.getRecord("data").getRecord("post").getInt("likes"));
								}
							}
						};
					}
				}
			}
		};
	}

	// ------------------------------------------------------------------------------------

	@Override
	public void updateChanges(ChangesHandler.CHANGE change, Object... objects) {
		// Applies change notifications to this screen's rows.
		super.updateChanges(change, objects);

		// Ignores changes whose first argument, as a string, is not this post's id (for example,
		// 42 becomes "42"); changes with no arguments pass this filter.
		if (objects.length > 0 && !objects[0].toString().equals(mPost.get("id"))) {
			return;
		}

		switch (change) {
		// mPost's user_image becomes the current user's image; the author row and any comment rows
		// written by the current user get new round images built from it.
		case CHANGE_USER_PROFILE_IMAGE_CHANGE: {
			mPost.put("user_image", User.getImage(this));
			
			// change user record
			if (mUserRecord.getInt("user_id").intValue() == User.getID(this).intValue()) {
				mUserRecord.put("user_image", new RoundProfileImageRecord(this, mPost.get("user_image"), 70));
			}

			// change comments
			for (Record record : mAdapter.getRecords()) {
				if (record.getInt("layout") == LAYOUT_ID_COMMENTS_ITEM && record.getInt("user_id").intValue() == User.getID(this).intValue()) {
					record.put("user_image", new RoundProfileImageRecord(this, mPost.get("user_image"), 50));
				}
			}

			mAdapter.notifyDataSetChanged();
			break;
		}

		case CHANGE_POST_LIKED: {
			// For example, a count of 5 shows "+5"; setting liked also makes later like or dislike
			// taps show only a toast.
			mLikedDislikedRecord.put("likes_", "+" + objects[1].toString());
			mPost.put("liked", true);
			mAdapter.notifyDataSetChanged();
			break;
		}

		case CHANGE_POST_DISLIKED: {
			// Same as the like case, with a "-" prefix and the disliked flag.
			mLikedDislikedRecord.put("dislikes_", "-" + objects[1].toString());
			mPost.put("disliked", true);
			mAdapter.notifyDataSetChanged();
			break;
		}

		case CHANGE_POST_VIEWED: {
			// Stores both the raw view count and its display string with the views sign.
			mPost.put("views", objects[1]);
			mPost.put("views_", SellarenSigns.appendSignToText(this, SellarenSigns.SIGN_VIEWS, " ", objects[1].toString()));
			mAdapter.notifyDataSetChanged();
			break;
		}

		case CHANGE_POST_COMMENTED: {
			// Rebuilds the display string from mPost's comment_count, which onClick_SendComment
			// increments before broadcasting.
			mPost.put("comment_count_", SellarenSigns.appendSignToText(this, SellarenSigns.SIGN_COMMENTS, " ", mPost.get("comment_count")));
			mAdapter.notifyDataSetChanged();
			break;
		}
		}
	}

	// ------------------------------------------------------------------------------------

	public View.OnClickListener getDislikeClickAction() {
		// Works like the like action, but a won coin animates straight from the pressed button
		// with no dialog.
		return new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				if (checkNetworkConnection()) {

					if (mPost.getBool("liked") || mPost.getBool("disliked")) {
						showToast(R.string.post_disliked);
					} else {
						new PleaseWait<Record>(PostDetailsActivity.this) {
							@Override
							public Record doInBackground() throws Exception {
								return Services.dislike_post(PostDetailsActivity.this, mPost.getInt("id"));
							}

							// -----------------------------------------------------------------------------------------

							@Override
							public void onSuccess(final Record result) {
								showToast(result.get("message"));
								if (result.getBool("success")) {
									// show coin
									if (result.getRecord("data").containsKey("points_won")) {
										// The coin starts from the tapped dislike circle itself.
										coin(button, result.getRecord("data").get("points_won"), null);
									}

									ChangesHandler.put(PostDetailsActivity.this, ChangesHandler.CHANGE.CHANGE_POST_DISLIKED, mPost.getInt("id"), result.getRecord("data").getRecord("post").getInt("dislikes"));
								}
							}
						};
					}
				}
			}
		};
	}

	// ------------------------------------------------------------------------------------

	public View.OnClickListener getShareClickAction() {
		// Opens the share screen for a result; onActivityResult counts the share only on
		// RESULT_OK.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerActivityForResult(ShareActivity.class, REQUEST_CODE_SHARE, mPost);
			}
		};
	}

	// ------------------------------------------------------------------------------------

	public View.OnClickListener getAddCommentAction() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the composer is sliding down.
				if (mAnimationFinished) {
					// An open composer is closed: the keyboard is hidden, the draft cleared, and
					// the container slid down and set GONE at the end of the animation.
					if (mAddCommentContainer.getVisibility() == View.VISIBLE) {
						hideKeyboard();
						mEditComment.setText("");

						mAnimationFinished = false;
						Animation animation = animateOut(mAddCommentContainer, R.anim.down);
						animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mAddCommentContainer.setVisibility(View.GONE);
								mAnimationFinished = true;
								if (mEmpty == null) {
									checkOverlapShareCommentButtons(true);
								}
							}
						});
					} else {
						// A closed composer slides up, hides the floating button and brings up the
						// keyboard for the comment field.
						animateIn(mAddCommentContainer, R.anim.up);
						checkOverlapShareCommentButtons(false);
						showKeyboard(mEditComment);
					}

					// animate spacer
					if (mFooterSpacer != null) {
						// The spacer exists only after the first comments page has loaded, so this
						// step is skipped before then.
						final AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mFooterSpacer.getLayoutParams();
						// Branches on the container's visibility as it is right after the
						// animation call above.
						if (mAddCommentContainer.getVisibility() == View.VISIBLE) {
							// The evaluator returns the usual linear value and, as a side effect,
							// shrinks the spacer; for example, with a height of 120 at factor 0.25
							// the spacer becomes 90.
							ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator() {
								@Override
								public Object evaluate(float factor, Object startValue, Object endValue) {
									lp.height = (int) (mAddCommentContainerHeight * (1 - factor));
									mFooterSpacer.setLayoutParams(lp);
									float startFloat = ((Number) startValue).floatValue();
									return startFloat + factor * (((Number) endValue).floatValue() - startFloat);
								}
							}, 0, mAddCommentContainerHeight);

							animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
							animator.setInterpolator(new LinearInterpolator());
							animator.start();
						} else {
							// Gives the list extra bottom room equal to the composer's height.
							lp.height = mAddCommentContainerHeight;
						}
						mFooterSpacer.setLayoutParams(lp);
					}
				}
			}
		};
	}

	// ------------------------------------------------------------------------------------

	private void addFooterView() {
		// A full-width, zero-height footer whose height tracks the composer's; it is created only
		// once, from the paginator's onPostExecute.
		mList.addFooterView(mFooterSpacer = new View(this));
		mFooterSpacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mFooterSpacer.setOnClickListener(null);
	}

	// ------------------------------------------------------------------------------------

	public void onClick_SendComment(View btn) {
		hideKeyboard();
		// Stops here if the comment field fails its not-empty rule.
		if (!validatePreparedInputFields()) {
			return;
		}

		new PleaseWait<Record>(this) {
			@Override
			public Record doInBackground() throws Exception {
				return Services.comment(PostDetailsActivity.this, mPost.getInt("id"), mEditComment.getText().toString());
			}

			// -----------------------------------------------------------------------------------------

			@Override
			public void onSuccess(Record result) {
				showToast(result.get("message"));
				if (result.getBool("success")) {
					// The first comment replaces the empty-state footer, which also lets the
					// floating button show again.
					if (mEmpty != null) {
						mList.removeFooterView(mEmpty);
						mEmpty = null;
					}

					Record comment = result.getRecord("data").getRecord("comment");
					prepareComment(comment);

					if (mEmptyCommentsItem != null) {
						mAdapter.remove(mEmptyCommentsItem);
						mEmptyCommentsItem = null;
					}

					// A new comment is appended locally only when no comment pages remain;
					// otherwise it is left out of the list.
					if (mCommentsPaginator.isFinished()) {
						mAdapter.add(comment);
						mSmoothScrollToBottom = true;
					}

					// Clicking the add-comment button closes the open composer, through the same
					// toggle the button uses.
					mBtnAddComment.performClick();
					// The count is incremented before the broadcast, so CHANGE_POST_COMMENTED
					// rebuilds its display string from the new value.
					mPost.put("comment_count", mPost.getInt("comment_count") + 1);
					ChangesHandler.put(PostDetailsActivity.this, ChangesHandler.CHANGE.CHANGE_POST_COMMENTED, mPost.getInt("id"), mPost.getInt("comment_count"));

					// show coin
					if (result.getRecord("data").containsKey("points_won")) {
						// A null view is passed, so the coin has no origin button.
						coin(null, result.getRecord("data").get("points_won"), null);
					}
				}
			}
		};
	}

	// ------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// Back closes the composer first and leaves the screen only when the composer is not open.
		if (mAddCommentContainer.getVisibility() == View.VISIBLE) {
			mBtnAddComment.performClick();
		} else {
			super.onBackPressed();
		}
	}

	// ------------------------------------------------------------------------------------

	public void notifyPostViewed() {
		// Any exception from the call becomes a success = false record, so onPostExecute skips the
		// broadcast; on success, the server's view count is broadcast.
		new AsyncTask<Void, Void, Record>() {
			@Override
			protected Record doInBackground(Void... params) {
				Record record;
				try {
					record = Services.post_viewed(PostDetailsActivity.this, mPost.getInt("id"));
				} catch (Exception e) {
					e.printStackTrace();
					record = new Record("success", false);
				}
				return record;
			}

			@Override
			protected void onPostExecute(Record result) {
				if (result != null && result.getBool("success")) {
					ChangesHandler.put(PostDetailsActivity.this, ChangesHandler.CHANGE.CHANGE_POST_VIEWED, mPost.getInt("id"), result.getRecord("data").getInt("views"));
				}
			}
		}.execute();
	}

	// ------------------------------------------------------------------------------------

	public void notifyPostShared() {
		// The server call runs in doInBackground, and the dialog work is posted with
		// runOnUiThread; failures are only logged.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					final Record result = Services.post_shared(PostDetailsActivity.this, mPost.getInt("id"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// show coin
							if (result.getRecord("data").containsKey("points_won")) {
								// When share points were won, the congratulations dialog appears,
								// followed by a coin from the share circle.
								new DialogCongratulations.Helper(PostDetailsActivity.this, DialogCongratulations.DIALOG_TYPE.SHARE, result.getRecord("data").get("points_won"), new DialogMain.OnActionListener() {
									@Override
									public void onSuccess(Object... args) {
										coin(findViewById(R.id.btn_circle_share), result.getRecord("data").get("points_won"), null);
									}

									@Override
									public void onError() {
									}
								});
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	// ------------------------------------------------------------------------------------

	private void prepareCircleItems(final View item) {
		// Wires the circle row every time it is bound.
		final ViewHolder holder = ViewHolder.getViewHolder(item);
		int ovalGreen = R.drawable.oval_green;

		// On the author's own post, like and dislike are dimmed to 0.7 alpha, and tapping either
		// one only shows a toast naming which action is not allowed.
		if (mPost.getInt("user_id").intValue() == User.getID(this).intValue()) {
			holder.get(R.id.btn_circle_likes).setAlpha(0.7f);
			holder.get(R.id.btn_circle_dislikes).setAlpha(0.7f);

			View.OnClickListener cantLikeYourListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showToast(holder.get(R.id.btn_circle_likes) == v ? R.string.you_cant_like_yout_post : R.string.you_cant_dislike_yout_post);
				}
			};

			holder.get(R.id.btn_circle_likes).setOnClickListener(cantLikeYourListener);
			holder.get(R.id.btn_circle_dislikes).setOnClickListener(cantLikeYourListener);
		}

		// not your post
		else {
			((ImageView) holder.get(R.id.btn_circle_likes).findViewById(R.id.img_circle)).setImageResource(mPost.getBool("liked") ? ovalGreen : R.drawable.oval_gray);
			((ImageView) holder.get(R.id.btn_circle_dislikes).findViewById(R.id.img_circle)).setImageResource(mPost.getBool("disliked") ? ovalGreen : R.drawable.oval_gray);

			// On other posts, a circle turns green once the current user has liked or disliked,
			// and taps go to the server actions.
			holder.get(R.id.btn_circle_likes).setOnClickListener(getLikeClickAction());
			holder.get(R.id.btn_circle_dislikes).setOnClickListener(getDislikeClickAction());
		}
		// Share is wired on every post, including the author's own.
		holder.get(R.id.btn_circle_share).setOnClickListener(getShareClickAction());

		// set 1:1 width & height
		item.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// Once the row is measured, the first child of each of the four circles gets a height
			// equal to the likes circle's width, which makes them square; returning false cancels
			// the current draw.
			@Override
			public boolean onPreDraw() {
				item.getViewTreeObserver().removeOnPreDrawListener(this);
				int width = holder.get(R.id.btn_circle_likes).getMeasuredWidth();
				((ViewGroup) holder.get(R.id.btn_circle_public)).getChildAt(0).getLayoutParams().height = width;
				((ViewGroup) holder.get(R.id.btn_circle_likes)).getChildAt(0).getLayoutParams().height = width;
				((ViewGroup) holder.get(R.id.btn_circle_dislikes)).getChildAt(0).getLayoutParams().height = width;
				((ViewGroup) holder.get(R.id.btn_circle_share)).getChildAt(0).getLayoutParams().height = width;
				return false;
			}
		});
	}

	// ------------------------------------------------------------------------------------

	@Override
	public void showInstructions(InstructionsHelper instructionsHelper) {
		// Pins instruction layouts to each circle container and the post image container, placing
		// them alternately above and below; the image gets two specs, one below-left (shifted up
		// by 0.1) and one centered on it.
		instructionsHelper.show(new int[] { R.id.circle_container_is_public }, new TextViewSpec[] { new TextViewSpec(R.layout.instruction__post_public, InstructionsHelper.POSITION.TOP_CENTER) });
		instructionsHelper.show(new int[] { R.id.circle_container_likes }, new TextViewSpec[] { new TextViewSpec(R.layout.instruction__post_like, InstructionsHelper.POSITION.BOTTOM_CENTER) });
		instructionsHelper.show(new int[] { R.id.circle_container_dislikes }, new TextViewSpec[] { new TextViewSpec(R.layout.instruction__post_dislike, InstructionsHelper.POSITION.TOP_CENTER) });
		instructionsHelper.show(new int[] { R.id.circle_container_share }, new TextViewSpec[] { new TextViewSpec(R.layout.instruction__post_share, InstructionsHelper.POSITION.BOTTOM_CENTER) });
		instructionsHelper.show(new int[] { R.id.post_image_container }, new TextViewSpec[] { new TextViewSpec(R.layout.instruction__post_image_or_video, InstructionsHelper.POSITION.BELLOW_LEFT).setOffsetMultiplierTop(-0.1f), new TextViewSpec(R.layout.instruction__post_image_action, InstructionsHelper.POSITION.CENTER_ON_VIEW) });
	}

	// --------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK for REQUEST_CODE_SHARE is handled; it reports the share to the server.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_CODE_SHARE:
				Log.d("", "notifyPostShared");
				notifyPostShared();
				break;
			}
			break;
		}
	}
}
