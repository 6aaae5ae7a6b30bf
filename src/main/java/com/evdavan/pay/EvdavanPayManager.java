/*
 * Singleton that runs payment, top-up and pay-record display. It holds the current order, the
 * listeners, the UnicomPayParams and a cached first page of pay records as shared state. toPay
 * stores the order and user info, then, if the network check passes, PaymentTask creates the order
 * in the background. On success it opens either UnicomPayActivity or PayActivity's payment
 * fragment with a forward URL, and on failure it reports ORDER_FAIL through callbackPayListener.
 * showChargeInfo reuses the cached records unless the update flag is set or no cache exists.
 * Otherwise GetPayRecordTask fetches page 1 and fills the cache before the record screen opens.
 * While no order is set, the order getters return empty or zero.
 */
package com.evdavan.pay;

import android.content.Context;
import android.content.Intent;

import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.OrderResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.bean.PayRecordList;
import com.evdavan.pay.bean.UnicomPayParams;
import com.evdavan.pay.common.Constant;
import com.evdavan.pay.net.PayDownloadParams;
import com.evdavan.pay.net.PayDownloader;
import com.evdavan.pay.ui.BaseResultAsyncTask;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.pay.ui.UnicomPayActivity;
import com.evdavan.pay.util.LogUtil;
import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.pay.util.PayUtil;
import com.evdavan.pay.util.ToastManager;

import java.util.ArrayList;

/**
 * 支付接口
 * 
 */
public class EvdavanPayManager extends PayManager {

	/**
	 * This is the pay type passed to PayDownloader.getOrderResult: PLUGIN when PayUtil reports the
	 * client app installed, WAP otherwise.
	 */
	public static final int PAY_TYPE_WAP = 2;
	public static final int PAY_TYPE_PLUGIN = 3;
	private static final EvdavanPayManager INSTANCE = new EvdavanPayManager();
	private static final String TAG = "EvdavanPayManager";

	/**
	 * Set by toPay. The getters below read it and fall back to "" or 0 while it is null.
	 */
	private EvdavanOrder mOrder;
	private UnicomPayParams mUnicomPayParams;
	private PayListener mPayListener;
	private PlatformListener mPlatformListener;
	private PayRecordList mPayRecordList;
	/**
	 * When true, showChargeInfo ignores the cached records and fetches again. It changes only
	 * through setEvdavanMoneyUpdate.
	 */
	private boolean isEvdavanMoneyUpdate;

	private EvdavanPayManager() {
	}

	public static EvdavanPayManager getInstance() {
		return INSTANCE;
	}

	@Override
	public void setDebugMode(boolean useDebugLog) {
		LogUtil.setLOG(useDebugLog);
	}

	public void setOrder(EvdavanOrder order) {
		mOrder = order;
	}

	public void setPlatformListener(PlatformListener listener) {
		mPlatformListener = listener;
	}

	public void callbackOnPlatformHidden() {
		if (mPlatformListener != null) {
			mPlatformListener.onPlatformHidden();
		}
	}

	public void callbackOnPlatformShow() {
		if (mPlatformListener != null) {
			mPlatformListener.onPlatformShow();
		}
	}

	@Override
	public void toPay(Context context, Order order, long userId,
			String userToken, TokenCheckListener tokenCheckListener,
			PayListener payListener) {
		// Throws ClassCastException if the order is not a EvdavanOrder.
		setOrder((EvdavanOrder) order);
		// Stored on the shared manager so getUserId and getUserToken return them later. A null
		// listener keeps the one set before (see setUserInfo).
		setUserInfo(userId, userToken, tokenCheckListener);
		mPayListener = payListener;
		// If the network check fails, no task runs and the pay listener is never called for this
		// attempt.
		if (NetworkUtil.getInstance(context).checkNetworkState()) {
			new PaymentTask(context).execute();
		}
	}

	/**
	 * Forwards a ResponseCode value to the listener from the latest toPay. It does nothing if
	 * toPay has never run.
	 */
	public void callbackPayListener(int state) {
		if (mPayListener != null) {
			mPayListener.onPayOrderResult(state);
		}
	}

	/**
	 * The int user id is widened to long by setUserInfo. The payment fragment opens with no order
	 * and no network check.
	 */
	public void toTopUp(Context context, int userId, String userToken,
			TokenCheckListener tokenCheckListener) {
		setUserInfo(userId, userToken, tokenCheckListener);
		context.startActivity(PayActivity.getTopUpIntent(context,
				PayActivity.TAG_PAYMENT_FRAGMENT));
	}

	public void showChargeInfo(final Context context, int userId,
			String userToken, TokenCheckListener tokenCheckListener) {
		// The cached list is reused only when it exists and is not marked as updated. Either
		// condition failing triggers a fresh fetch of page 1.
		if (!isEvdavanMoneyUpdate() && mPayRecordList != null) {
			showChargeInfo(context);
		} else {
			getPayRecord(context, userId, userToken, tokenCheckListener,
					new GetPayRecordListener() {

						@Override
						public void onGetPayRecordSuccess(BaseResult<?> result) {
							// Unchecked cast: the result delivered by GetPayRecordTask is assumed
							// to hold a list of PayRecord.
							BaseResult<ArrayList<PayRecord>> payRecordResult = (BaseResult<ArrayList<PayRecord>>) result;
							if (payRecordResult.getResult() != null
									&& !payRecordResult.getResult().isEmpty()) {
								// A new PayRecordList replaces any earlier cache, set to page 1
								// with the server's total count, before the record screen opens.
								mPayRecordList = new PayRecordList();
								mPayRecordList.setCount(payRecordResult
										.getCount());
								mPayRecordList.setCurrentPage(1);
								mPayRecordList
										.setCurrentPagePayRecord(payRecordResult
												.getResult());
								showChargeInfo(context);
							} else {
								// A null or empty first page shows a toast, opens no screen and
								// leaves the old cache as it was.
								ToastManager
										.makeToast(
												context,
												Constant.getResString(context,
														"PayManager_record_empty"));
							}
						}

						// Left empty, so on failure the cache is unchanged and no screen opens.
						@Override
						public void onGetPayRecordFail() {
						}

					});
		}
	}

	private void showChargeInfo(final Context context) {
		Intent intent = PayActivity.getIntent(context, PayActivity.TAG_PAY_RECORD_FRAGMENT);
		context.startActivity(intent);
	}

	/**
	 * Stores the user info, then fetches the first page of records. As in toPay, a failed network
	 * check means the listener is never called.
	 */
	public void getPayRecord(Context context, int userId, String userToken,
			TokenCheckListener tokenCheckListener,
			GetPayRecordListener chargeRecordListener) {
		setUserInfo(userId, userToken, tokenCheckListener);
		if (NetworkUtil.getInstance(context).checkNetworkState()) {
			new GetPayRecordTask(context, chargeRecordListener).execute();
		}
	}

	/**
	 * One UnicomPayParams instance is created on first use and all four fields are overwritten on
	 * every later call.
	 */
	public void setUnicomPayParams(String softCode, String keys,
			String company, String gameName) {
		if (mUnicomPayParams == null) {
			mUnicomPayParams = new UnicomPayParams();
		}
		mUnicomPayParams.setSoftCode(softCode);
		mUnicomPayParams.setKeys(keys);
		mUnicomPayParams.setCompany(company);
		mUnicomPayParams.setGameName(gameName);
	}

	public UnicomPayParams getUnicomPayParams() {
		return mUnicomPayParams;
	}

	public PayRecordList getPayRecordList() {
		return mPayRecordList;
	}

	public void setPayRecordList(PayRecordList chargeRecordList) {
		mPayRecordList = chargeRecordList;
	}

	/**
	 * Drops only the cached records; the order, listeners, pay params and update flag stay set.
	 */
	public void release() {
		if (mPayRecordList != null) {
			mPayRecordList = null;
		}
	}

	public String getOrderNo() {
		return mOrder == null ? "" : mOrder.getOrderNo();
	}

	public int getPrice() {
		return mOrder == null ? 0 : mOrder.getPrice();
	}

	public String getDescription() {
		return mOrder == null ? "" : mOrder.getDescription();
	}

	public int getServerId() {
		return mOrder == null ? 0 : mOrder.getServerId();
	}

	public String getExt() {
		return mOrder == null ? "" : mOrder.getExt();
	}

	public boolean isEvdavanMoneyUpdate() {
		return isEvdavanMoneyUpdate;
	}

	public void setEvdavanMoneyUpdate(boolean isEvdavanMoneyUpdate) {
		this.isEvdavanMoneyUpdate = isEvdavanMoneyUpdate;
	}

	/**
	 * Creates the order off the UI thread and shows a progress message taken from a string
	 * resource.
	 */
	private class PaymentTask extends BaseResultAsyncTask {

		private Context mContext;

		public PaymentTask(Context context) {
			super(context, Constant.getResString(context,
					"PayManager_waiting"));
			mContext = context;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			PayDownloader downloader = new PayDownloader(mContext);
			OrderResult result = null;
			LogUtil.d(TAG, "" + PayUtil.isAlipayClientInstalled(mContext));
			// The pay type depends on whether the client app is installed. The OrderResult goes
			// back unchanged to BaseResultAsyncTask.
			if (PayUtil.isAlipayClientInstalled(mContext)) {
				result = downloader.getOrderResult(PAY_TYPE_PLUGIN);
			} else {
				result = downloader.getOrderResult(PAY_TYPE_WAP);
			}
			return result;
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			// The result is cast to OrderResult, as returned by doInBackground. Channel 110 with a
			// price of at most 3000 goes to UnicomPayActivity: a price of 3000 qualifies, while
			// 3001 falls through to the payment fragment.
			long orderId = ((OrderResult) result).getOrderId();
			// 联通计费点
			if (getChannelId() == 110 && getPrice() <= 3000) {
				UnicomPayActivity.showUnicomPayActivity(mContext, orderId);
			} else {
				Intent intent = PayActivity.getIntent(mContext,
						PayActivity.TAG_PAYMENT_FRAGMENT);
				// The fragment gets the forward URL built from the order id, and the charge pay
				// type.
				intent.putExtra("order_forward_url",
						PayDownloadParams.getOrderForwardUrl(orderId));
				intent.putExtra("payType", PaymentFragment.PAY_TYPE_CHARGE);
				mContext.startActivity(intent);
			}
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			// Only a failed order creation is reported here, as ORDER_FAIL to the caller's
			// PayListener.
			callbackPayListener(ResponseCode.ORDER_FAIL);
		}
	}

	/**
	 * Calls getPayRecordByPage(1, 10) in the background and passes the outcome to the listener it
	 * was given.
	 */
	private class GetPayRecordTask extends BaseResultAsyncTask {

		private Context context;
		private GetPayRecordListener getPayRecordListener;

		public GetPayRecordTask(Context context,
				GetPayRecordListener chargeRecordListener) {
			super(context, Constant.getResString(context,
					"PayManager_getting_record"));
			this.context = context;
			getPayRecordListener = chargeRecordListener;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			return new PayDownloader(context).getPayRecordByPage(1, 10);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			getPayRecordListener.onGetPayRecordSuccess(result);
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			getPayRecordListener.onGetPayRecordFail();
		}

		/**
		 * Replaces the base error toast with a message specific to fetching records.
		 */
		@Override
		protected void showErrorToast(BaseResult<?> result) {
			ToastManager.makeToast(context,
					Constant.getResString(context, "PayManager_record_fail"));
		}
	}

	/**
	 * Callbacks for getPayRecord. The success callback receives the raw result, which the caller
	 * must cast.
	 */
	public interface GetPayRecordListener {
		public void onGetPayRecordSuccess(BaseResult<?> result);

		public void onGetPayRecordFail();
	}

	/**
	 * Notified through callbackOnPlatformShow and callbackOnPlatformHidden; both do nothing while
	 * no listener is set.
	 */
	public interface PlatformListener {
		public void onPlatformShow();

		public void onPlatformHidden();
	}
}
