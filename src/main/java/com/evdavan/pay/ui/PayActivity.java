/*
 * Shows either the payment fragment or the pay-record fragment, chosen by the EXTRA_FRAGMENT_TAG
 * extra. For payment it builds the argument bundle from the intent, and onInitViews switches to
 * that fragment. It saves the tag across recreation, and on close it reports the platform as
 * hidden for the charge pay type.
 */
package com.evdavan.pay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.pay.EvdavanPayManager;

public class PayActivity extends BaseActivity {
	public static final String TAG_PAYMENT_FRAGMENT = "paymentFragment";// 支付Fragment标签
	public static final String TAG_PAY_RECORD_FRAGMENT = "payRecordFragment";// 充值记录配置的Fragment标签
	private Bundle mBundle = null;// 支付所需要的数据

	private String mFragmentTag;// FragmentTag标识
	private int mPayType;// 支付类型

	@Override
	protected void onInitData(Intent intent) {
		// 初始化数据
		mFragmentTag = intent.getStringExtra(EXTRA_FRAGMENT_TAG);
		setFragmentBundle(intent);
	}

	/**
	 * <br>
	 * 功能简述: 写支付Fragment需要的数据<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 */
	private void setFragmentBundle(Intent intent) {
		if (TAG_PAYMENT_FRAGMENT.equals(mFragmentTag)) {
			// 获取支付类型，1为支付，2为充值
			mPayType = intent.getIntExtra("payType", PaymentFragment.PAY_TYPE_CHARGE);
			mBundle = new Bundle();
			mBundle.putInt("payType", mPayType);
			// Only PAY_TYPE_CHARGE carries order_forward_url.
			if (mPayType == PaymentFragment.PAY_TYPE_CHARGE) {
				// 是支付下的充值
				mBundle.putString("order_forward_url", intent.getStringExtra("order_forward_url"));
			}
		}
	}

	@Override
	protected void onInitViews() {
		// A null tag makes switchFragment finish the activity at once.
		switchFragment(mFragmentTag, mBundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_FRAGMENT_TAG, mFragmentTag);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the views built during creation use the tag from the
		// intent.
		mFragmentTag = savedInstanceState.getString(EXTRA_FRAGMENT_TAG);
	}

	@Override
	public void finishSelf() {
		super.finishSelf();
		// Only PAY_TYPE_CHARGE reports the platform as hidden. Top-up closes without a callback.
		if (mPayType == PaymentFragment.PAY_TYPE_CHARGE) {
			// 支付界面关闭时通知平台界面已隐藏
			EvdavanPayManager.getInstance().callbackOnPlatformHidden();
		}
	}

	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {
		Class<? extends Fragment> classType = null;

		// Any tag other than the two constants returns null.
		if (TAG_PAY_RECORD_FRAGMENT.equals(tag)) {
			// 充值记录配置的Fragment
			classType = PayRecordFragment.class;
		}

		if (TAG_PAYMENT_FRAGMENT.equals(tag)) {
			// 支付Fragment
			classType = PaymentFragment.class;
		}
		return classType;
	}

	/**
	 * <br>
	 * 功能描述: 获取显示指定Fragment的页面意图</br>
	 * 
	 * @param context 上下文
	 * @param fragmentTag FragmentTag标识
	 * @return
	 */
	public static Intent getIntent(Context context, String fragmentTag) {
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra(PayActivity.EXTRA_FRAGMENT_TAG, fragmentTag);
		return intent;
	}

	/**
	 * <br>
	 * 功能描述: 获取充值页面意图</br>
	 * 
	 * @param context 上下文
	 * @param fragmentTag FragmentTag标识
	 * @return
	 */
	public static Intent getTopUpIntent(Context context, String fragmentTag) {
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra(PayActivity.EXTRA_FRAGMENT_TAG, fragmentTag);
		// Marks top-up, so the bundle gets no order_forward_url and finishSelf skips the hidden
		// callback.
		intent.putExtra("payType", PaymentFragment.PAY_TYPE_TOP_UP);// 标识为充值界面
		return intent;
	}
}
