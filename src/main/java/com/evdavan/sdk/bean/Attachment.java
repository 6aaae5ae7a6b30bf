/*
 * Describes one attachment of a forum post: its id, file name, full and thumbnail URLs, and the
 * raw image state the forum sends.
 */
package com.evdavan.sdk.bean;

/**
 * An attachment of a forum post.
 */
public class Attachment {

    /**
     * The attachment id (aid).
     */
    private int id;
    /**
     * The attachment's file name.
     */
    private String name;
    /**
     * Address of the full file; thumbUrl holds the smaller picture.
     */
    private String url;
    private String thumbUrl;
    /**
     * The forum's "isimage": 1 or -1 for a picture.
     */
    private int imageStateValue;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * The raw value as received; callers compare it with 1 or -1 to decide whether to treat the
     * attachment as a picture.
     */
    public int getImageStateValue() {
        return imageStateValue;
    }

    public void setImageStateValue(int imageStateValue) {
        this.imageStateValue = imageStateValue;
    }

    @Override
    public String toString() {
        // Does not print thumbUrl.
        return "Attachment{" + "id=" + id + ", name='" + name + '\'' + ", url='" + url + '\'' + ", imageStateValue="
                + imageStateValue + '}';
    }
}
