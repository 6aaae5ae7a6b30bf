/*
 * Shows one conversation with another user and sends replies to it. The list on screen,
 * mTotalMessageList, is rebuilt from three sources in this order: fetched history, messages sent
 * successfully while this screen was open, and failed sends kept per session in preferences.
 * GetMessageListTask loads history, either afresh or one older page at a time. ReplyMessageTask
 * sends one message, moving its state from 2 (sending) to 0 (sent) or 1 (failed). The history, the
 * sent list and the has-more flag go to the platform's temp store keyed by session id, letting
 * onResume skip a fetch.
 */
package com.evdavan.sdk.ui.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.MessageList;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.ChatListView;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息的详细显示
 */
public class MessageDetailFragment extends BaseFragment implements ResizeLayout.OnResizeListener {

    @ViewMapping(str_ID = "lib_message_send", type = "id")
    private Button                  mSendMessageButton;

    @ViewMapping(str_ID = "lib_reply_edit", type = "id")
    private EditText                mReplyEditText;

    @ViewMapping(str_ID = "lib_message_listview", type = "id")
    private ChatListView            mListView;

    @ViewMapping(str_ID = "lib_no_content_image", type = "id")
    private ImageView               mNoContentImageView;

    /**
     * Read from the "session" argument and used unchecked by onResume, the title and the temp-data
     * key.
     */
    private Session                 mSession;

    /**
     * History from the server; each older page is inserted at index 0, so index 0 holds the oldest
     * message loaded.
     */
    private List<Message>           mMessageList            = new ArrayList<Message>();

    /**
     * Replies sent successfully here, kept so they survive list rebuilds; cleared when a fetch
     * from message id 0 succeeds.
     */
    private List<Message>           mSendSuccessMessageList = new ArrayList<Message>();

    /**
     * The rows on screen, rebuilt by updateListView and edited in place by updateSendMessage; the
     * adapter gets a copy each time.
     */
    private List<Message>           mTotalMessageList       = new ArrayList<Message>();

    private MessageAdapter          mMessageAdapter;

    private static final String     DATA_MESSAGE_LIST              = "messageList";

    private static final String     DATA_SEND_SUCCESS_MESSAGE_LIST = "sendSuccessMessageList";

    private static final String     DATA_IS_HAS_MORE               = "isHasMore";

    /**
     * Stays true until a fetch finds the history as long as the server's total count.
     */
    private boolean                 mHasMore                = true;

    /**
     * Acts on onResize's messages to fit the list to the space left by the keyboard. The what 0
     * message sets the list height to screen height minus arg1 and scrolls to the last row. The
     * what 1 message is always sent with arg1 0, which restores full screen height.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            ViewGroup.LayoutParams params = mListView.getLayoutParams();

            switch (msg.what) {
                case 0:
                    // Example: a 1920-pixel-high screen with arg1 700 gives the list 1220 pixels.
                    params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    mListView.setLayoutParams(params);
                    mListView.setSelection(mTotalMessageList.size());

                    break;
                case 1:
                    params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    mListView.setLayoutParams(params);
                    break;
                default:
                    break;
            }

        };

    };

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always shows the title whatever isShowTitle says, and labels it with the other user's
        // name.
        super.onInitTitle(true);
        
        mTitleLeftTextView.setText(mSession.getToUserName());
    }

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            mSession = getArguments().getParcelable("session");
        }

        setIsSameLayoutBetweenLandAndPort(false);

        // The adapter starts empty, since mTotalMessageList is only filled later by
        // updateListView.
        mMessageAdapter = new MessageAdapter(mContext, mTotalMessageList);
    }

    @Override
    protected View onInitView(View rootView) {
        // Resize callbacks from the root view drive mHandler, which is how the list follows the
        // keyboard.
        mFragmentRootView.setOnResizeListener(this);
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_message_list"), null);
        // Binds the @ViewMapping fields; initViews needs them, so it must come after.
        ViewMappingUtil.mapView(this, view);

        initViews();

        return view;
    }

    @Override
    public void onBackPressed() {

        String replyContent = mReplyEditText.getText().toString().trim();

        // Non-empty text is saved. Clearing the box removes an earlier draft.
        if (!TextUtils.isEmpty(replyContent) && (mSession != null)) {
            PreferencesManager
                    .getInstance()
                    .getMessageManager()
                    .setSessionDraft(mContext, mSession.getSessionId(), replyContent);
        } else if (mSession != null) {
            PreferencesManager.getInstance().getMessageManager().clearSessionDraft(mContext, mSession.getSessionId());
        }

        // Back leaves only after the draft for this session has been saved or cleared.
        goBack();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restoring replaces mMessageList, mSendSuccessMessageList and mHasMore with the saved
        // copies, if any.
        boolean isRestored = onRestoreTempData();

        // Fetches afresh when the session reports new messages or nothing was saved; otherwise
        // redraws from the saved lists, scrolled to the end.
        if (mSession.isHasNewMessage() || !isRestored) {
            requestMessageList(true);
        } else {
            updateListView(true);
        }
    }

    private void initViews() {
        // Puts back a draft saved by onBackPressed for this session.
        if (mSession != null) {
            String sessionDraft = PreferencesManager.getInstance().getMessageManager()
                    .getSessionDraft(mContext, mSession.getSessionId());
            if (!TextUtils.isEmpty(sessionDraft)) {
                mReplyEditText.setText(sessionDraft);
            }
        }

        // Pull-to-refresh is off; only the more callback, which loads an older page, starts a
        // fetch here.
        mListView.setRefreshEnable(false);

        mListView.setAdapter(mMessageAdapter);

        mListView.setHasMore(mHasMore);
        mListView.setSelection(mTotalMessageList.size());

        // 设置刷新监听器
        mListView.setOnRefreshListener(new ChatListView.RefreshListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void more() {
                requestMessageList(false);
            }
        });

        // 设置单击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Message message = (Message) parent.getItemAtPosition(position);
                // State 1 marks a failed send, set by ReplyMessageTask; tapping such a row resends
                // it, but only when the network is up, otherwise nothing happens.
                if ((message != null) && (message.getState() == 1)) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        // Dropped from the stored failures first; a new failure saves it again.
                        PreferencesManager.getInstance().getMessageManager()
                                .deleteFailMessage(mContext, mSession.getSessionId(), message);
                        // The resend gets the current time, so the row shows when it was retried.
                        message.setDateline(System.currentTimeMillis());
                        new ReplyMessageTask(message).execute();
                    }
                }
            }
        });

        // 设置长按事件，用于删除
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Message message = (Message) parent.getItemAtPosition(position);
                // Only failed rows can be deleted, after the user confirms; the message leaves
                // both the screen and the stored failures.
                if ((message != null) && (message.getState() == 1)) {
                    showAlertDialog(getResString("MessageDetailFragment_1"), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 删掉当前的
                            mTotalMessageList.remove(message);
                            mMessageAdapter.setAdapterData(mTotalMessageList);

                            // 删除缓存
                            PreferencesManager.getInstance().getMessageManager()
                                    .deleteFailMessage(mContext, mSession.getSessionId(), message);
                        }
                    });
                    // Consumed, so the item click (a resend) does not follow the long press.
                    return true;
                }
                // Other rows leave the long press unconsumed.
                return false;
            }
        });

        mSendMessageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sendContent = mReplyEditText.getText().toString().trim();

                // Trimmed text is checked: empty or longer than 1000 characters gets a toast, and
                // the text stays in the box.
                if (TextUtils.isEmpty(sendContent)) {
                    ToastManager.makeToast(mContext, getResString("MessageDetailFragment_2"));
                } else if (sendContent.length() > 1000) {
                    ToastManager.makeToast(mContext, getResString("MessageDetailFragment_length_limit"));
                } else {
                    // With no network or no current account, nothing is sent and the box keeps its
                    // text.
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        Account account = mCorePlatform.getCurrentAccount(mContext);
                        if (account != null) {
                            // The box is emptied only once a send is certain to start.
                            mReplyEditText.setText("");
                            Message message = new Message();
                            message.setSessionId(mSession.getSessionId());
                            message.setFromUserId(account.getUserId());
                            message.setMessage(sendContent);
                            message.setToUserId(mSession.getToUserId());
                            // State -1 is short-lived, because ReplyMessageTask's constructor sets
                            // 2 at once.
                            message.setState(-1);
                            message.setDateline(System.currentTimeMillis());

                            new ReplyMessageTask(message).execute();
                        }
                    }
                }
            }
        });
    }

    private void updateListView(boolean isNeedHintListViewToLastLine) {
        updateListView(isNeedHintListViewToLastLine, 0);
    }

    /**
     * Rebuilds the screen list as history, then successful sends, then stored failures, so after a
     * rebuild failures sit at the bottom. When scrolling to the end is not asked for,
     * additionalMessagePosition is how many older messages were just prepended. For example, with
     * 20 prepended, selecting row 20 keeps the row that was on top before in view, while 0 leaves
     * the scroll alone.
     */
    private void updateListView(boolean isNeedHintListViewToLastLine, int additionalMessagePosition) {
        mTotalMessageList.clear();

        mTotalMessageList.addAll(mMessageList);
        mTotalMessageList.addAll(mSendSuccessMessageList);
        // 缓存剩下的
        List<Message> failMessageList = PreferencesManager.getInstance().getMessageManager()
                .getFailMessageList(mContext, mSession);
        // A null from the store means no failures for this session.
        if (failMessageList != null) {
            mTotalMessageList.addAll(failMessageList);
        }

        mMessageAdapter.setAdapterData(mTotalMessageList);

        mListView.setHasMore(mHasMore);
        if (isNeedHintListViewToLastLine) {
            mListView.onRefreshComplete();
            mListView.setSelection(mTotalMessageList.size());
        } else {
            mListView.onGetMoreComplete();
            if (additionalMessagePosition != 0) {
                mListView.setSelection(additionalMessagePosition);
            }
        }

        // The empty-state image shows only when no row is left.
        if ((mTotalMessageList == null) || (mTotalMessageList.isEmpty())) {
            mNoContentImageView.setVisibility(View.VISIBLE);
        } else {
            mNoContentImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves a message to the end, adding it if missing, so a resent failure jumps to the bottom;
     * contains and remove rely on Message's equals. It edits only the screen list, which the next
     * updateListView rebuilds.
     */
    private void updateSendMessage(Message message) {
        if (mTotalMessageList.contains(message)) {
            mTotalMessageList.remove(message);
        }
        mTotalMessageList.add(message);

        mMessageAdapter.setAdapterData(mTotalMessageList);

        mListView.setSelection(mTotalMessageList.size());
    }

    @Override
    public void onSaveTempData() {
        // Both lists are ArrayLists, either created here or returned by getParcelableArrayList, so
        // the casts hold.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(DATA_MESSAGE_LIST, (ArrayList<? extends Parcelable>) mMessageList);
        bundle.putParcelableArrayList(DATA_SEND_SUCCESS_MESSAGE_LIST,
                (ArrayList<? extends Parcelable>) mSendSuccessMessageList);
        bundle.putBoolean(DATA_IS_HAS_MORE, mHasMore);

        // The key joins the fragment tag and session id, so each conversation has its own saved
        // state.
        mCorePlatform.saveTempData(MessageActivity.TAG_MESSAGE_DETAIL_FRAGMENT + "_" + mSession.getSessionId(), bundle);
    }

    @Override
    public boolean onRestoreTempData() {
        boolean isRestoreSucccess = false;
        Bundle bundle = mCorePlatform.restoreTempData(MessageActivity.TAG_MESSAGE_DETAIL_FRAGMENT + "_"
                + mSession.getSessionId());
        // Without a saved bundle the fields keep their current values and false is returned.
        if (bundle != null) {
            mMessageList = bundle.getParcelableArrayList(DATA_MESSAGE_LIST);
            mSendSuccessMessageList = bundle.getParcelableArrayList(DATA_SEND_SUCCESS_MESSAGE_LIST);
            mHasMore = bundle.getBoolean(DATA_IS_HAS_MORE);
            isRestoreSucccess = true;
        }
        return isRestoreSucccess;
    }

    /**
     * Example: the keyboard opens and the height drops from 1800 to 1100 at the same width, which
     * sends what 0 with arg1 700. Closing it makes the height grow, which sends what 1. A width
     * change at the same height is handled the same way, using the width difference.
     */
    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        android.os.Message msg = null;
        if ((w == oldw) && (h < oldh)) {
            msg = new android.os.Message();
            msg.what = 0;
            msg.arg1 = (oldh - h);
            mHandler.sendMessage(msg);
        }
        if ((w == oldw) && (h >= oldh)) {
            msg = new android.os.Message();
            msg.what = 1;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
        if ((h == oldh) && (w < oldw)) {
            msg = new android.os.Message();
            msg.what = 0;
            msg.arg1 = (oldw - w);
            mHandler.sendMessage(msg);
        }
        if ((h == oldh) && (w >= oldw)) {
            msg = new android.os.Message();
            msg.what = 1;
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 获取消息的列表
     */
    private void requestMessageList(boolean isRefresh) {
        // Offline, the list is redrawn from what is held plus stored failures, with no fetch.
        if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
            new GetMessageListTask(isRefresh).execute();
        } else {
            updateListView(isRefresh);
            addTargetUserToCache(isRefresh);
        }
    }
    
    /**
     * Only a full refresh adds the other user's name to the platform's nickname store.
     */
    private void addTargetUserToCache(boolean isRefresh) {
        // 把目标用户放进缓存
        if (isRefresh) {
            mCorePlatform.addNickname(mSession.getToUserName());
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 发消息
     */
    private class ReplyMessageTask extends BaseForumResultAsyncTask {

        private Message mMessage;

        /**
         * Runs on the calling thread: the message is marked 2 and shown at the bottom before the
         * request starts.
         */
        public ReplyMessageTask(Message message) {
            super(mContext, "", false);
            mMessage = message;
            mMessage.setState(2);
            updateSendMessage(mMessage);
        }

        @Override
        protected ForumResult doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            // Sends only the recipient id and the text.
            return downloader.publishMessage(mMessage.getToUserId(), mMessage.getMessage());
        }

        @Override
        protected void onSuccess(ForumResult result) {
            ToastManager.makeToast(mContext, getResString("MessageDetailFragment_4"));
            mNoContentImageView.setVisibility(View.INVISIBLE);
            // State 0 hides the row's status icons.
            setMessageState(0);
            // 存储成功的消息
            mSendSuccessMessageList.add(mMessage);

            // The sent message becomes the session's last message, and the platform's session list
            // is updated with it.
            mSession.setLastMessage(mMessage);
            mCorePlatform.updateSessionList(mSession);
        }

        @Override
        protected void onFail(ForumResult result) {
            mNoContentImageView.setVisibility(View.INVISIBLE);
            // Failure and error both end in state 1, which keeps the message in preferences until
            // it is resent or deleted.
            setMessageState(1);
        }

        @Override
        protected void onError() {
            mNoContentImageView.setVisibility(View.INVISIBLE);
            setMessageState(1);
        }

        private void setMessageState(int state) {
            // The draft is cleared on every outcome, success or failure.
            PreferencesManager.getInstance().getMessageManager().clearSessionDraft(mContext, mSession.getSessionId());
            mMessage.setState(state);
            updateSendMessage(mMessage);
            // Only failures are saved, which is what lets updateListView show them again after a
            // rebuild.
            if (mMessage.getState() == 1) {
                PreferencesManager.getInstance().getMessageManager()
                        .saveFailMessage(mContext, mSession.getSessionId(), mMessage);
            }

            hiddenInputKeyboard();
        }
    }

    /**
     * 获取消息的列表
     */
    private class GetMessageListTask extends BaseForumResultAsyncTask {

        private boolean mIsRefresh = false;

        /**
         * How many messages the last page added, passed on as the scroll target.
         */
        private int mPosition;
        
        /**
         * 0 asks for the newest page; otherwise the oldest held id asks for the page before it.
         */
        private int lastMessageId;

        public GetMessageListTask(boolean isRefresh) {
            super(mContext, getResString("MessageDetailFragment_3"));
            mIsRefresh = isRefresh;
        }

        @Override
        protected ForumResult doInBackground(Object... objects) {
            Downloader downloader = new Downloader(mContext);
            if (mIsRefresh) {
                lastMessageId = 0;
            } else {
                // Loading more with empty history keeps lastMessageId 0, so it requests the newest
                // page.
                if (!mMessageList.isEmpty()) {
                    lastMessageId = mMessageList.get(0).getMessageId();
                }
            }
            final ForumResult result = downloader.getMessageList(lastMessageId, mSession.getToUserId());
            if (result.getCode() == HttpResponseCode.SUCCEED) {
                if (mIsRefresh) {
                    // Old history is cleared only after the fetch succeeded, so a failed refresh
                    // keeps what was shown.
                    mMessageList.clear();
                }
                MessageList messageListBean = JsonHelper.getMessageList(mContext, result.getContent());
                List<Message> messageList = messageListBean.getMessageList();
                if (messageList != null) {
                    mPosition = messageList.size();
                    // The page goes in front of the held history in the order received.
                    mMessageList.addAll(0, messageList);
                }
                // Example: 40 held after adding and a total count of 60 leave mHasMore true; at 60
                // it turns false.
                mHasMore = mMessageList.size() < messageListBean.getTotalCount();
            }
            return result;
        }

        @Override
        protected void onSuccess(ForumResult result) {
            // 清空掉发送过的信息列表
            if (lastMessageId == 0) {
                mSendSuccessMessageList.clear();
            }

            // Passes the page size so a load-more keeps the earlier top row in view, then saves
            // the new state.
            updateListView(mIsRefresh, mPosition);
            onSaveTempData();
        }

        @Override
        protected void onFail(ForumResult result) {
            settleResult();
        }
        
        /**
         * Stop, fail and error all redraw the held data unchanged and, on a refresh, still record
         * the nickname.
         */
        private void settleResult() {
            // 更新消息列表
            updateListView(mIsRefresh);
            addTargetUserToCache(mIsRefresh);
        }

        @Override
        protected void onStop() {
            settleResult();
        }

        @Override
        protected void onError() {
            settleResult();
        }

    }

}
