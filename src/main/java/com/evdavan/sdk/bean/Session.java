/*
 * Parcelable bean for a private-message session. It holds sender and recipient ids and avatars,
 * the recipient name, type, subject, a new-message flag, counts, two timestamps and the last
 * Message. The getters and setters are plain. writeToParcel and CREATOR.createFromParcel carry
 * every field in one fixed order.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会话bean
 * 
 */
public class Session implements Parcelable{

    /**
     * 会话 id
     */
    private int sessionId;
    /**
     * 发私信者id
     */
    private int fromAuthorId;
    /**
     * 发私信者头像
     */
    private String fromAuthorHead;
    /**
     * 收私信者id
     */
    private int toUserId;
    /**
     * 收私信者昵称
     */
    private String toUserName;
    /**
     * 收私信者头像
     */
    private String toUserHead;
    /**
     * 会话类型
     */
    private int sessionType;
    /**
     * 会话标题
     */
    private String sessionSubject;
    /**
     * 是否有新消息
     */
    private boolean isHasNewMessage;
    /**
     * 消息总数
     */
    private int messageCount;
    /**
     * 最后一条更新时间
     */
    private long lastUpdateTime;
    /**
     * 创建时间
     */
    private long sessionTime;
    /**
     * 聊天的人数
     */
    private int memberCount;
    /**
     * 最后一条消息
     */
    private Message lastMessage;
    
    
    public int getSessionId() {
        return sessionId;
    }
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
    public int getFromAuthorId() {
        return fromAuthorId;
    }
    public void setFromAuthorId(int fromAuthorId) {
        this.fromAuthorId = fromAuthorId;
    }

    public int getToUserId() {
        return toUserId;
    }
    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }
    public int getSessionType() {
        return sessionType;
    }
    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }
    public String getSessionSubject() {
        return sessionSubject;
    }
    public void setSessionSubject(String sessionSubject) {
        this.sessionSubject = sessionSubject;
    }
    public boolean isHasNewMessage() {
        return isHasNewMessage;
    }
    public void setHasNewMessage(boolean isHasNewMessage) {
        this.isHasNewMessage = isHasNewMessage;
    }
    public int getMessageCount() {
        return messageCount;
    }
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    public long getSessionTime() {
        return sessionTime;
    }
    public void setSessionTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }
    public int getMemberCount() {
        return memberCount;
    }
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
    public Message getLastMessage() {
        return lastMessage;
    }
    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
    public String getToUserName() {
        return toUserName;
    }
    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }
    public String getToUserHead() {
        return toUserHead;
    }
    public void setToUserHead(String toUserHead) {
        this.toUserHead = toUserHead;
    }
    public String getFromAuthorHead() {
        return fromAuthorHead;
    }
    public void setFromAuthorHead(String fromAuthorHead) {
        this.fromAuthorHead = fromAuthorHead;
    }
    
    
    
    @Override
    public String toString() {
        // lastMessage is printed through its own toString, and a null one appears as the text
        // null.
        return "Session{" + "sessionId=" + sessionId + ", fromAuthorId=" + fromAuthorId
        		+ ", fromAuthorHead='" + fromAuthorHead + '\'' + ", toUserId=" + toUserId
                + ", toUserName='" + toUserName + '\'' + ", toUserHead='" + toUserHead + '\''
                + ", sessionType=" + sessionType + ", sessionSubject='" + sessionSubject
                + '\'' + ", isHasNewMessage=" + isHasNewMessage + ", messageCount="
                + messageCount + ", lastUpdateTime=" + lastUpdateTime + ", sessionTime="
                + sessionTime + ", memberCount=" + memberCount + ", lastMessage="
                + lastMessage + '}';
    }

    /**
     * Rebuilds a Session by reading the parcel in exactly the order writeToParcel wrote it: int,
     * int, string, int, string, string, int, string, byte, int, long, long, int, parcelable.
     * Adding, removing or reordering a field in only one of the two methods makes every later read
     * pick up the wrong data.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            Session session = new Session();
            session.sessionId = source.readInt();
            session.fromAuthorId = source.readInt();
            session.fromAuthorHead = source.readString();
            session.toUserId = source.readInt();
            session.toUserName = source.readString();
            session.toUserHead = source.readString();
            session.sessionType = source.readInt();
            session.sessionSubject = source.readString();
            // The boolean travels as one byte, and any non-zero value reads back as true, matching
            // the 1 or 0 written by writeToParcel.
            session.isHasNewMessage = source.readByte() != 0;
            session.messageCount = source.readInt();
            session.lastUpdateTime = source.readLong();
            session.sessionTime = source.readLong();
            session.memberCount = source.readInt();
            // Message's class loader is passed so the nested Parcelable can be found. A null
            // lastMessage written by writeParcelable reads back as null.
            session.lastMessage = source.readParcelable(Message.class.getClassLoader());
            return session;
        }

        @Override
        public Session[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null.
            return new Session[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format and must match createFromParcel read for read. Strings may
        // be null, and Parcel writes and restores them as null.
        dest.writeInt(sessionId);
        dest.writeInt(fromAuthorId);
        dest.writeString(fromAuthorHead);
        dest.writeInt(toUserId);
        dest.writeString(toUserName);
        dest.writeString(toUserHead);
        dest.writeInt(sessionType);
        dest.writeString(sessionSubject);
        // true is written as 1 and false as 0.
        dest.writeByte((byte) (isHasNewMessage ? 1 : 0));
        dest.writeInt(messageCount);
        dest.writeLong(lastUpdateTime);
        dest.writeLong(sessionTime);
        dest.writeInt(memberCount);
        // lastMessage is written through its own writeToParcel with flags 0, which compiles only
        // because Message is a Parcelable.
        dest.writeParcelable(lastMessage, 0);
    }
}
