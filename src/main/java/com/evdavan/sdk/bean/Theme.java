/*
 * Describes one thread as listed in a theme list: id, title, reply count, author name and publish
 * time. It implements Parcelable so a Theme can be passed between components: writeToParcel writes
 * the five fields, and CREATOR rebuilds a Theme from them in the same order through the
 * no-argument constructor.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A forum theme (thread) as shown in a theme list.
 */
public class Theme implements Parcelable {

    /**
     * The thread id (tid).
     */
    private int id;
    private String title;
    /**
     * Number of replies, as the server sends it.
     */
    private String commentNum;
    private String publishName;
    /**
     * Milliseconds since the epoch.
     */
    private long publishTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    public String getPublishName() {
        return publishName;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    @Override
    public String toString() {
        return "Theme{" + "id=" + id + ", title='" + title + '\'' + ", commentNum='" + commentNum + '\''
                + ", publishName='" + publishName + '\'' + ", publishTime=" + publishTime + '}';
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            // The fields are private, so the nested creator sets them directly on a fresh
            // instance.
            Theme theme = new Theme();
            theme.id = source.readInt();
            theme.title = source.readString();
            theme.commentNum = source.readString();
            theme.publishName = source.readString();
            // Each read must match the type and position of its write, long for publishTime, so
            // adding a field means adding it to both methods at the same place.
            theme.publishTime = source.readLong();
            return theme;
        }

        @Override
        public Theme[] newArray(int size) {
            // Lets the framework build a typed Theme array when a list of themes is unparcelled.
            return new Theme[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(commentNum);
        dest.writeString(publishName);
        dest.writeLong(publishTime);
    }
}
