/*
 * Holds one entry of the user's forum favourites: the favourite's own id, the theme it points to,
 * the theme's title and the time it was saved. It is a plain bean, filled and read through its
 * accessors.
 */
package com.evdavan.sdk.bean;

/**
 * A theme in the user's forum collection (favourites).
 */
public class PersonalCollection {

    /**
     * Id of the favourite entry, used to cancel it.
     */
    private int favId;
    /**
     * Id of the theme.
     */
    private int tid;
    private String title;
    /**
     * When it was collected, milliseconds since the epoch.
     */
    private long time;

    public int getFavId() {
        return favId;
    }

    public void setFavId(int favId) {
        this.favId = favId;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Wraps the title in single quotes, so a null title prints as 'null' and an empty one as
        // ''.
        return "PersonalCollection{" + "favId=" + favId + ", tid=" + tid + ", title='" + title + '\'' + ", time="
                + time + '}';
    }
}
