/*
 * Floating ball controller: it reads the screen size, builds the FloatViewGroup that shows the
 * ball and its menu, and sends the ball's touches to whichever of three state objects is current.
 * The touch listener sorts each gesture into drag, click or plain release and calls onDrag or
 * onUp, which are forwarded to mState. States switch through setState, which runs the new state's
 * onInit. States queue work on the shared mHandler: MESSAGE_STATE_CHANGE carries a Runnable to
 * run, and MESSAGE_ADSORB slides the ball to the nearer side edge. mCanTouch and mCanClick gate
 * moves and clicks.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 整个悬浮球类
 */
public class FloatView implements IFloatViewState {
	public static final String DIRECTION = "DIRECTION";
	public static final String DIRECTION_Y = "DIRECTION_Y";

	/**
	 * States cancel pending work by code with removeMessages, which drops every queued message
	 * with that code whatever Runnable it carries.
	 */
	public static final int MESSAGE_STATE_CHANGE = 0;
	public static final int MESSAGE_ADSORB = 1;

	private FloatViewGroup mFloatViewGroup;

	private Direction mCurrentDirection;

	private float mScreenWidth;
	private float mScreenHeight;
	private int mTouchSlop;
	private int mClickTimeout;
	private boolean mCanTouch;
	private boolean mCanClick;
	/**
	 * Raw screen position of the last ACTION_DOWN, the origin for the drag test.
	 */
	private float mFirstDownX = 0;
	private float mFirstDownY = 0;
	/**
	 * Top-left position of the ball: the finger position minus half the ball's measured size, then
	 * stepped by the edge slide.
	 */
	private int mCurrentX = 0;
	private int mCurrentY = 0;

	private IFloatViewState mState;

	private IFloatViewState mInactiveState;
	private IFloatViewState mActiveFoldMenuState;
	private IFloatViewState mActiveUnfoldMenuState;
	private Context mContext;

	public enum Direction {
		LEFT, RIGHT
	}//the direction of the float view

	public FloatView(Context context, Direction direction, float directionY, IItemClick iItemClick) {
		init(context, direction, directionY, iItemClick);
		// mState is assigned directly, so no state's onInit runs at construction; the states can
		// read mHandler here because field initializers run before the constructor body.
		initStates();
	}

	@SuppressWarnings("deprecation")
	private void init(Context context, Direction direction, float directionY, IItemClick iItemClick) {
		mContext = context;
		mCurrentDirection = direction;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mTouchSlop = 5;
		// A release counts as a click only if it comes sooner than this after the down and without
		// a drag.
		mClickTimeout = ViewConfiguration.getPressedStateDuration()
				+ ViewConfiguration.getTapTimeout();
		mCanTouch = true;
		mCanClick = true;
		mScreenWidth = windowManager.getDefaultDisplay().getWidth();
		mScreenHeight = windowManager.getDefaultDisplay().getHeight();
		mFloatViewGroup = new FloatViewGroup(mContext, windowManager,
				mCurrentDirection, directionY, iItemClick);
		mFloatViewGroup.getFloatView().setOnTouchListener(mTouchListener);
	}

	private void initStates() {
		mInactiveState = new InactiveState(this);
		mActiveFoldMenuState = new ActiveFoldMenuState(this);
		mActiveUnfoldMenuState = new ActiveUnfoldMenuState(this);
		mState = mInactiveState;
	}

	/**
	 * Every switch runs the new state's onInit, which sets the ball image and queues that state's
	 * timers.
	 */
	synchronized void setState(IFloatViewState state) {
		mState = state;
		this.onInit();
	}

	IFloatViewState getActiveUnfoldMenuState() {
		return this.mActiveUnfoldMenuState;
	}

	IFloatViewState getActiveFoldMenuState() {
		return this.mActiveFoldMenuState;
	}

	IFloatViewState getInactiveState() {
		return this.mInactiveState;
	}

	ImageView getFloatView() {
		return this.mFloatViewGroup.getFloatView();
	}

	Handler getHandler() {
		return this.mHandler;
	}

	void setCanTouch(boolean canTouch) {
		this.mCanTouch = canTouch;
	}

	void setCanClick(boolean canClick) {
		this.mCanClick = canClick;
	}
	//show the float view
	public void showFloatView() {
		this.mFloatViewGroup.showFloatView();

	}
	//remove the float view and the spread menu
	public void destroyView() {
		this.mFloatViewGroup.removeFloatView();
		this.mFloatViewGroup.removeSpreadLayout();
	}

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so state timers and edge
	 * slides all run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				Runnable r = (Runnable) msg.obj;
				r.run();
				break;
			case MESSAGE_ADSORB:
				// slide the view to the nearest screen edge
				mCanClick = false;
				mCanTouch = false;
				// With a 1080-pixel-wide screen the midpoint is 540: a ball at x 700 slides right,
				// one at x 540 slides left.
				if (mCurrentX > (mScreenWidth / 2.0f)) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mCurrentX < mScreenWidth) {
								// Steps 20 pixels every 5 ms until x reaches the width, so it can
								// end past the edge: 1070 becomes 1090 on a 1080 screen.
								mCurrentX = mCurrentX + 20;
								mFloatViewGroup.updateFloatView(mCurrentX,
										mCurrentY);
								postDelayed(this, 5);
							} else {
								mCurrentDirection = Direction.RIGHT;
								mCanClick = true;
								mCanTouch = true;
								// Stores the side and the vertical position as a fraction of
								// screen height: y 960 on a 1920-pixel screen gives 0.5.
								FloatServiceManager.getInstance()
										.setDirection(mCurrentDirection);
								FloatServiceManager.getInstance()
										.setDirectionY(
												mCurrentY / mScreenHeight);
							}
						}

					}, 10);
				} else {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mCurrentX > 0) {
								// Steps left until x is 0 or below: 30 goes to 10, then to -10.
								mCurrentX = mCurrentX - 20;
								mFloatViewGroup.updateFloatView(mCurrentX,
										mCurrentY);
								postDelayed(this, 5);
							} else {
								mCurrentDirection = Direction.LEFT;
								mCanClick = true;
								mCanTouch = true;
								FloatServiceManager.getInstance()
										.setDirection(mCurrentDirection);
								FloatServiceManager.getInstance()
										.setDirectionY(
												mCurrentY / mScreenHeight);
							}
						}
					}, 10);
				}
				break;
			}
		}

	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			// Centres the ball under the finger.
			mCurrentX = x - mFloatViewGroup.getFloatView().getMeasuredWidth()
					/ 2;
			mCurrentY = y - mFloatViewGroup.getFloatView().getMeasuredHeight()
					/ 2;
			boolean isDrag = false;
			// A move counts as a drag once either axis has moved at least the slop, so a purely
			// horizontal or vertical move is a drag too.
			if (Math.abs(x - mFirstDownX) < mTouchSlop
					&& Math.abs(y - mFirstDownY) < mTouchSlop)
				isDrag = false;
			else
				isDrag = true;// it's real dragging
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mFirstDownX = (int) event.getRawX();
				mFirstDownY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored while touch is off, as during the edge slide and while the
				// menu is open.
				if (mCanTouch) {
					if (isDrag) {//true drag
						mFloatViewGroup.updateFloatView(mCurrentX, mCurrentY);
						FloatView.this.onDrag();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mCanClick) {
					long actionTime = event.getEventTime() - event.getDownTime();
					// Either a drag or a long hold makes a plain release, so a quick, still tap is
					// the only click.
					if (isDrag || actionTime >= mClickTimeout) {
						FloatView.this.onUp(false);
					} else {
						FloatView.this.onUp(true);
					}
				} else {
					// While clicks are blocked, for example after a folded-state release until the
					// slide ends, every release is plain.
					FloatView.this.onUp(false);
				}
				break;
			}
			return false;
		}
	};

	@Override
	public void onInit() {
		mState.onInit();
	}
	@Override
	public void onDrag() {
		mState.onDrag();
		
	}

	@Override
	public void onUp(boolean isClick) {
		mState.onUp(isClick);
	}
	
	/**
	 * Fold and spread act toward the side the ball last slid to.
	 */
	void fold(){
		this.mFloatViewGroup.fold(mCurrentDirection);
	}
	
	void spread(){
		this.mFloatViewGroup.spread(mCurrentDirection);
	}
	/**
	 * Re-reading the display size keeps later edge slides and the stored vertical fraction in line
	 * with the new orientation.
	 */
	public void setPortrait(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mScreenWidth = windowManager.getDefaultDisplay().getWidth();
		mScreenHeight = windowManager.getDefaultDisplay().getHeight();
	}
	public void setLandScape(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mScreenWidth = windowManager.getDefaultDisplay().getWidth();
		mScreenHeight = windowManager.getDefaultDisplay().getHeight();
	}
}
