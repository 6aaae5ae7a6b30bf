/*
 * Holds one private message and can be passed between Android components as a Parcelable.
 * writeToParcel writes the eleven fields in a fixed order, and CREATOR reads them back in that
 * same order. Adding, removing or reordering a field therefore needs the same change in both
 * places. Reading back always builds a new object with equal fields.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A private message of a session.
 */
public class Message implements Parcelable {

    private int messageId;
    private int fromUserId;
    private String fromUser;
    private int toUserId;
    /**
     * The session the message belongs to.
     */
    private int sessionId;
    /**
     * Milliseconds since the epoch.
     */
    private long dateline;
    private String message;
    private String subject;
    private int type;
    private int members;
    /**
     * Send state: 0 sent, 1 failed, 2 sending (-1 before a send starts).
     */
    private int state;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(int fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMembers(int members) {
        this.members = members;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Prints every field.
        return "Message{" + "messageId=" + messageId + ", fromUserId=" + fromUserId + ", fromUser='" + fromUser
                + '\'' + ", toUserId=" + toUserId + ", sessionId=" + sessionId + ", dateline=" + dateline
                + ", message='" + message + '\'' + ", subject='" + subject + '\'' + ", type=" + type
                + ", members=" + members + ", state=" + state + '}';
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        // Each read must match the write at the same position. For example, moving fromUser after
        // toUserId in only one place would read a string where an int was written.
        @Override
        public Message createFromParcel(Parcel source) {
            // Uses the default constructor, so every field starts at its Java default before it is
            // read.
            Message message = new Message();
            message.messageId = source.readInt();
            message.fromUserId = source.readInt();
            message.fromUser = source.readString();
            message.toUserId = source.readInt();
            message.sessionId = source.readInt();
            // readLong pairs with writeLong for the 64-bit dateline.
            message.dateline = source.readLong();
            message.message = source.readString();
            message.subject = source.readString();
            message.type = source.readInt();
            message.members = source.readInt();
            message.state = source.readInt();
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with createFromParcel.
        dest.writeInt(messageId);
        dest.writeInt(fromUserId);
        dest.writeString(fromUser);
        dest.writeInt(toUserId);
        dest.writeInt(sessionId);
        dest.writeLong(dateline);
        dest.writeString(message);
        dest.writeString(subject);
        dest.writeInt(type);
        dest.writeInt(members);
        // state is written too, so a message keeps its send state across the parcel.
        dest.writeInt(state);
    }
}
