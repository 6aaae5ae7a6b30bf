/*
 * Shows a semi-transparent tips overlay with an underlined link to complete the account. A Timer
 * closes the overlay after five seconds unless the link is tapped first. A tap opens the account
 * tab of HomeTabActivity and closes the overlay at once.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TemporaryAccountTipsFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_complete_account", type = "id")
    private TextView mCompleteTextView;

    private View mLayout;

    private Handler mHandler = new Handler();
    private Timer mTimer = new Timer();
    /**
     * Timer runs tasks on its own background thread, so goBack is posted through mHandler to the
     * thread whose looper the Handler was created on.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            });
        }
    };

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        mLayout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_temporary_account_tips", "layout"), null);
        ViewMappingUtil.mapView(this, mLayout);
        initViewDataAndAction(rootView);
        return mLayout;
    }

    private void initViewDataAndAction(View rootView) {
        rootView.setBackgroundColor(Color.parseColor("#AA000000"));
        mCompleteTextView.setText(Html.fromHtml("<u>" + getResString("TemporaryAccountTipsFragment_1") + "</u>"));
        mCompleteTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling the timer first stops the pending task from calling goBack a second
                // time.
                mTimer.cancel();
                Intent intent = HomeTabActivity.getStartActivityIntent(mContext, HomeTabActivity.TAG_ACCOUNT_FRAGMENT);
                startActivity(intent);
                goBack();
            }
        });
        mTimer.schedule(mTimerTask, 5 * 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps the timer from firing goBack after the view is gone.
        mTimer.cancel();
    }

}
