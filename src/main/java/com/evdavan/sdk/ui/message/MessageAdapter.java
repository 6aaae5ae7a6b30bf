/*
 * Feeds a list of Message rows, keeping its own copy of the list so a caller's later edits only
 * show after setAdapterData. Each row is drawn by one of two row views, picked by whether the
 * sender is the current account, and filled through IUpdateData.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private List<Message> mMessageList = new ArrayList<Message>();

    private Context                     mContext;

    public MessageAdapter(Context context, List<Message> messageList) {
        mContext = context;
        initData(messageList);
    }
    
    public void setAdapterData(List<Message> messageList) {
        initData(messageList);
        notifyDataSetChanged();
    }

    /**
     * Copies rather than keeps the caller's list; a null list is rejected by addAll.
     */
    private void initData(List<Message> messageList) {
        mMessageList.clear();
        mMessageList.addAll(messageList);
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        Message message = getItem(position);

        // A recycled view is reused only when it is already the right class, so a row built for
        // one direction never shows a message from the other; both classes are then filled through
        // IUpdateData.
        if (message.getFromUserId() == EvdavanPlatform.getInstance().getCurrentAccount(mContext).getUserId()) {
            if (!(convertView instanceof MessageMeToOtherLayout)) {
                convertView = new MessageMeToOtherLayout(mContext);
            }
        } else {
            if (!(convertView instanceof MessageOtherToMeLayout)) {
                convertView = new MessageOtherToMeLayout(mContext);
            }
        }

        ((IUpdateData) convertView).updateData(message);

        return convertView;
    }

}
