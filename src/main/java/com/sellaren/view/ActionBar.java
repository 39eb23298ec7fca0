/*
 * A tab strip that drives a sibling ViewPager (id pager in the parent). When the view is attached
 * it wires each TextView child of the horizontal scroller to a pager page. Non-TextView children,
 * such as dividers, are skipped when page numbers are mapped to child indexes through getPositon
 * and getRealPosition. While the pager scrolls, the indicator view mScroller slides and resizes
 * between tabs, the strip scrolls to keep the current tab centred, and the tab text colours fade.
 * The fields are shared state between these pager callbacks, click handlers and strip scroll
 * callbacks, so the attach step must run before any scrolling.
 */
package com.sellaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.home.HomeActivity;
import com.sellaren.search.SearchActivity;
import com.sellaren.view.fonted.SellarenSigns;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.view.DalmeriaHorizontalScrollView;

/**
 * Reads the wideItems attribute; when it is set, every tab gets an equal share of the bar width.
 */
public class ActionBar extends RelativeLayout {

	// ===========================================================
	// Fields
	// ===========================================================

	Boolean mWideItems = false;
	/**
	 * A horizontal scroller whose first child holds the tab views.
	 */
	private DalmeriaHorizontalScrollView mActionBar;
	private ViewGroup mActionBarItems;

	/**
	 * The field is the loop index of the attach loop, and the switch inside that loop reads it to
	 * pick a sign.
	 */
	private int i = 0;

	/**
	 * Counts non-TextView children; in the wide-item layout it reduces the number of tabs that
	 * share the width.
	 */
	private int invalidItems = 0;
	private RelativeLayout.LayoutParams mScrollerParams;
	private ViewPager mPager;
	/**
	 * The indicator whose left margin and width follow the pager between tabs.
	 */
	private View mScroller;
	/**
	 * The screen width, used as the page width in pixelPosition and as the visible span when
	 * centring tabs.
	 */
	private int mScreenSize;
	/**
	 * The child index of the last tapped tab; it is reset to -1 once the pager settles on that
	 * page.
	 */
	private int mActionBarItemPositionClicked;
	private PagerAdapter mAdapter;
	private OnPagerScrollListener mListener;
	/**
	 * Set just before a programmatic smoothScrollTo, so the strip's scroll listener skips one
	 * indicator correction.
	 */
	private Boolean mWrapperScroll = false;

	public ActionBar(Context context) {
		this(context, null);

	}

	public ActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The attributes are recycled in finally, so the TypedArray is released even if reading
		// fails.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ActionBar, 0, 0);

		try {
			mWideItems = a.getBoolean(R.styleable.ActionBar_wideItems, false);
		} finally {
			a.recycle();
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!isInEditMode()) {
			// The lookup goes through the parent, so the pager must be a sibling of this bar.
			mPager = (ViewPager) ((View) getParent()).findViewById(R.id.pager);

			// In SearchActivity the pages are the pager's own children. The adapter exposes them
			// directly, and destroyItem leaves them in place. All of them stay within the offscreen
			// limit, so each is measured with the pager's width from the first layout on.
			final boolean staticPager = getContext() instanceof SearchActivity;

			if (staticPager) {

				mPager.setAdapter(new PagerAdapter() {

					@Override
					public int getCount() {
						// There is one page per existing pager child.
						return mPager.getChildCount();
					}

					@Override
					public boolean isViewFromObject(View view, Object object) {
						return view == object;
					}

					@Override
					public Object instantiateItem(ViewGroup container, int position) {

						// Returns the child that is already there instead of inflating a new page.
						return mPager.getChildAt(position);
					}

					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
					}

				});
				// Keeping every child within the offscreen limit means the pager never destroys
				// any of them.
				mPager.setOffscreenPageLimit(mPager.getChildCount());
			}

			mActionBar = (DalmeriaHorizontalScrollView) findViewById(R.id.action_bar);
			mActionBar.setSmoothScrollingEnabled(true);
			mScroller = findViewById(R.id.action_bar_scroller);
			mScrollerParams = (LayoutParams) mScroller.getLayoutParams();
			mActionBarItems = (ViewGroup) mActionBar.getChildAt(0);
			mScreenSize = ImageRecord.getScreenWidth(ActionBar.this.getContext());

			for (i = 0; i < mActionBarItems.getChildCount(); i++) {

				final View item = mActionBarItems.getChildAt(i);

				if (item instanceof TextView) {

					item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// This index counts every child, dividers included, so it can differ
							// from the pager page returned by getPositon.
							for (int i = 0; i < mActionBarItems.getChildCount(); i++) {
								if (v == mActionBarItems.getChildAt(i)) {
									mActionBarItemPositionClicked = i;
									break;
								}

							}

							// For example, with children [text, divider, text], tapping the third
							// child records index 2 but selects page 1.
							final int position = getPositon(v);

							if (!staticPager) {
								// The switch animates only to an adjacent page (distance below 2);
								// farther jumps switch at once.
								mPager.setCurrentItem(position, (Math.abs(mPager.getCurrentItem() - position) < 2));

							} else
								mPager.setCurrentItem(getPositon(v));

						}

					});

				} else {
					invalidItems++;
				}

				// In HomeActivity each tab gets a sign chosen by its child index from 0 to 5; any
				// other index keeps the empty sign.
				if (getContext() instanceof HomeActivity && item instanceof TextView) {
					CharSequence sign = "";

					switch (i) {
					case 0:
						sign = SellarenSigns.SIGN_BAR_GROUP;
						break;
					case 1:
						sign = SellarenSigns.SIGN_BAR_CLUB;
						break;
					case 2:
						sign = SellarenSigns.SIGN_BAR_CITY;
						break;
					case 3:
						sign = SellarenSigns.SIGN_BAR_COUNTRY;
						break;
					case 4:
						sign = SellarenSigns.SIGN_BAR_CONTINENT;
						break;
					case 5:
						sign = SellarenSigns.getSign(getContext(), SellarenSigns.SIGN_BAR_WORLD);
						break;
					}

					((TextView) item).setText(SellarenSigns.appendSignToText(getContext(), sign, "  ", ((TextView) item).getText().toString()));
				}
			}

			if (mWideItems) {
				// The listener waits for the first pre-draw so that measured widths exist, and
				// removes itself so it runs only once.
				getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(this);

						for (int i = 0; i < mActionBarItems.getChildCount(); i++) {
							View item = mActionBarItems.getChildAt(i);

							if (item instanceof TextView) {
								final ViewGroup.LayoutParams lpItem = item.getLayoutParams();
								// For example, with a bar 600 px wide, 5 children, 1 divider and
								// child 1 measuring 20 px: 600/4 - 20*1/4 = 150 - 5 = 145 px per
								// tab, in integer arithmetic.
								lpItem.width = (ActionBar.this.getMeasuredWidth()) / (mActionBarItems.getChildCount() - invalidItems)
										- (mActionBarItems.getChildAt(1)).getMeasuredWidth() * invalidItems / (mActionBarItems.getChildCount() - invalidItems);
								item.setLayoutParams(lpItem);

								if (i == 0) {
									// The indicator starts with the width of the first tab.
									mScrollerParams.width = lpItem.width;

								}
							}
						}

						// Returning false cancels this frame, so the next one is drawn with the
						// new widths.
						return false;
					}

				});

			}

			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				int oldPixelPosition = 0;

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					if (mListener != null) {
						mListener.onScroll(position, positionOffset, positionOffsetPixels);
					}

					final int pixelPosition = mScreenSize * position + +positionOffsetPixels;

					// The page index becomes a child index; realPositionNext is -1 when no tab
					// follows the current page.
					final int realPosition = getRealPosition(position);
					final int realPositionNext = getRealPosition(position + 1);
					final int marginToPosition = getMarginToPosition(realPosition);

					// anim
					mScrollerParams.leftMargin = ((int) (mActionBarItems.getChildAt(realPosition).getMeasuredWidth() * positionOffset) + marginToPosition)
							- mActionBar.getLastMove();
					// The width blends the two tabs. For example, with a current tab of 100 px, a
					// next tab of 140 px and an offset of 0.5, the width is 50 + 70 = 120 px, and
					// leftMargin is half the current tab plus the widths of the earlier tabs,
					// minus the strip's last move.
					int first = (int) (mActionBarItems.getChildAt(realPosition).getMeasuredWidth() * (1 - positionOffset));
					final int second = (realPositionNext == -1) ? 0 : (int) (mActionBarItems.getChildAt(realPositionNext).getMeasuredWidth() * positionOffset);
					mScrollerParams.width = first + second;

					mScroller.setLayoutParams(mScrollerParams);

					final View item = mActionBarItems.getChildAt(realPosition);
					// An index of -1 yields a null child here, which the null checks below handle.
					final View itemNext = mActionBarItems.getChildAt(realPositionNext);

					// Centring runs only with normal-width items, and only when no tap is pending
					// or the tapped tab lies partly outside the visible strip.
					if (!mWideItems && checkClickedPositionItem()) {
						int next = 0;

						if (itemNext != null) {
							next = (int) ((item.getMeasuredWidth() / 2 + itemNext.getMeasuredWidth() / 2) * positionOffset);
						}

						// The scroll target puts the centre of the current tab, moved toward the
						// next tab by the offset, at the screen centre.
						int move = item.getLeft() - mScreenSize / 2 + item.getMeasuredWidth() / 2 + next;

						mWrapperScroll = true;
						mActionBar.smoothScrollTo(move, 0);
					}

					if (oldPixelPosition < pixelPosition) {
						((TextView) item).setTextColor(getColor(positionOffset));

						if (itemNext != null)
							((TextView) itemNext).setTextColor(getColor(1 - positionOffset));

					} else {
						((TextView) item).setTextColor(getColor(positionOffset));

						if (itemNext != null)
							((TextView) itemNext).setTextColor(getColor(1 - positionOffset));
					}

					oldPixelPosition = pixelPosition;

					// Once the pager rests exactly on the tapped position, every other tab is
					// reset to white and the pending tap is cleared.
					if (mActionBarItemPositionClicked == position && positionOffsetPixels == 0) {
						for (int i = 0; i < mActionBarItems.getChildCount(); i++) {

							if (mActionBarItemPositionClicked != i && mActionBarItems.getChildAt(i) instanceof TextView) {
								((TextView) (mActionBarItems.getChildAt(i))).setTextColor(getResources().getColor(R.color.white));
							}
						}

						mActionBarItemPositionClicked = -1;
					}
				}

				// At 0 the colour is (45,172,255) and at 1 it is white, so the current tab fades
				// toward white as the next tab fades toward (45,172,255).
				private int getColor(double percent) {

					return Color.rgb((int) (45 + (210 * percent)), (int) (172 + 83 * percent), 255);

				}

				// Returns true when no tap is pending, or when the tapped tab starts left of
				// scrollX or ends right of scrollX plus the screen width.
				private Boolean checkClickedPositionItem() {
					if (mActionBarItemPositionClicked != -1) {
						View clickedItem = mActionBarItems.getChildAt(mActionBarItemPositionClicked);

						if ((mActionBar.getScrollX() > clickedItem.getLeft())
								|| (mActionBar.getScrollX() + mScreenSize < clickedItem.getLeft() + clickedItem.getMeasuredWidth())) {
							return true;
						}
					}

					return (mActionBarItemPositionClicked == -1) ? true : false;

				}

				@Override
				public void onPageSelected(int position) {
					System.gc();

					if (getContext() instanceof AppActivity) {
						final AppActivity activity = (AppActivity) getContext();

						// Page 0 in HomeActivity shows the popular label; every other page, and
						// every other AppActivity, shows the rating label.
						if (getContext() instanceof HomeActivity && position == 0) {
							activity.mHeaderControllor.setOrderingTexts(activity, null, getContext().getString(R.string.filter_popular));
						} else if (getContext() instanceof AppActivity) {
							activity.mHeaderControllor.setOrderingTexts(activity, null, getContext().getString(R.string.filter_rating));
						}
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// When the pager goes idle, every TextView whose child index differs from the
					// current page is set to white.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						for (int i = 0; i < mActionBarItems.getChildCount(); i++) {
							if (mPager.getCurrentItem() != i && mActionBarItems.getChildAt(i) instanceof TextView) {
								((TextView) (mActionBarItems.getChildAt(i))).setTextColor(getResources().getColor(R.color.white));
							}
						}
					}

				}

			});

			mActionBar.setOverScrollMode(View.OVER_SCROLL_NEVER);

			mActionBar.setOnScrollListener(new DalmeriaHorizontalScrollView.OnScrollListener() {

				@Override
				public void onScroll(int oldl, int l) {
					// When the user drags the strip, the indicator stays on the current tab by
					// subtracting the scroll offset. The flag is cleared after every callback, so
					// it suppresses only one correction.
					if (!mWrapperScroll) {
						mScrollerParams.leftMargin = (getMarginToPosition(getRealPosition(mPager.getCurrentItem()))) - l;
						mScroller.setLayoutParams(mScrollerParams);
					}

					mWrapperScroll = false;
				}

			});

			// Page 0 is selected at start everywhere except SearchActivity.
			if (!(getContext() instanceof SearchActivity))
				mPager.setCurrentItem(0);
		}
	}

	// iterate children
	private int getMarginToPosition(int position) {
		// Sums the widths of the children before the given index; for example, with widths 100, 20
		// and 120, position 2 gives 120.
		int margin = 0;

		for (int i = 0; i < mActionBarItems.getChildCount(); i++) {
			if (i < position) {
				margin += mActionBarItems.getChildAt(i).getMeasuredWidth();
			}
		}

		return margin;
	}

	/**
	 * Counts the TextViews before v, which gives v's page number; if v is not a child, the result
	 * is the total TextView count.
	 */
	private int getPositon(View v) {
		View item;
		int position = 0;

		for (int i = 0; i < mActionBarItems.getChildCount(); i++) {
			item = mActionBarItems.getChildAt(i);

			if (item.equals(v)) {
				break;
			}

			if (item instanceof TextView) {
				position++;
			}
		}
		return position;
	}

	// Returns Real Position on viewgroup
	private int getRealPosition(int positon) {
		View item;
		int i;

		for (i = 0; i < mActionBarItems.getChildCount(); i++) {
			item = mActionBarItems.getChildAt(i);

			if (item instanceof TextView) {

				positon--;
			}

			if (positon < 0) {

				return i;
			}
		}

		return -1;
	}

	public void setOnPagerScrollListener(OnPagerScrollListener listener) {
		mListener = listener;
	}

	/**
	 * Receives the raw onPageScrolled arguments before the bar updates its own state.
	 */
	public static interface OnPagerScrollListener {
		public void onScroll(int position, float positionOffset, int positionOffsetPixels);
	}

}
