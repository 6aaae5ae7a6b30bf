/*
 * Keeps a single set of float-menu views for the whole app and switches it on and off from any
 * thread. Every change to the views runs on the main thread, either through runOnMainThread or
 * through the handler. One shared stop runnable lets a later show cancel a stop that is still
 * queued. The side and height kept here feed each new FloatView, and item taps from the menu come
 * back through onItemClick to open SDK screens or hide the menu.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdavan.sdk.EvdavanPlatform;

/**
 * Shows and hides the float menu. The game opens it with a side and a height
 * (startFloatService(Context, Direction, float)); from then on startFloatService(Context) shows it
 * again where the user last left it, and stopFloatService hides it. Before the game has opened it,
 * startFloatService(Context) shows nothing. The views are overlay windows, so they stay over
 * whatever activity is in front.
 */
public class FloatServiceManager implements IItemClick {

	/**
	 * Created lazily under the class lock of getInstance, so all callers share one set of views.
	 */
	private static FloatServiceManager INSTANCE;

	/**
	 * Handler on the main looper; every posted show, stop and view change runs there in posting
	 * order.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private FloatView mFloatView;
	private boolean mIsOpen;
	private FloatView.Direction mDirection = FloatView.Direction.RIGHT;
	private float mDirectionY = 0f;
	/** Context of the last start, for the activities the menu items open. */
	private Context mContext;

	/**
	 * One shared instance, so removeCallbacks can drop a stop still waiting in the queue before a
	 * new one is posted.
	 */
	private final Runnable mStopRunnable = new Runnable() {
		@Override
		public void run() {
			removeFloatView();
		}
	};

	private FloatServiceManager() {
	}

	public static synchronized FloatServiceManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FloatServiceManager();
		}
		return INSTANCE;
	}

	/**
	 * True once the game has opened the float menu; it stays true while the menu is hidden by
	 * stopFloatService, so a later start shows it again.
	 */
	public boolean isFloatViewOpen() {
		return mIsOpen;
	}

	/** Side the ball snapped to, used by the next start. */
	public void setDirection(FloatView.Direction direction) {
		mDirection = direction;
	}

	/** Height of the ball as a fraction of the screen height, used by the next start. */
	public void setDirectionY(float directionY) {
		mDirectionY = directionY;
	}

	/**
	 * Opens the float menu at the given side and height; a menu already showing moves there.
	 */
	public void startFloatService(final Context context, FloatView.Direction direction, float directionY) {
		if (context == null) {
			return;
		}
		mIsOpen = true;
		// Stored before posting, because showFloatView reads these fields when it builds the new
		// FloatView.
		mDirection = direction;
		mDirectionY = directionY;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The old view is removed first because showFloatView leaves an existing view as
				// it is; only a new FloatView takes the new side and height.
				removeFloatView();
				showFloatView(context);
			}
		});
	}

	/**
	 * Shows the float menu the game has opened, at its last position; does nothing before that.
	 */
	public void startFloatService(final Context context) {
		if (context == null || !mIsOpen) {
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				showFloatView(context);
			}
		});
	}

	/**
	 * Hides the float menu. A forced stop removes it now; otherwise the removal is posted to the
	 * main thread, and a start that comes before it runs keeps the menu on screen.
	 */
	public void stopFloatService(Context context, boolean isForceStopImmediate) {
		// Keeps at most one stop queued at a time.
		mMainHandler.removeCallbacks(mStopRunnable);
		if (isForceStopImmediate) {
			// Off the main thread even a forced stop is posted, as this same runnable, so a
			// showFloatView that runs first still cancels it.
			runOnMainThread(mStopRunnable);
		} else {
			mMainHandler.post(mStopRunnable);
		}
	}

	private void runOnMainThread(Runnable runnable) {
		// On the main thread the work runs inline, so a caller there finds the change done when
		// the call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mMainHandler.post(runnable);
		}
	}

	private void showFloatView(Context context) {
		// Cancels a queued stop, then keeps the newest context for item taps, even when the view
		// already exists.
		mMainHandler.removeCallbacks(mStopRunnable);
		mContext = context;
		if (mFloatView != null) {
			return;
		}
		// The windows outlive any one activity, so they are built on the application context.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Passing this as the item listener makes the menu's item taps arrive at onItemClick.
		mFloatView = new FloatView(appContext, mDirection, mDirectionY, this);
		mFloatView.showFloatView();
		// FloatView starts in the inactive state without running its onInit, which sets the
		// ball's background.
		mFloatView.onInit();
	}

	private void removeFloatView() {
		if (mFloatView != null) {
			// Pending state changes and snaps would act on removed views.
			mFloatView.getHandler().removeCallbacksAndMessages(null);
			mFloatView.destroyView();
			// Cleared so that the next showFloatView builds a fresh FloatView.
			mFloatView = null;
		}
	}

	@Override
	public void onItemClick(int id) {
		if (mFloatView != null) {
			// An item tap folds the menu the way a tap on the ball does while it is spread.
			mFloatView.getActiveUnfoldMenuState().onUp(true);
		}
		// Activities are started from the game's context when there is one.
		Context context = EvdavanPlatform.getInstance().getGameContext() != null
				? EvdavanPlatform.getInstance().getGameContext() : mContext;
		switch (id) {
		case FloatViewGroup.ITEM_PERSONAGE:
			EvdavanPlatform.getInstance().startAccountHome(context);
			break;
		case FloatViewGroup.ITEM_COMMUNITY:
			EvdavanPlatform.getInstance().startAccountForum(context);
			break;
		case FloatViewGroup.ITEM_QUIT:
			// Hides the menu; the game's resume or the next login shows it again.
			stopFloatService(context, true);
			break;
		default:
			break;
		}
	}
}
