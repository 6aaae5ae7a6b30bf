/*
 * Runs a payment through the external PaymentActivity and reports its outcome to
 * EvdavanPayManager. onCreate builds the request bundle from the manager's stored Unicom
 * parameters, user, price, description and server, plus the order id from the intent, and starts
 * the activity for a result. onActivityResult turns the reply into mOrderPayStatus and finishes.
 * onDestroy always reports that status, so the listener also hears a failure when the parameters
 * are missing.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.ResponseCode;
import com.evdavan.pay.bean.UnicomPayParams;
import com.evdavan.pay.util.ToastManager;
import com.velvovio.paymentmainactivity_sms.PaymentActivity;

public class UnicomPayActivity extends Activity {

    private static final String TAG = "UnicomPayActivity";

    private Context mContext = this;

    public static final int SDK_DATA_REQ = 1000;// sdk返回结果

    private static final String EXTRA_INTERNAL_ORDER_ID = "order_id";

    // 用户名称，由游戏提供商填写
    public String playername = "<游戏提供商填写>";

    public String softserver = "";

    /**
     * Set to 1 when the SDK returns a non-zero result.
     */
    private int goodPayStatus = 0; // 默认0,未支付，1：sdk返回出错

    private int mOrderPayStatus = 0; // 默认0,未支付，2：支付成功，3：支付失败

    private UnicomPayParams mUnicomPayParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing order id defaults to 0 and is still sent as the order number.
        long orderID = getIntent().getLongExtra(EXTRA_INTERNAL_ORDER_ID, 0);
        mUnicomPayParams = EvdavanPayManager.getInstance().getUnicomPayParams();
        // If the manager holds no Unicom parameters, the activity marks the order failed, shows a
        // toast and closes without starting the SDK.
        if (EvdavanPayManager.getInstance().getUnicomPayParams() != null) {
            // 通过Bundle对象将信息传送到“联通互通基地sdk客户端”
            Intent startIntent = new Intent(mContext, PaymentActivity.class);
            Bundle goodbundle = new Bundle();
            goodbundle.putCharSequence("softcode", mUnicomPayParams.getSoftCode()); // 软件代码
            goodbundle.putCharSequence("keys", mUnicomPayParams.getKeys()); // 软件getKeys
            goodbundle.putCharSequence("company", mUnicomPayParams.getCompany()); // 公司编号
            // Tells the SDK whether to lay out in landscape, as decided by isUiHorizontal.
            goodbundle.putBoolean("ui_horizontal", isUiHorizontal());
            goodbundle.putCharSequence("customer", "" + EvdavanPayManager.getInstance().getUserId()); // 用户名称
            goodbundle.putCharSequence("orderno", "" + orderID); // 游戏厂商订单号
            goodbundle.putCharSequence("softgood", EvdavanPayManager.getInstance().getDescription()); // 商品名称
            // Numbers are turned into strings by concatenation because every field in the bundle
            // is sent as a CharSequence.
            goodbundle.putCharSequence("money", "" + EvdavanPayManager.getInstance().getPrice()); // 商品金额
            goodbundle.putCharSequence("gamename", mUnicomPayParams.getGameName());// 软件名称
            goodbundle.putCharSequence("softserver", "" + EvdavanPayManager.getInstance().getServerId());
            goodbundle.putCharSequence("playername", playername);
            startIntent.putExtras(goodbundle);
            startActivityForResult(startIntent, SDK_DATA_REQ);
        } else {
            mOrderPayStatus = ResponseCode.ORDER_PAY_FAIL; // 支付参数获取失败
            ToastManager.makeToast(mContext, "联通支付参数传递错误！");
            finish();
        }
    }

    private boolean isUiHorizontal() {
        boolean isHorizontal;
        // Fixed landscape or portrait settings from the manager decide directly; any other value
        // falls back to the activity's current orientation.
        switch (EvdavanPayManager.getInstance().getScreenOrientation()) {
        case PayManager.SCREEN_ORIENTATION_LAND:
        case PayManager.SCREEN_ORIENTATION_SENSOR_LAND:
            isHorizontal = true;
            break;
        case PayManager.SCREEN_ORIENTATION_PORT:
        case PayManager.SCREEN_ORIENTATION_SENSOR_PORT:
            isHorizontal = false;
            break;

        default:
            isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            break;
        }
        return isHorizontal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, such as the user backing out of the SDK, counts as a failure
        // whatever the request code.
        if (resultCode == RESULT_CANCELED) { // 手动返回游戏时
            mOrderPayStatus = ResponseCode.ORDER_PAY_FAIL;
            finish();
        } else {
            if (requestCode == SDK_DATA_REQ) {// sdk返回
                // A missing "result" extra defaults to 1 and so counts as a failure; only 0 means
                // the purchase succeeded.
                int result = data.getIntExtra("result", 1);
                if (result == 0) { // 支付成功
                    ToastManager.makeToast(mContext, "购买成功");
                    mOrderPayStatus = ResponseCode.ORDER_PAY_SUCCESS;
                } else {
                    String errorStr = data.getStringExtra("errorstr");
                    goodPayStatus = 1;
                    ToastManager.makeToast(mContext, "" + errorStr); // 支付失败
                    mOrderPayStatus = ResponseCode.ORDER_PAY_FAIL;
                }

            }
            // Finishes for any result that is not cancelled, even an unknown request code that
            // leaves the status unchanged.
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends 0, ORDER_PAY_SUCCESS or ORDER_PAY_FAIL, depending on how far the flow got before
        // the activity closed.
        EvdavanPayManager.getInstance().callbackPayListener(mOrderPayStatus);
    }

    /**
     * Entry point for a payment: stores orderID under the key that onCreate reads back.
     */
    public static void showUnicomPayActivity(Context context, long orderID) {
        Intent intent = new Intent(context, UnicomPayActivity.class);
        intent.putExtra(EXTRA_INTERNAL_ORDER_ID, orderID);
        context.startActivity(intent);
    }
}
