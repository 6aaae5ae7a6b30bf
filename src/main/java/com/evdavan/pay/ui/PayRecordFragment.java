/*
 * Shows a user's payment records as a paged list, ten records to a page, with previous, next and
 * jump-to-page controls. The record list comes from EvdavanPayManager in onInitData or from the
 * saved state in onCreate. A page the list already holds is shown from memory. Any other page is
 * fetched by GetMyOrdersTask in the background, stored in the list and then shown. mPayRecordList,
 * mPageCount, mLastPage and mIsRequesting are shared by the click handlers, the task and
 * RecordAdapter, which always renders the list's current page.
 */
package com.evdavan.pay.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.annotaion.ViewMapping;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.bean.PayRecordList;
import com.evdavan.pay.net.HttpResponseCode;
import com.evdavan.pay.net.PayDownloader;
import com.evdavan.pay.util.LayoutUtil;
import com.evdavan.pay.util.LogUtil;
import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.pay.util.ToastManager;
import com.evdavan.pay.util.ViewMappingUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 消费记录查询
 *
 */
public class PayRecordFragment extends BaseFragment {
	
	private static final String TAG = "PayRecordFragment";
	
	/**
	 * Total number of pages, derived from the record count at ten per page, and saved across state
	 * loss together with the list.
	 */
	private int mPageCount;
	/**
	 * Target page chosen by the last previous or next click.
	 */
	private int mNewPage;
	/**
	 * Page that was shown before a request, so settleResult can return to it when the fetch brings
	 * back no records.
	 */
	private int mLastPage;
	/**
	 * Direction codes passed to pageUpOrDown.
	 */
	private static final int NEXT_PAGE = 0;
	private static final int PREVIOUS_PAGE = 1;
	
	/**
	 * Set in the GetMyOrdersTask constructor and cleared by settleResult or onError.
	 */
	private boolean mIsRequesting;//是否正在请求数据
	
	/**
	 * These views are assigned by ViewMappingUtil.mapView in onInitView from the layout ids and
	 * are null before that call.
	 */
	@ViewMapping(str_ID = "payrecord", type = "id")
	private ListView mListView;
	@ViewMapping(str_ID = "last_page_layout", type = "id")
	private View mPageUpLayout;
	@ViewMapping(str_ID = "select_page_layout", type = "id")
	private View mPageSelectLayout;
	@ViewMapping(str_ID = "select_page_view", type = "id")
	private TextView mPageSelectTextView;
	@ViewMapping(str_ID = "next_page_layout", type = "id")
	private View mPageDownLayout;
	
	private RecordAdapter mAdapter;
	
	/**
	 * Holds the pages loaded so far and the current page number; it stays null when neither the
	 * manager nor the saved state supplies one.
	 */
	private PayRecordList mPayRecordList;
	
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate.
	 */
	private static final String STATE_LIST = "STATE_LIST";
	private static final String STATE_LIST_COUNT = "STATE_LIST_COUNT";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores what onSaveInstanceState wrote, so the paging state survives the fragment being
		// recreated.
		if(savedInstanceState != null) {
			mPayRecordList = (PayRecordList) savedInstanceState.getSerializable(STATE_LIST);
			mPageCount = savedInstanceState.getInt(STATE_LIST_COUNT);
		}
	}

	@Override
	protected void onInitData() {
		mPayRecordList = EvdavanPayManager.getInstance().getPayRecordList();
		if(mPayRecordList != null){
			// Every visit starts on page 1.
			mPayRecordList.setCurrentPage(1);
			// This is a ceiling division by ten: 25 records give 24 / 10 + 1 = 3 pages, 10 records
			// give 1 page, and 0 records give 0 pages.
			mPageCount = mPayRecordList.getCount() > 0 ? (mPayRecordList.getCount() - 1) / 10 + 1 : 0; 
		}
		setIsSameLayoutBetweenLandAndPort(false);
	}
	
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// The title is shown whatever flag is passed in.
		super.onInitTitle(true);
		mTitleReturnBtn.setText("交易记录查询");
		mTitleReturnBtn.setTextColor(Color.parseColor("#929292"));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putSerializable requires PayRecordList to be Serializable.
		outState.putSerializable(STATE_LIST, mPayRecordList);
		outState.putInt(STATE_LIST_COUNT, mPageCount);
		
	}

	@Override
	protected View onInitView(View rootView) {
		View layout = mActivity.getLayoutInflater().inflate(getResLayoutId("pay_record"), null);
		// Mapping must run before mListView is used on the next lines, because mapView is what
		// assigns it.
		ViewMappingUtil.mapView(this, layout);
		
		mAdapter = new RecordAdapter();
		mListView.setAdapter(mAdapter);
		
		// Attaches the click handlers and sets the first "current/total" label and button states.
		initPageControlLayout();
		return layout;
	}
	
	/**
	 * 初始化底部页数控制
	 */	
	private void initPageControlLayout() {
		mPageUpLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageUpOrDown(PREVIOUS_PAGE);
			}
		});
		mPageDownLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pageUpOrDown(NEXT_PAGE);
			}
		});
		mPageSelectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createPageSelectDialog().show();
			}
		});
		resetControlLayout();
	}
	
	/**
	 * 页面上翻或下翻
	 * @param updown 上翻或下翻
	 */
	private void pageUpOrDown(int updown) {
		// Only one page request may be in flight; further clicks only show a toast until
		// settleResult or onError clears the flag.
		if(mIsRequesting) {
			ToastManager.makeToast(mContext, "正在请求数据，请稍候...");
		}else{
			// Remembered so that settleResult can go back to it if the new page turns out to be
			// empty.
			mLastPage = mPayRecordList.getCurrentPage();
			switch(updown){
				case NEXT_PAGE:
					mNewPage = mPayRecordList.getCurrentPage() + 1;
					break;
				case PREVIOUS_PAGE:	
					mNewPage = mPayRecordList.getCurrentPage() - 1;
					break;
			}
			
			// A page that is already loaded switches at once without a request. Otherwise a fetch
			// starts only when checkNetworkState passes, and nothing happens when it fails.
			if(mPayRecordList.getPagePayRecord(mNewPage) != null) {
				mPayRecordList.setCurrentPage(mNewPage);
				refreshAdapter();
				resetControlLayout();
			}else{
				if(NetworkUtil.getInstance(mContext).checkNetworkState()){
					new GetMyOrdersTask(mNewPage).execute();	
				}
			}
		}
	}
	
	/**
	 * 刷新Adapter，适配新的数据
	 */
	private void refreshAdapter(){
		mAdapter.notifyDataSetChanged();
		// Scrolls back to the first row of the newly shown page.
		mListView.setSelection(0);
	}

	/**
	 * 根据当前页面数，重新设置上翻和下翻布局的可用性。
	 */
	private void resetControlLayout(){
		if(mPayRecordList != null){
			// The label shows current page over total, for example "2/3".
			mPageSelectTextView.setText(mPayRecordList.getCurrentPage() + "/" + mPageCount);
			// For example, on page 1 of 3 only next is enabled, and on page 3 of 3 only previous
			// is enabled.
			if(mPayRecordList.getCurrentPage() > 1){
				mPageUpLayout.setEnabled(true);
			}else{
				mPageUpLayout.setEnabled(false);
			}
			if(mPayRecordList.getCurrentPage() < mPageCount){
				mPageDownLayout.setEnabled(true);
			}else{
				mPageDownLayout.setEnabled(false);	
			}
		}else{
			// With no list, the label reads "0/" plus the page count and both buttons are
			// disabled.
			mPageSelectTextView.setText("0" + "/" + mPageCount);
			mPageUpLayout.setEnabled(false);
			mPageDownLayout.setEnabled(false);	
		}
	}
	
	private Dialog createPageSelectDialog(){
		// A new dialog is built for each click on the page label, and its width is set to 300 dp
		// converted to pixels.
		final Dialog dialog = new Dialog(mContext, getResStyleId("PayDialog"));
		View view = mActivity.getLayoutInflater().inflate(getResLayoutId("pay_dialog_page_select"), null);
		final PageSelectDialogViewHolder holder = new PageSelectDialogViewHolder();
		ViewMappingUtil.mapView(holder, view);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.width = LayoutUtil.GetPixelByDIP(mContext, 300);
		window.setAttributes(attributes);
		holder.confirmTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before the dialog closes.
				mInputMethodManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if(mPayRecordList != null) {
					mLastPage = mPayRecordList.getCurrentPage();
				}
				try {
					// The input is trimmed. Empty or non-numeric text throws NumberFormatException
					// and is answered by the toast in the catch block.
					int page = Integer.parseInt(holder.pageNum.getText().toString().trim());
					// Only pages from 1 to mPageCount are accepted. With 3 pages, entering 4 or 0
					// keeps the dialog open and shows the wrong-page toast.
					if(page >= 1 && page <= mPageCount){
						dialog.dismiss();
						// The dialog is already dismissed here, so a click made while a request is
						// in flight only produces the toast.
						if(mIsRequesting) {
							ToastManager.makeToast(mContext, "正在请求数据，请稍候...");
						}else if(mPayRecordList.getPagePayRecord(page) != null) {
							mPayRecordList.setCurrentPage(page);
							// Unlike refreshAdapter, this path does not call setSelection(0), so
							// the list keeps its scroll position.
							mAdapter.notifyDataSetChanged();
							resetControlLayout();
						}else{
							// A network type of -1 is treated here as no connection.
							if(NetworkUtil.getInstance(mContext).getNetworkType() == -1) {
								ToastManager.makeToast(mContext, "请检查网络连接！");
							}else{
								new GetMyOrdersTask(page).execute();
							}
						}
					}else {
						ToastManager.makeToast(mContext, "请输入正确的页数！");
					}
				} catch (NumberFormatException e) {
					LogUtil.e(TAG, "e = " + e);
					ToastManager.makeToast(mContext, "请输入数字！");
				}
			}
		});
		holder.cancelTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}
		});
		return dialog;
	}

	
	/**
	 * Fields are filled by mapView from the dialog layout.
	 */
	private class PageSelectDialogViewHolder {
		@ViewMapping(str_ID = "page_num", type = "id")
		private EditText pageNum;
		@ViewMapping(str_ID = "confirm", type = "id")
		private TextView confirmTextView;
		@ViewMapping(str_ID = "cancel", type = "id")
		private TextView cancelTextView;
	}
	
	/**
	 * Fetches one page of records. The constructor runs on the calling thread, so mIsRequesting is
	 * already true before execute is called.
	 */
	private class GetMyOrdersTask extends BaseResultAsyncTask {
		
		private int page;
		
		public GetMyOrdersTask(int page) {
			super(mContext, "", false);
			mIsRequesting = true;
			this.page = page;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			PayDownloader downloader = new PayDownloader(mContext);
			return downloader.getPayRecordByPage(page);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			// Success and failure share settleResult, so both paths restore the controls and clear
			// the request flag.
			settleResult(result);
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			settleResult(result);
		}
		
		private void settleResult(BaseResult<?> result) {
			// An unchecked cast: it assumes getPayRecordByPage returns a list of PayRecord as its
			// payload.
			BaseResult<ArrayList<PayRecord>> recordResult = (BaseResult<ArrayList<PayRecord>>) result;
			// A null or empty page keeps the user on mLastPage. The toast appears only when the
			// code is SUCCEED, that is, when the server answered but the page had no records.
			if(recordResult.getResult() == null || recordResult.getResult().isEmpty()) {
				mPayRecordList.setCurrentPage(mLastPage);
				if(result.getCode() == HttpResponseCode.SUCCEED)
					showErrorToast(result);
			}else{
				// The current page is set before the records are attached, so they are attached
				// while the requested page is current.
				mPayRecordList.setCurrentPage(page);
				mPayRecordList.setCurrentPagePayRecord(recordResult.getResult());
				refreshAdapter();
			}
			resetControlLayout();
			// Cleared last, after the controls reflect the outcome.
			mIsRequesting = false;
		}

		@Override
		protected void showErrorToast(BaseResult<?> result) {
			ToastManager.makeToast(mContext, "请求失败，请稍后重试！");
		}

		@Override
		protected void onError() {
			super.onError();
			// Clears the flag on errors too, because otherwise every later page request would be
			// refused with the waiting toast.
			mIsRequesting = false;
		}
		
	}
	
	
	/**
	 * Renders the records of the list's current page only.
	 */
	private class RecordAdapter extends BaseAdapter{
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			// A recycled row is reused only when it carries a Holder tag; otherwise a new row is
			// inflated and mapped.
			if(view == null || view.getTag() == null){
				holder = new Holder();
				view = LayoutInflater.from(mContext).inflate(getResId("pay_item_payrecord", "layout"), null);
				ViewMappingUtil.mapView(holder, view);
				view.setTag(holder);
			} else{
				holder = (Holder) view.getTag();
			}
			// The position indexes into the current page's records, not into the whole record set.
			PayRecord record = mPayRecordList.getCurrentPagePayRecord().get(position);
			holder.orderNo.setText(String.format("订单编号：%s", record.getOrderNo()));
			holder.makeOrderTime.setText(String.format("生成时间：%s", getStringTime(record.getMakeOrderTime())));
			// Prices are integer hundredths shown with two decimals, so 1250 becomes 12.50.
			holder.orderPrice.setText(Html.fromHtml("消费金额：" + String.format("<b><font color = '#242424'>%.2f</font></b>", record.getPrice() / 100.0)));
			// Falls back from the pay time to the callback time, and shows "无" when neither is
			// positive.
			holder.payTime.setText(String.format("支付时间：%s", record.getPayTime() > 0 ? getStringTime(record.getPayTime()) : (record.getCallbackTime() > 0 ? getStringTime(record.getCallbackTime()) : "无")));
			
			// Hidden by default because rows are recycled. Only the top-up card cases below can
			// show it again.
			holder.payExtraLayout.setVisibility(View.GONE);
			if(record.getPayStatus() > 0){
				holder.payType.setVisibility(View.VISIBLE);
				String payType = "";
				switch (record.getPayType()){
					case PayRecord.PAY_TYPE_EVDAVAN:
						payType = "账户余额";
						break;
					case PayRecord.PAY_TYPE_ALIPAY:
						payType = "支付宝";
						break;
					case PayRecord.PAY_TYPE_TOP_UP_CARD_MOBILE:
					case PayRecord.PAY_TYPE_TOP_UP_CARD_UNICOM:
					case PayRecord.PAY_TYPE_TOP_UP_CARD_TELECOM:
						payType = "充值卡";
						// When the card value differs from the price, the extra line appears. For
						// a price of 1000 and a real amount of 800 it reports 800 (8.00). For a
						// real amount of 1500 it reports 1500 - 1000 = 500 (5.00).
						if(record.getRealAmount() != record.getPrice()){
							holder.payExtraLayout.setVisibility(View.VISIBLE);
							int remain = 0;
							if(record.getRealAmount() < record.getPrice()){
								remain = record.getRealAmount();
							}else if(record.getRealAmount() > record.getPrice()){
								remain = record.getRealAmount() - record.getPrice();
							}
							holder.payExtra.setText(Html.fromHtml("充值卡剩余" + String.format("<b><font color = '#242424'>%.2f</font></b>，已自动转入老虎币！", remain / 100.0)));
						}else{
							holder.payExtraLayout.setVisibility(View.GONE);
						}
						break;
				}
				// Pay types not matched above leave the label empty after the prefix.
				holder.payType.setText("支付方式：" + payType);
			}else{
				holder.payType.setText("支付方式：");
			}
			// A top-up is labelled as such rather than as a game purchase.
			if(record.getPayStatus() == PayRecord.PAY_STATUS_TOP_UP_SUCCESS){
				holder.payGameName.setText("消费类型：老虎币充值");
			}else{
				holder.payGameName.setText("消费游戏：" + record.getGameName());
			}
			
			// A paid order counts as complete only when its charge also succeeded. Not paid, abnormal
			// and unknown statuses all show as not paid.
			switch(record.getPayStatus()){
				case PayRecord.PAY_STATUS_NOT_PAY:
				case PayRecord.PAY_STATUS_PAY_ABNORMAL:
					holder.payStatus.setText("订单未支付");
					holder.payStatus.setCompoundDrawablesWithIntrinsicBounds(getResDrawableId("pay_status_not_pay"), 0, 0, 0);
					break;
				case PayRecord.PAY_STATUS_PAY_SUCCESS:
					if(record.getChargeStatus() == PayRecord.CHARGE_SUCCESS){
						holder.payStatus.setText("交易已完成");
						holder.payStatus.setCompoundDrawablesWithIntrinsicBounds(getResDrawableId("pay_status_payed"), 0, 0, 0);
					}else{
						holder.payStatus.setText("交易待处理");
						holder.payStatus.setCompoundDrawablesWithIntrinsicBounds(getResDrawableId("pay_status_remain"), 0, 0, 0);
					}
					break;
				case PayRecord.PAY_STATUS_TOP_UP_SUCCESS:
					holder.payStatus.setText("交易已完成");
					holder.payStatus.setCompoundDrawablesWithIntrinsicBounds(getResDrawableId("pay_status_payed"), 0, 0, 0);
					break;
				default :
					holder.payStatus.setText("订单未支付");
					holder.payStatus.setCompoundDrawablesWithIntrinsicBounds(getResDrawableId("pay_status_not_pay"), 0, 0, 0);
					break;
			}
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mPayRecordList.getCurrentPagePayRecord().get(position);
		}
		
		@Override
		public int getCount() {
			return mPayRecordList == null ? 0 : mPayRecordList.getCurrentPagePayRecord().size();
		}
		
		private class Holder {
			@ViewMapping(str_ID = "order_num", type = "id")
			private TextView orderNo;
			@ViewMapping(str_ID = "pay_which_game", type = "id")
			private TextView payGameName;
			@ViewMapping(str_ID = "pay_status", type = "id")
			private TextView payStatus;
			@ViewMapping(str_ID = "order_price", type = "id")
			private TextView orderPrice;
			@ViewMapping(str_ID = "pay_type", type = "id")
			private TextView payType;
			@ViewMapping(str_ID = "payment_time", type = "id")
			private TextView payTime;
			@ViewMapping(str_ID = "make_order_time", type = "id")
			private TextView makeOrderTime;
			@ViewMapping(str_ID = "pay_extra_layout", type = "id")
			private View payExtraLayout;
			@ViewMapping(str_ID = "pay_extra", type = "id")
			private TextView payExtra;
		}
	}
	
	private String getStringTime(long time){
		// A new formatter is created on each call. The time is read as milliseconds since the
		// epoch and shown in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(time));
	}
	
}
