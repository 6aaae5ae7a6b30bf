/*
 * A list row for a message sent by the current account. Each constructor inflates the row layout
 * into this view and binds the @ViewMapping fields, so updateData can fill them at once.
 * updateData writes the text and formatted time, then shows one of three looks by state. State 1
 * shows the resend image and note, state 2 shows the refresh image, and any other state hides all
 * three.
 */
package com.evdavan.sdk.ui.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我发送出去的消息
 */
public class MessageMeToOtherLayout extends RelativeLayout implements IUpdateData {

    @ViewMapping(str_ID = "lib_message_content", type = "id")
    private TextView    mMessageContent;

    @ViewMapping(str_ID = "lib_message_time", type = "id")
    private TextView    mMessageTime;

    @ViewMapping(str_ID = "lib_message_refresh", type = "id")
    private ImageView   mRefresh;

    @ViewMapping(str_ID = "lib_message_resend_image_view", type = "id")
    private ImageView   mResendImage;

    @ViewMapping(str_ID = "lib_message_resend_note", type = "id")
    private TextView    mResendNote;

    /**
     * Year-month-day and 24-hour minutes, in the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private Context     mContext;

    public MessageMeToOtherLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MessageMeToOtherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MessageMeToOtherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        // Inflating with this as the parent attaches the layout as a child; mapping must follow,
        // or updateData would meet null fields.
        ViewMappingUtil.mapView(
                this,
                LayoutInflater.from(mContext).inflate(
                        Constant.getResLayoutId(mContext, "lib_item_message_me_to_other"), this));
    }

    @Override
    public void updateData(Message message) {
        mMessageContent.setText(message.getMessage());
        // Dateline is taken as milliseconds since the epoch, which is what the detail fragment
        // stores.
        mMessageTime.setText(mDateFormat.format(new Date(message.getDateline())));

        switch (message.getState()) {
            case -1:
                setViewDefaultState();
                break;
            case 0:
                setViewDefaultState();
                break;
            // State 1 is a failed send: the resend image and note mark the row that a tap will
            // retry.
            case 1:
                mRefresh.setVisibility(View.GONE);
                mResendImage.setVisibility(View.VISIBLE);
                mResendNote.setVisibility(View.VISIBLE);
                break;
            // State 2 is a send in progress.
            case 2:
                mRefresh.setVisibility(View.VISIBLE);
                mResendImage.setVisibility(View.GONE);
                mResendNote.setVisibility(View.GONE);
                break;
            default:
                setViewDefaultState();
                break;
        }
    }

    /**
     * Hides all three indicators for new, sent and unknown states.
     */
    private void setViewDefaultState() {
        mRefresh.setVisibility(View.GONE);
        mResendImage.setVisibility(View.GONE);
        mResendNote.setVisibility(View.GONE);
    }
}
