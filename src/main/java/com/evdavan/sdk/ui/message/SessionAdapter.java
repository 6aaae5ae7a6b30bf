/*
 * Feeds session rows to a list view. The adapter keeps its own copy of the given sessions, which
 * setAdapterData replaces. getView inflates each row once, keeps a ViewHolder filled by annotation
 * mapping in the view's tag, then binds the other user's head image, name, last message time and
 * text. setLoadImageEnable lets the owner stop head image loads, for example while the list
 * scrolls.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionAdapter extends BaseAdapter {

    /**
     * initData clears this list and copies the caller's items into it, so later changes to the
     * caller's list show only after setAdapterData.
     */
    private List<Session> mSessionList = new ArrayList<Session>();
    private Context mContext;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Starts true, so head images load until the owner turns loading off.
     */
    private boolean mLoadImageEnable = true;

    public SessionAdapter(Context context, List<Session> sessionList) {
        mContext = context;
        initData(sessionList);
    }

    public void setAdapterData(List<Session> sessionList) {
        initData(sessionList);
        notifyDataSetChanged();
    }

    private void initData(List<Session> sessionList) {
        mSessionList.clear();
        mSessionList.addAll(sessionList);
    }

    @Override
    public int getCount() {
        return mSessionList.size();
    }

    @Override
    public Session getItem(int position) {
        return mSessionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(Constant.getResLayoutId(mContext, 
                    "lib_item_session_list"), null);
            ViewHolder vh = new ViewHolder();
            ViewMappingUtil.mapView(vh, convertView);
            convertView.setTag(vh);
        }

        Session session = mSessionList.get(position);
        ViewHolder vh = (ViewHolder) convertView.getTag();
        
        // The placeholder is set first because a recycled row may still show the previous
        // session's head image; when loading is off, the placeholder stays.
        vh.mHeadImageView.setImageResource(Constant.getResDrawableId(mContext, "lib_account_icon_bg"));
        if (mLoadImageEnable) {
            ImageLoader.getInstance(mContext).loadForumHeadImage(vh.mHeadImageView, session.getToUserHead());
        }

        vh.mMessageAuthorTextView.setText(session.getToUserName());
        TextPaint tp = vh.mMessageAuthorTextView.getPaint();
        // Bold is set in both branches because a recycled row keeps its paint's previous state.
        if (session.isHasNewMessage()) {
            tp.setFakeBoldText(true);
        } else {
            tp.setFakeBoldText(false);
        }
        Date date = new Date();
        date.setTime(session.getLastMessage().getDateline());
        vh.mAuthorTimeTextView.setText(mSimpleDateFormat.format(date));
        vh.mMessageContent.setText(session.getLastMessage().getMessage());

        return convertView;
    }    
    
    public void setLoadImageEnable(boolean enable) {
        mLoadImageEnable = enable;
    }

    /**
     * Holds one row's views; ViewMappingUtil fills each field from the id named in its annotation.
     */
    private static class ViewHolder {
        @ViewMapping(str_ID = "lib_message_head", type = "id")
        private ImageView mHeadImageView;

        @ViewMapping(str_ID = "lib_message_author", type = "id")
        private TextView mMessageAuthorTextView;

        @ViewMapping(str_ID = "lib_message_date", type = "id")
        private TextView mAuthorTimeTextView;

        @ViewMapping(str_ID = "lib_message_content", type = "id")
        private TextView mMessageContent;
    }
}
