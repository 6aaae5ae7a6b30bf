/*
 * Shows one received chat message as a RelativeLayout: every constructor stores the context and
 * calls init, which inflates the item layout into this view and fills the annotated text fields,
 * so updateData can then put the message body and its formatted time into them.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageOtherToMeLayout extends RelativeLayout implements IUpdateData {

	@ViewMapping(str_ID = "lib_message_time", type = "id")
	private TextView mMessageTime;

	@ViewMapping(str_ID = "lib_message_content", type = "id")
	TextView mMessageContent;

	private Context mContext;
    /**
     * Formats the message dateline as year-month-day hour:minute text, dropping seconds.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public MessageOtherToMeLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public MessageOtherToMeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public MessageOtherToMeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
        // Passing this as the root attaches the inflated item to this layout, and the annotated
        // views are then looked up in what inflate returns.
        ViewMappingUtil.mapView(this, LayoutInflater.from(mContext).inflate(Constant.getResLayoutId(mContext, 
                "lib_item_message_other_to_me"), this));
	}

    @Override
    public void updateData(Message msg) {
        mMessageContent.setText(msg.getMessage());
        // new Date reads the dateline as milliseconds since the epoch.
        mMessageTime.setText(mDateFormat.format(new Date(msg.getDateline())));
    }
}
