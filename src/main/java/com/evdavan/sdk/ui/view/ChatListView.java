/*
 * A ListView that adds two pull gestures. Dragging up once the last row is visible reveals a
 * footer, and releasing it past its height calls RefreshListener.onRefresh. Dragging down while
 * the first row is visible, only after setHasMore(true), reveals a header and calls
 * RefreshListener.more. onScroll records which end is reached, onTouchEvent sends each gesture to
 * the matching handler, and both handlers drive one shared mState through DONE, PULL_To_REFRESH,
 * RELEASE_To_REFRESH and LOADING, redrawing the footer or header after each change. LOADING lasts
 * until the caller invokes onRefreshComplete or onGetMoreComplete.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.LogUtil;

public class ChatListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The footer flow and the header flow both use these four states through the single field
	 * mState.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int DONE = 2;
	private static final int LOADING = 3;
	/**
	 * Finger travel is divided by this before it is compared with, or applied to, the header or
	 * footer height, so a panel moves a third as far as the finger; e.g. with a 60 px footer,
	 * release is armed after 180 px of drag.
	 */
	private static final int RATIO = 3;

	private int mState;

	private Context mContext;

	private OnScrollListener mOnScrollListener;
	private RefreshListener mRefreshListener;

	private ProgressBar mHeaderProgressBar;
	private ImageView mHeaderPullDownImageView;
	private ImageView mShadeDividerImageView;
	private LinearLayout mRefreshTipLinearLayout;
	private LinearLayout mHeaderLinearLayout;
	private TextView mHeaderTextView;

	private ProgressBar mFooterProgressBar;
	private ImageView mFooterDownImageView;
	private LinearLayout mFooterLinearLayout;
	private TextView mFooterTextView;

	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;

	/**
	 * True once mStartY holds the start of the current gesture; cleared on up or cancel so the
	 * next gesture records a fresh start.
	 */
	private boolean isRecored;
	/**
	 * Set when a drag reaches RELEASE_To_REFRESH; if the same drag falls back to PULL_To_REFRESH,
	 * the view-update methods see it, rotate the arrow back with mReverseAnimation and clear it.
	 */
	private boolean isBack;
	/**
	 * Gates only the footer gesture and the footer reset on idle; the header gesture is gated by
	 * hasMore instead.
	 */
	private boolean isRefreshEnable = true;
	private float mStartY;
	/**
	 * Set by onScroll: true while the last row of the list is on screen, allowing the footer
	 * gesture.
	 */
	private boolean canRefreshable;
	/**
	 * Set by onScroll: true while position 0 is on screen, allowing the header gesture if hasMore
	 * is also true.
	 */
	private boolean canGetMore;
	private boolean hasMore;
	/**
	 * Latest total from onScroll, used to keep the final row selected while the footer is being
	 * pulled.
	 */
	private int mTotalItemCount;
	/**
	 * Measured once in init; padding of minus this value hides the panel, zero shows it at full
	 * size.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * Resources are looked up by name at run time, so these layouts, ids, drawables and strings
	 * must exist under these names in the app's package; getIdentifier returns 0 for a name it
	 * cannot find.
	 */
	private int getResId(String name, String type) {
		return mContext.getResources().getIdentifier(name, type,
				mContext.getPackageName());
	}

	public ChatListView(Context context) {
		this(context, null);
	}

	void init() {

		// Inflated without a parent, so the view may have no layout params; measureView supplies a
		// default in that case.
		mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(getResId("lib_refresh_list_header", "layout"), null);
		mRefreshTipLinearLayout = (LinearLayout) mHeaderLinearLayout
				.findViewById(getResId("lib_refresh_layout", "id"));
		mShadeDividerImageView = (ImageView) mHeaderLinearLayout
				.findViewById(getResId("lib_shade_divider", "id"));
		mHeaderTextView = (TextView) mHeaderLinearLayout
				.findViewById(getResId("lib_refresh_text_tip", "id"));
		mHeaderTextView.setText(Constant.getResString(mContext,
				"ChatListView_2"));
		mHeaderPullDownImageView = (ImageView) mHeaderLinearLayout
				.findViewById(getResId("lib_download_tip", "id"));
		mHeaderProgressBar = (ProgressBar) mHeaderLinearLayout
				.findViewById(getResId("lib_refresh_bar", "id"));

		// The header is not laid out yet, so it is measured by hand to learn the tip's height; a
		// top padding of minus that height then pushes the tip fully out of sight.
		measureView(mHeaderLinearLayout);
		mHeaderHeight = mRefreshTipLinearLayout.getMeasuredHeight();
		mRefreshTipLinearLayout.setPadding(0, mHeaderHeight * -1, 0, 0);
		mHeaderLinearLayout.invalidate();

		// Added as a non-selectable header with no data object, so it occupies list position 0.
		addHeaderView(mHeaderLinearLayout, null, false);
		// The list's own scroll callback is bound through super, because the overridden
		// setOnScrollListener only stores an outside listener to forward to.
		super.setOnScrollListener(this);

		// Two 200 ms rotations about the arrow's centre that stay applied after they end:
		// mAnimation turns the arrow round when release would trigger, mReverseAnimation turns it
		// back.
		mAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setDuration(200);
		mAnimation.setFillAfter(true);

		mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseAnimation.setInterpolator(new LinearInterpolator());
		mReverseAnimation.setDuration(200);
		mReverseAnimation.setFillAfter(true);

		// Start idle; canRefreshable stays false until the first onScroll reports the last row
		// visible.
		mState = DONE;
		canRefreshable = false;

		mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(getResId("lib_refresh_list_footer", "layout"), null);
		mFooterTextView = (TextView) mFooterLinearLayout
				.findViewById(getResId("lib_loading_text_tip", "id"));
		mFooterTextView.setText(Constant
				.getResString(mContext, "ChatListView_1"));
		mFooterProgressBar = (ProgressBar) mFooterLinearLayout
				.findViewById(getResId("lib_loading_progress_bar", "id"));
		mFooterDownImageView = (ImageView) mFooterLinearLayout
				.findViewById(getResId("lib_download_tip", "id"));

		// Same hiding method as the header, but with bottom padding.
		measureView(mFooterLinearLayout);
		mFooterHeight = mFooterLinearLayout.getMeasuredHeight();
		mFooterLinearLayout.setPadding(0, 0, 0, mFooterHeight * -1);
		addFooterView(mFooterLinearLayout, null, false);
		// Both panels start gone; entering PULL_To_REFRESH makes the matching one visible again.
		mFooterLinearLayout.setVisibility(View.GONE);
		mHeaderLinearLayout.setVisibility(View.GONE);
	}
	
	public void setRefreshEnable(boolean refreshEnable) {
	    this.isRefreshEnable = refreshEnable;
	}

	/**
	 * Only one handler runs per event: when the last row is visible and refresh is enabled the
	 * footer gesture wins, even if position 0 is visible too. The event always reaches ListView
	 * afterwards, so normal scrolling still works.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		LogUtil.test("onTouchEvent");
		if (canRefreshable && isRefreshEnable) {
			LogUtil.test("canRefreshable = " + canRefreshable);
			refreshTouchEvent(ev);
		} else if (canGetMore && hasMore) {
			LogUtil.test("canGetMore = " + canGetMore + ", hasMore = " + hasMore);
			getMoreTouchEvent(ev);
		}
		// A gesture that ends, or is cancelled, where neither handler sees it still releases its
		// start Y.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			isRecored = false;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Footer gesture at the bottom of the list: the drag distance is mStartY minus the current Y,
	 * positive when the finger moves up.
	 */
	private void refreshTouchEvent(MotionEvent ev) {

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LogUtil.test("ACTION_DOWN");
				if (!isRecored) {
					isRecored = true;
					// Only the first down of a gesture sets the start; a move without a prior
					// down, as when the bottom is reached mid-drag, records its own start instead.
					mStartY = (int) ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.test("ACTION_UP");
				if (mState != LOADING) {
					if (mState == DONE) {
					}
					// A short pull springs back to DONE and an armed pull enters LOADING and calls
					// the listener; LOADING itself is left unchanged until onRefreshComplete.
					if (mState == PULL_To_REFRESH) {
						mState = DONE;
						changeFooterViewByState();
					}
					if (mState == RELEASE_To_REFRESH) {
						mState = LOADING;
						changeFooterViewByState();
						onRefresh();
					}
				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				LogUtil.test("ACTION_MOVE");
				int tempY = (int) ev.getY();
				if (!isRecored) {
					isRecored = true;
					mStartY = tempY;
				}
				// The checks below are separate ifs, so one move can pass through more than one
				// state and the padding uses the final one. A drag from DONE reaches
				// PULL_To_REFRESH on one move and RELEASE_To_REFRESH at the earliest on the next.
				if (mState != LOADING && isRecored) {
					if (mState == RELEASE_To_REFRESH) {
						// Keeps the last row selected so the list does not scroll away while the
						// footer is stretched.
						setSelection(mTotalItemCount - 1);
						// With a 60 px footer, a 150 px upward drag gives 150 / 3 = 50 < 60, so
						// the state falls back to pull; zero or downward travel cancels to DONE.
						if (((mStartY - tempY) / RATIO < mFooterHeight)
								&& (mStartY - tempY) > 0) {
							mState = PULL_To_REFRESH;
							changeFooterViewByState();
						} else if (mStartY - tempY <= 0) {
							mState = DONE;
							changeFooterViewByState();
						}
					}
					if (mState == PULL_To_REFRESH) {
						setSelection(mTotalItemCount - 1);
						// With a 60 px footer, a 180 px upward drag gives 60 >= 60 and arms
						// release.
						if ((mStartY - tempY) / RATIO >= mFooterHeight) {
							mState = RELEASE_To_REFRESH;
							isBack = true;
							changeFooterViewByState();
						} else if (mStartY - tempY <= 0) {
							mState = DONE;
							changeFooterViewByState();
						}

					}
					if (mState == DONE) {
						if (mStartY - tempY > 0) {
							mState = PULL_To_REFRESH;
							changeFooterViewByState();
						}
					}
					// Padding grows from minus the footer height toward zero as the finger rises:
					// a 90 px drag with a 60 px footer gives -60 + 30 = -30, so half the footer
					// shows.
					if (mState == PULL_To_REFRESH) {
						mFooterLinearLayout
								.setPadding(
										0,
										0,
										0,
										(int) (mFooterHeight * (-1) + (mStartY - tempY)
												/ RATIO));
					}
					// Same formula as for pulling; past the threshold the padding turns positive
					// and adds space under the footer.
					if (mState == RELEASE_To_REFRESH) {
						mFooterLinearLayout
								.setPadding(0, 0, 0, (int) ((mStartY - tempY) / RATIO - mFooterHeight));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Mirror of refreshTouchEvent for the header at the top: the distance is the current Y minus
	 * mStartY, positive when the finger moves down. A shade divider is shown while the finger is
	 * below its start.
	 */
	private void getMoreTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				if (!isRecored) {
					isRecored = true;
					mStartY = (int) ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mState != LOADING) {
					if (mState == DONE) {
					}
					if (mState == PULL_To_REFRESH) {
						mState = DONE;
						changeHeaderViewByState();
					}
					// Any ending other than an armed release hides the divider; a release enters
					// LOADING and leaves the divider to onGetMoreComplete.
					if (mState == RELEASE_To_REFRESH) {
						mState = LOADING;
						changeHeaderViewByState();
						onGetMore();
					} else {
						hideShadeDivider();
					}

				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempMoveY = (int) ev.getY();
				if (mStartY < tempMoveY) {
					showShadeDivider();
				} else {
					hideShadeDivider();
				}
				if (!isRecored) {
					isRecored = true;
					mStartY = tempMoveY;
				}

				if (isRecored && mState != LOADING) {
					if (mState == RELEASE_To_REFRESH) {
						// Position 0 is the header row itself, so the list stays at its top while
						// the header is pulled.
						setSelection(0);
						if (((tempMoveY - mStartY) / RATIO < mHeaderHeight)
								&& (tempMoveY - mStartY) > 0) {
							mState = PULL_To_REFRESH;
							changeHeaderViewByState();
						} else if (tempMoveY - mStartY <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					}
					if (mState == PULL_To_REFRESH) {
						setSelection(0);
						if ((tempMoveY - mStartY) / RATIO >= mHeaderHeight) {
							mState = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempMoveY - mStartY <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					}
					if (mState == DONE) {
						if (tempMoveY - mStartY > 0) {
							mState = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					// Same mapping as the footer but on top padding: a 50 px header and a 60 px
					// downward drag give -50 + 20 = -30.
					if (mState == PULL_To_REFRESH) {
						mRefreshTipLinearLayout
								.setPadding(
										0,
										(int) (mHeaderHeight * (-1) + (tempMoveY - mStartY)
												/ RATIO), 0, 0);
					}
					if (mState == RELEASE_To_REFRESH) {
						mRefreshTipLinearLayout.setPadding(0, (int) ((tempMoveY
								- mStartY) / RATIO - mHeaderHeight), 0, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Redraws the header from mState alone, so callers set mState before calling it.
	 */
	private void changeHeaderViewByState() {
		switch (mState) {
			case RELEASE_To_REFRESH:
				mHeaderPullDownImageView.setVisibility(View.VISIBLE);
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderPullDownImageView.clearAnimation();
				mHeaderPullDownImageView.startAnimation(mAnimation);
				mHeaderTextView.setText(Constant.getResString(mContext,
						"ChatListView_5"));
				break;
			case PULL_To_REFRESH:
				mHeaderLinearLayout.setVisibility(View.VISIBLE);
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderPullDownImageView.setVisibility(View.VISIBLE);
				mHeaderTextView.setText(Constant.getResString(mContext,
						"ChatListView_2"));
				if (isBack) {
					isBack = false;
					mHeaderPullDownImageView.clearAnimation();
					mHeaderPullDownImageView.startAnimation(mReverseAnimation);
				}
				break;
			case DONE:
				// Returning to DONE hides the header, collapses it to minus its height and resets
				// the arrow's rotation and image.
				mHeaderLinearLayout.setVisibility(View.GONE);
				mRefreshTipLinearLayout.setPadding(0, mHeaderHeight * -1, 0, 0);
				mHeaderPullDownImageView.clearAnimation();
				mHeaderPullDownImageView
						.setImageResource(getResId("lib_download_tip_icon",
								"drawable"));
				mHeaderTextView.setText(Constant.getResString(mContext,
						"ChatListView_2"));
				break;
			case LOADING:
				// Zero padding shows the header at exactly its natural height while the progress
				// bar replaces the arrow.
				mRefreshTipLinearLayout.setPadding(0, 0, 0, 0);
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mHeaderPullDownImageView.clearAnimation();
				mHeaderPullDownImageView.setVisibility(View.GONE);
				mHeaderTextView.setText(Constant.getResString(mContext,
						"ChatListView_6"));
				break;
			default:
				break;
		}

	}

	/**
	 * Footer counterpart of changeHeaderViewByState, with the same state-to-view mapping applied
	 * through bottom padding.
	 */
	private void changeFooterViewByState() {
		switch (mState) {
			case RELEASE_To_REFRESH:
				LogUtil.test("RELEASE_To_REFRESH");
				mFooterDownImageView.setVisibility(View.VISIBLE);
				mFooterDownImageView.clearAnimation();
				mFooterDownImageView.startAnimation(mAnimation);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText(Constant.getResString(mContext,
						"ChatListView_3"));
				break;
			case PULL_To_REFRESH:
				LogUtil.test("PULL_To_REFRESH");
				mFooterLinearLayout.setVisibility(View.VISIBLE);
				mFooterDownImageView.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
				mFooterTextView.setText(Constant.getResString(mContext,
						"ChatListView_1"));
				if (isBack) {
					isBack = false;
					mFooterDownImageView.clearAnimation();
					mFooterDownImageView.startAnimation(mReverseAnimation);
				}
				break;
			case DONE:
				LogUtil.test("DONE");
				mFooterLinearLayout.setPadding(0, 0, 0, mFooterHeight * -1);
				mFooterTextView.setText(Constant.getResString(mContext,
						"ChatListView_1"));
				mFooterLinearLayout.setVisibility(View.GONE);
				break;
			case LOADING:
				LogUtil.test("LOADING");
				mFooterLinearLayout.setPadding(0, 0, 0, 0);
				mFooterDownImageView.clearAnimation();
				mFooterDownImageView.setVisibility(View.GONE);
				mFooterProgressBar.setVisibility(View.VISIBLE);
				mFooterTextView.setText(Constant.getResString(mContext,
						"ChatListView_4"));
				break;
			default:
				break;
		}

	}

	/**
	 * Recomputes both edge flags on every scroll callback, then forwards to any outside listener.
	 * Counts include the header and footer rows; e.g. 20 rows, first visible 15 and 5 visible
	 * gives 20 >= 20, so the footer gesture is allowed.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		LogUtil.test("onScroll");
		mTotalItemCount = totalItemCount;
		LogUtil.test("mTotalItemCount = " + mTotalItemCount + ", firstVisibleItem = " + firstVisibleItem
				+ ", visibleItemCount = " + visibleItemCount);
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			canRefreshable = true;
		} else {
			canRefreshable = false;
		}
		if (firstVisibleItem == 0) {
			canGetMore = true;
		} else {
			canGetMore = false;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * Breaking out for LOADING still reaches the forwarding below, so an outside listener sees
	 * every scroll-state change.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				LogUtil.test("SCROLL_STATE_IDLE");
				// When scrolling stops, the state returns to DONE, unless a refresh or load is
				// still running.
				if (mState == LOADING) {
					break;
				}
				mState = DONE;
				if (canRefreshable && isRefreshEnable) {
					LogUtil.test("canRefreshable = " + canRefreshable);
					changeFooterViewByState();
				} else if (canGetMore && hasMore) {
					LogUtil.test("canGetMore = " + canGetMore + ", hasMore = " + hasMore);
					changeHeaderViewByState();
				}
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				LogUtil.test("SCROLL_STATE_TOUCH_SCROLL");
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				LogUtil.test("SCROLL_STATE_FLING");
				break;
			default:
				break;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	/**
	 * Must be called once the onRefresh work ends; until then the list stays in LOADING, both
	 * handlers ignore moves and idle scrolling does not reset it.
	 */
	public void onRefreshComplete() {
		LogUtil.test("onRefreshComplete");
		mState = DONE;
		changeFooterViewByState();
	}

	/**
	 * Header counterpart; it also hides the shade divider, which stays visible during loading.
	 */
	public void onGetMoreComplete() {
		LogUtil.test("onGetMoreComplete");
		mState = DONE;
		hideShadeDivider();
		changeHeaderViewByState();
	}

	/**
	 * Measures a view that has no parent yet: width comes from its layout params against an
	 * unspecified zero-size parent, height is exact for a positive pixel height and otherwise
	 * unspecified so the content decides. Callers read the result through getMeasuredHeight.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * onRefresh fires when the footer is released past its height at the bottom of the list, and
	 * more fires for the header at the top; either leaves the list in LOADING until the matching
	 * complete method is called.
	 */
	public interface RefreshListener {
		public void onRefresh();

		public void more();
	}

	private void onRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	private void showShadeDivider() {
		mShadeDividerImageView.setVisibility(VISIBLE);
	}

	private void hideShadeDivider() {
		mShadeDividerImageView.setVisibility(GONE);
	}

	/**
	 * Gates the header gesture and the header reset on idle; false by default, so the top pull
	 * stays off until this is set true.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	private void onGetMore() {
		if (mRefreshListener != null) {
			mRefreshListener.more();
		}
	}

}
