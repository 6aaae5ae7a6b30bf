/*
 * A ListView with a pull-down header at the top that requests a refresh, and a push-up footer at
 * the bottom that requests more items. Both ends are driven by the single state in mState.
 * onScroll decides which end is active: isRefreshable when position 0 is the first visible item,
 * and canGetMore when the last position is on screen; setHasMore lets the owner switch the footer
 * off. onTouchEvent passes each gesture to refreshTouchEvent or getMoreTouchEvent, which move the
 * state on by drag distance and call changeHeaderViewByState or changeFooterViewByState to redraw.
 * A release past the threshold enters LOADING and calls the RefreshListener, and the owner must
 * then call onRefreshComplete or onGetMoreComplete to return to DONE.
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

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Values of mState: DONE hides the header or footer, PULL_To_REFRESH shows it growing with the
     * drag, RELEASE_To_REFRESH means lifting the finger starts the request, and LOADING holds
     * until a completion call; header and footer share this one field.
     */
    private static final int RELEASE_To_REFRESH = 0;
    private static final int PULL_To_REFRESH = 1;
    private static final int DONE = 2;
    private static final int LOADING = 3;

    // 实际的padding的距离与界面上偏移距离的比例
    private static final int RATIO = 3;

    /**
     * Outside scroll listener; the list registers itself through super.setOnScrollListener, and
     * onScroll and onScrollStateChanged pass every call on to this one when it is set.
     */
    private AbsListView.OnScrollListener mOnScrollListener;

    /**
     * Arrow rotation from 0 to -180 degrees about its centre, played on entering
     * RELEASE_To_REFRESH; mReverseAnimation turns it back when the state falls back to
     * PULL_To_REFRESH, and setFillAfter keeps each end angle after it finishes.
     */
    private RotateAnimation mAnimation;
    private RotateAnimation mReverseAnimation;

    // 用于保证startY的值在一个完整的touch事件中只被记录一次
    private boolean isRecored;

    private LinearLayout mRefreshTipLinearLayout;
    private TextView mHeaderTextView;
    private ImageView mHeaderPullDownImageView;
    private ProgressBar mHeaderProgressBar;
    private ImageView mShadeDividerImageView;

    /**
     * Natural height of the header tip area from measureView; a top padding of minus this value
     * hides the tip, and a pull needs RATIO times this distance (180 px of finger travel for a 60
     * px tip) to reach RELEASE_To_REFRESH.
     */
    private int mHeaderHeight;

    private int mState;

    /**
     * Set on entering RELEASE_To_REFRESH so that the next switch back to PULL_To_REFRESH plays
     * mReverseAnimation once; cleared there and on ACTION_UP.
     */
    private boolean isBack;

    private RefreshListener mRefreshListener;

    /**
     * True when onScroll sees position 0 as the first visible item; it makes onTouchEvent and
     * onScrollStateChanged pick the header over the footer.
     */
    private boolean isRefreshable;

    /**
     * Y of the first recorded point of the current gesture; each move compares the current Y with
     * it to get the drag distance, and because it is a float the distance divided by RATIO keeps
     * its fraction.
     */
    private float mStartY;

    private Context mContext;

    private TextView mFooterTextView;

    private ProgressBar mFooterProgressBar;

    /**
     * Measured footer height; a bottom padding of minus this value hides the footer, and pushing
     * up by RATIO times this value arms a load.
     */
    private int mFooterHeight;

    private LinearLayout mFooterLinearLayout;

    /**
     * Latest totalItemCount from onScroll; setSelection(mTotalItemCount - 1) holds the list on its
     * last position while the footer is pushed.
     */
    private int mTotalItemCount;

    /**
     * Set only through setHasMore; while it is false the footer handler is never called.
     */
    private boolean hasMore;

    /**
     * Set in onScroll when the last position is visible, and left unchanged while isRefreshable is
     * true.
     */
    private boolean canGetMore;

    private ImageView mFooterDownImageView;

    private LinearLayout mHeaderLinearLayout;

    public void setOnRefreshListener(RefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    /**
     * Resolves a resource id by name and type in the context's package at run time, so the layouts
     * and ids below are found by their names; getIdentifier returns 0 when a name is missing.
     */
    private int getResId(String resName, String type) {
        return mContext.getResources().getIdentifier(resName, type, mContext.getPackageName());
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Inflates header and footer from named layouts and measures them before any layout pass, so
     * that their heights are known. It then hides both with negative padding and GONE, builds the
     * two arrow animations, and routes the list's own scroll events to this class. The heights
     * found here are the thresholds both touch handlers use.
     */
    void init() {
        // 头部布局
        mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                getResId("lib_refresh_list_header", "layout"), null);
        // 头部下拉提示布局
        mRefreshTipLinearLayout = (LinearLayout) mHeaderLinearLayout.findViewById(
                getResId("lib_refresh_layout", "id"));
        // 阴影分隔线
        mShadeDividerImageView = (ImageView) mHeaderLinearLayout.findViewById(
                getResId("lib_shade_divider", "id"));
        // 头部刷新提示信息
        mHeaderTextView = (TextView) mHeaderLinearLayout.findViewById(
                getResId("lib_refresh_text_tip", "id"));
        mHeaderTextView.setText(Constant.getResString(mContext, "RefreshListView_1"));
        // 下拉提示图标
        mHeaderPullDownImageView = (ImageView) mHeaderLinearLayout.findViewById(
                getResId("lib_download_tip", "id"));
        // 正在刷新圈圈
        mHeaderProgressBar = (ProgressBar) mHeaderLinearLayout.findViewById(
                getResId("lib_refresh_bar", "id"));

        // The header is inflated with no parent and so has no layout params yet; measureView
        // supplies defaults and measures it without a height limit to get the tip's natural
        // height.
        measureView(mHeaderLinearLayout);
        mHeaderHeight = mRefreshTipLinearLayout.getMeasuredHeight();
        // A negative top padding equal to the tip height pushes the tip out of view; a drag adds
        // back distance / RATIO.
        mRefreshTipLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);
        mHeaderLinearLayout.invalidate();

        // Added as a header with no data that cannot be selected, so it holds list position 0 and
        // does not respond as an item.
        addHeaderView(mHeaderLinearLayout, null, false);

        // Calls the superclass directly, because this class overrides setOnScrollListener to only
        // store an outside listener; going through the override would leave the list with no
        // scroll callbacks.
        super.setOnScrollListener(this);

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

        // Starts in DONE with the header off; isRefreshable becomes true once onScroll reports
        // position 0 on screen.
        mState = DONE;
        isRefreshable = false;

        mFooterLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                getResId("lib_refresh_list_footer", "layout"), null);
        mFooterTextView = (TextView) mFooterLinearLayout.findViewById(
                getResId("lib_loading_text_tip", "id"));
        mFooterTextView.setText(Constant.getResString(mContext, "RefreshListView_2"));
        mFooterProgressBar = (ProgressBar) mFooterLinearLayout.findViewById(
                getResId("lib_loading_progress_bar", "id"));
        // 加载更多图标
        mFooterDownImageView = (ImageView) mFooterLinearLayout.findViewById(
                getResId("lib_download_tip", "id"));

        measureView(mFooterLinearLayout);
        mFooterHeight = mFooterLinearLayout.getMeasuredHeight();
        // A negative bottom padding hides the footer below the last row; the footer handler
        // reduces it as the finger pushes up.
        mFooterLinearLayout.setPadding(0, 0, 0, -1 * mFooterHeight);
        addFooterView(mFooterLinearLayout, null, false);
        // Both ends start GONE and become VISIBLE only when the state moves to PULL_To_REFRESH.
        mFooterLinearLayout.setVisibility(View.GONE);
        mHeaderLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Sends each touch to the header handler while the top is showing, else to the footer handler
     * when the end is showing and more data is allowed, then always to ListView so that normal
     * scrolling still happens.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        LogUtil.test("onTouchEvent");
        if (isRefreshable) {
            LogUtil.test("isRefreshable = " + isRefreshable);
            refreshTouchEvent(event);
        } else if (canGetMore && hasMore) {
            LogUtil.test("canGetMore = " + canGetMore + ", hasMore = " + hasMore);
            getMoreTouchEvent(event);
        }
        // A gesture that ends, or is cancelled, where neither handler sees it still releases its
        // start Y.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isRecored = false;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Footer state machine for a push-up at the end of the list, where the distance is mStartY
     * minus the current Y and is positive when the finger moves up. ACTION_DOWN or the first
     * ACTION_MOVE records mStartY once per gesture. On ACTION_UP, a PULL_To_REFRESH collapses,
     * while a RELEASE_To_REFRESH enters LOADING and calls onGetMore.
     */
    private void getMoreTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        // 手指按下
            case MotionEvent.ACTION_DOWN :
                LogUtil.test("ACTION_DOWN");

                if (!isRecored) {
                    isRecored = true;
                    mStartY = (int) event.getY();
                }

                break;

            case MotionEvent.ACTION_UP : {
                LogUtil.test("ACTION_UP");

                // Touches during LOADING change nothing; only onGetMoreComplete leaves that state.
                if (mState != LOADING) {
                    if (mState == DONE) {
                        // 不做操作
                    }

                    if (mState == PULL_To_REFRESH) {
                        mState = DONE;
                        changeFooterViewByState();
                    }

                    // Checked after the PULL_To_REFRESH branch, which can only set DONE, so one
                    // release never takes both branches.
                    if (mState == RELEASE_To_REFRESH) {
                        mState = LOADING;
                        changeFooterViewByState();
                        // 加载数据
                        onGetMore();
                    }
                }

                // Clears the record of this gesture so that the next one takes a new mStartY.
                isRecored = false;
                isBack = false;
            }

                break;

            case MotionEvent.ACTION_MOVE :
                LogUtil.test("ACTION_MOVE");
                int tempY = (int) event.getY();

                // 保证在手指滑动的过程中记录过一次mStartY
                if (!isRecored) {
                    isRecored = true;
                    mStartY = tempY;
                }

                // The state checks below are separate ifs on purpose: a change made by one block
                // is seen by the next in the same event, so a move that turns DONE into
                // PULL_To_REFRESH also sets the footer padding at once.
                if (mState != LOADING && isRecored) {

                    if (mState == RELEASE_To_REFRESH) {

                        // 保持停留在列表底部
                        setSelection(mTotalItemCount - 1);

                        // 往上推了一点但是还没有推到一个Footer的高度
                        if (((mStartY - tempY) / RATIO < mFooterHeight) && (mStartY - tempY) > 0) {
                            mState = PULL_To_REFRESH;
                            changeFooterViewByState();
                        }
                        // 一下子推回去了
                        else if (mStartY - tempY <= 0) {
                            mState = DONE;
                            changeFooterViewByState();
                        }
                    }

                    // 还没有到达显示松开加载的时候,DONE是隐藏
                    if (mState == PULL_To_REFRESH) {

                        // 保持停留在列表底部
                        setSelection(mTotalItemCount - 1);

                        // 上推到可以进入松开加载的状态了
                        if ((mStartY - tempY) / RATIO >= mFooterHeight) {
                            // Example with a 50 px footer: 150 px of upward travel gives 150 / 3 =
                            // 50, which meets the footer height and arms the load for the release.
                            mState = RELEASE_To_REFRESH;
                            // Marks that a later fall back to PULL_To_REFRESH must replay the
                            // arrow in reverse.
                            isBack = true;
                            changeFooterViewByState();
                        }
                        // 一下子推回去了
                        else if (mStartY - tempY <= 0) {
                            mState = DONE;
                            changeFooterViewByState();
                        }
                    }

                    // DONE状态下只有上推才进入PULL_To_REFRESH
                    if (mState == DONE) {
                        if ((mStartY - tempY) > 0) {
                            mState = PULL_To_REFRESH;
                            changeFooterViewByState();
                        }
                    }

                    // 更新footerView的paddingBottom
                    if (mState == PULL_To_REFRESH) {
                        // The bottom padding runs from minus the footer height toward 0 as the
                        // push grows; a 50 px footer with 60 px of travel gives -50 + 20 = -30.
                        mFooterLinearLayout.setPadding(0, 0 ,
                                0, (int) (-1 * mFooterHeight + (mStartY - tempY) / RATIO));
                    }

                    // 更新footerView的paddingBottom
                    if (mState == RELEASE_To_REFRESH) {
                        // Past the threshold the padding turns positive and leaves extra space
                        // under the footer; 180 px of travel with a 50 px footer gives 60 - 50 =
                        // 10.
                        mFooterLinearLayout.setPadding(0, 0, 0,
                                (int) (((mStartY - tempY) / RATIO) - mFooterHeight));
                    }
                }
                break;
        }
    }

    /**
     * Header state machine for a pull-down at the top; it mirrors getMoreTouchEvent, with the
     * distance taken as current Y minus mStartY, which is positive when the finger moves down. A
     * release in RELEASE_To_REFRESH enters LOADING and calls onRefresh, while a release in
     * PULL_To_REFRESH collapses the header.
     */
    private void refreshTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        // 手指按下
            case MotionEvent.ACTION_DOWN :
                if (!isRecored) {
                    isRecored = true;
                    mStartY = (int) event.getY();
                }

                break;

            case MotionEvent.ACTION_UP : {
                if (mState != LOADING) {
                    if (mState == DONE) {
                        // 不做操作
                    }

                    if (mState == PULL_To_REFRESH) {
                        mState = DONE;
                        changeHeaderViewByState();
                    }

                    if (mState == RELEASE_To_REFRESH) {
                        mState = LOADING;
                        changeHeaderViewByState();
                        // 加载数据
                        onRefresh();
                    } else {
                        hideShadeDivider();
                    }
                }

                isRecored = false;
                isBack = false;
            }

                break;

            case MotionEvent.ACTION_MOVE :
                int tempY = (int) event.getY();

                if (mStartY < tempY) {
                    showShadeDivider();
                } else {
                    hideShadeDivider();
                }

                // 保证在手指滑动的过程中记录过一次mStartY
                if (!isRecored) {
                    isRecored = true;
                    mStartY = tempY;
                }

                // As in the footer handler, each block below is a separate if, so a state set by
                // one block is acted on by the next in the same move event.
                if (isRecored && mState != LOADING) {
                    // 可以松开刷新了
                    if (mState == RELEASE_To_REFRESH) {
                        // Keeps position 0, the header, in view while the drag goes on.
                        setSelection(0);
                        // 往上推了一点但是还没有刚好推到一个Header的高度,快速往上推也会是这种情况,PULL_To_REFRESH
                        if (((tempY - mStartY) / RATIO < mHeaderHeight)
                                && (tempY - mStartY) > 0) {
                            mState = PULL_To_REFRESH;
                            changeHeaderViewByState();
                        }
                        // 一下子推到顶了,DONE
                        else if (tempY - mStartY <= 0) {
                            mState = DONE;
                            changeHeaderViewByState();
                        }
                    }

                    // 还没有到达显示松开刷新的时候,DONE，PULL_To_REFRESH
                    if (mState == PULL_To_REFRESH) {
                        setSelection(0);

                        // 下拉到可以进入RELEASE_TO_REFRESH的状态,刚刚好,再拉一点到达一个Header的高度
                        if ((tempY - mStartY) / RATIO >= mHeaderHeight) {
                            // With a 60 px tip, 180 px of downward travel gives 180 / 3 = 60 and
                            // arms the refresh.
                            mState = RELEASE_To_REFRESH;
                            isBack = true;
                            changeHeaderViewByState();
                        }
                        // 上推到顶了，这里是再上推
                        else if (tempY - mStartY <= 0) {
                            mState = DONE;
                            changeHeaderViewByState();
                        }
                    }

                    // DONE状态下只有下拉才有可能进入这个PULL_To_REFRESH
                    if (mState == DONE) {
                        if (tempY - mStartY > 0) {
                            mState = PULL_To_REFRESH;
                            changeHeaderViewByState();
                        }
                    }

                    // 更新headView的paddingTop
                    if (mState == PULL_To_REFRESH) {
                        // The top padding grows from minus the tip height toward 0; 90 px of
                        // travel with a 60 px tip gives -60 + 30 = -30, so half the tip shows.
                        mRefreshTipLinearLayout.setPadding(0, (int) (-1 * mHeaderHeight + (tempY - mStartY) / RATIO), 0, 0);
                    }

                    // 更新headView的paddingTop
                    if (mState == RELEASE_To_REFRESH) {
                        // Beyond the threshold the padding turns positive and the tip moves
                        // further down; 240 px of travel gives 80 - 60 = 20.
                        mRefreshTipLinearLayout.setPadding(0, (int) ((tempY - mStartY) / RATIO - mHeaderHeight), 0, 0);
                    }
                }
                break;
        }
    }

    /**
     * Redraws the header for the current mState, with texts fetched by key through
     * Constant.getResString. Only PULL_To_REFRESH makes the header VISIBLE, and only DONE hides it
     * and restores the hiding padding; RELEASE_To_REFRESH and LOADING leave its visibility as it
     * is.
     */
    private void changeHeaderViewByState() {
        switch (mState) {
            case RELEASE_To_REFRESH :  {
                mHeaderPullDownImageView.setVisibility(View.VISIBLE);
                mHeaderProgressBar.setVisibility(View.GONE);
                mHeaderPullDownImageView.clearAnimation();
                // clearAnimation comes first, so a rotation still running does not hold the arrow
                // at another angle when the new one starts.
                mHeaderPullDownImageView.startAnimation(mAnimation);
                mHeaderTextView.setText(Constant.getResString(mContext, "RefreshListView_3"));

                break;
            }

            case PULL_To_REFRESH: {
                mHeaderLinearLayout.setVisibility(View.VISIBLE);
                mHeaderProgressBar.setVisibility(View.GONE);
                mHeaderPullDownImageView.setVisibility(View.VISIBLE);
                mHeaderTextView.setText(Constant.getResString(mContext, "RefreshListView_1"));

                if (isBack) {
                    isBack = false;
                    mHeaderPullDownImageView.clearAnimation();
                    mHeaderPullDownImageView.startAnimation(mReverseAnimation);
                }

                break;
            }

            case DONE: {
                mHeaderLinearLayout.setVisibility(View.GONE);
                mRefreshTipLinearLayout.setPadding(0, -1 * mHeaderHeight, 0, 0);
                mHeaderPullDownImageView.clearAnimation();
                // Together with clearAnimation, this drops the -180 degree angle kept by
                // setFillAfter and resets the image, so the next pull starts with the arrow in its
                // first position.
                mHeaderPullDownImageView.setImageResource(getResId("lib_download_tip_icon", "drawable"));
                mHeaderTextView.setText(Constant.getResString(mContext, "RefreshListView_1"));

                break;
            }

            case LOADING: {
                // Zero padding shows the whole tip at its measured height while loading.
                mRefreshTipLinearLayout.setPadding(0, 0, 0, 0);
                mHeaderProgressBar.setVisibility(View.VISIBLE);
                mHeaderPullDownImageView.clearAnimation();
                mHeaderPullDownImageView.setVisibility(View.GONE);
                mHeaderTextView.setText(Constant.getResString(mContext, "RefreshListView_4"));

                break;
            }
        }
    }

    /**
     * Redraws the footer for the current mState in the same way as changeHeaderViewByState; DONE
     * restores the hiding padding and sets GONE, and LOADING shows the footer at full height with
     * the progress bar.
     */
    private void changeFooterViewByState() {
        switch (mState) {
            case RELEASE_To_REFRESH :
                LogUtil.test("RELEASE_To_REFRESH");
                mFooterDownImageView.setVisibility(View.VISIBLE);
                mFooterDownImageView.clearAnimation();
                mFooterDownImageView.startAnimation(mAnimation);
                mFooterProgressBar.setVisibility(View.GONE);
                mFooterTextView.setText(Constant.getResString(mContext, "RefreshListView_5"));
                break;

            case PULL_To_REFRESH :
                LogUtil.test("PULL_To_REFRESH");
                mFooterLinearLayout.setVisibility(View.VISIBLE);
                mFooterDownImageView.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
                mFooterTextView.setText(Constant.getResString(mContext, "RefreshListView_2"));

                // 是由RELEASE_To_REFRESH状态转变来的
                if (isBack) {
                    isBack = false;
                    mFooterDownImageView.clearAnimation();
                    mFooterDownImageView.startAnimation(mReverseAnimation);
                }
                break;

            case DONE :
                LogUtil.test("DONE");
                mFooterLinearLayout.setPadding(0, 0, 0, -1 * mFooterHeight);
                mFooterLinearLayout.setVisibility(View.GONE);
                break;

            case LOADING :
                LogUtil.test("LOADING");
                mFooterLinearLayout.setPadding(0, 0, 0, 0);
                mFooterDownImageView.clearAnimation();
                mFooterDownImageView.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
                mFooterTextView.setText(Constant.getResString(mContext, "RefreshListView_6"));
                break;
        }
    }

    /**
     * Runs on each scroll report, decides which end the touch handlers serve, then forwards the
     * call to the outside listener.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        LogUtil.test("onScroll");
        mTotalItemCount = totalItemCount;

        LogUtil.test("mTotalItemCount = " + mTotalItemCount + ", firstVisibleItem = "
                + firstVisibleItem + ", visibleItemCount = " + visibleItemCount);

        // Position 0 is the header added in init, so this is true only while the list is at its
        // top.
        if (firstVisibleItem == 0) {
            isRefreshable = true;
        } else {
            isRefreshable = false;
        }

        // canGetMore is recomputed only away from the top; at the top it keeps its last value, but
        // onTouchEvent then takes the header branch first.
        if (!isRefreshable) {
            // True when the last visible position reaches the total, as with first 7 plus 3
            // visible against a total of 10.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                canGetMore = true;
            } else {
                canGetMore = false;
            }
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Stores the outside listener instead of registering it, because the list's own listener slot
     * holds this object; the listener gets its events through onScroll and onScrollStateChanged.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE: {
                LogUtil.test("SCROLL_STATE_IDLE");
                // A return to idle sets mState to DONE and collapses whichever view the current
                // position selects, unless a refresh or load is still running.
                if (mState == LOADING) {
                    break;
                }
                mState = DONE;

                // The reset redraws only one end: the header at the top, else the footer when
                // loading more is allowed.
                if (isRefreshable) {
                    LogUtil.test("isRefreshable = " + isRefreshable);
                    changeHeaderViewByState();
                } else if (canGetMore && hasMore) {
                    LogUtil.test("canGetMore = " + canGetMore + ", hasMore = " + hasMore);
                    changeFooterViewByState();
                }


                break;
            }

            case SCROLL_STATE_TOUCH_SCROLL: {
                LogUtil.test("SCROLL_STATE_TOUCH_SCROLL");
                break;
            }

            case SCROLL_STATE_FLING: {
                LogUtil.test("SCROLL_STATE_FLING");
                break;
            }
        }


        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Callbacks for the owner: onRefresh when a header pull is released past the threshold, and
     * more when a footer push is; both leave the list in LOADING until the matching completion
     * method runs.
     */
    public interface RefreshListener {
        public void onRefresh();
        public void more();
    }

    /**
     * Called by the owner after a refresh ends; it returns to DONE, which restores the hiding
     * padding and hides the header.
     */
    public void onRefreshComplete() {

        LogUtil.test("onRefreshComplete");
        mState = DONE;
        hideShadeDivider();
        changeHeaderViewByState();
    }

    /**
     * Footer counterpart of onRefreshComplete; it returns to DONE and collapses and hides the
     * footer.
     */
    public void onGetMoreComplete() {
        LogUtil.test("onGetMoreComplete");
        mState = DONE;
        changeFooterViewByState();
    }

    /**
     * Measure the view and its content to determine the measured width and the
     * measured height.
     */
    @SuppressWarnings("deprecation")
    private void measureView(View child) {
        // Views inflated with a null parent have no layout params, so match-parent width and
        // wrap-content height are assumed.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 is UNSPECIFIED with size 0, so the width is exact only when the
        // params give a fixed size, and otherwise has no limit.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly; match-parent and wrap-content both become
        // UNSPECIFIED, which yields the view's natural content height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * With no listener set nothing is notified, but the state has already moved to LOADING and
     * stays there until onRefreshComplete.
     */
    private void onRefresh() {
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    private void showShadeDivider() {
    }

    private void hideShadeDivider() {
    }

    /**
     * Passing false stops onTouchEvent and idle scroll resets from touching the footer, so no
     * load-more gesture starts.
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
