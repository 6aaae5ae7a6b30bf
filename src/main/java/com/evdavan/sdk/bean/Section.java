/*
 * Describes one forum board: its id, its name, its thread and post totals and today's post count.
 * It implements Parcelable so a Section can travel in an Intent or Bundle: writeToParcel writes
 * the five fields, and CREATOR reads them back in the same order.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A forum section (board) with its counters.
 */
public class Section implements Parcelable {

    private int fid;
    private String forumName;
    private int totalThreads;
    private int totalPosts;
    private int todayPosts;

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public String getForumName() {
        return forumName;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public void setTotalThreads(int totalThreads) {
        this.totalThreads = totalThreads;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }

    public void setTodayPosts(int todayPosts) {
        this.todayPosts = todayPosts;
    }

    @Override
    public String toString() {
        return "Section{" + "fid=" + fid + ", forumName='" + forumName + '\'' + ", totalThreads=" + totalThreads
                + ", totalPosts=" + totalPosts + ", todayPosts=" + todayPosts + '}';
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            // Built through the implicit no-argument constructor and filled field by field; the
            // nested creator may set the private fields directly.
            Section section = new Section();
            section.fid = source.readInt();
            section.forumName = source.readString();
            section.totalThreads = source.readInt();
            section.totalPosts = source.readInt();
            // Each read must match the type and position of its write in writeToParcel, so a field
            // added on one side only shifts every later read.
            section.todayPosts = source.readInt();
            return section;
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fid);
        dest.writeString(forumName);
        dest.writeInt(totalThreads);
        dest.writeInt(totalPosts);
        dest.writeInt(todayPosts);
    }
}
