/*
 * Holds one forum post of a theme, either the opening post or a reply, with its ids, author, time,
 * floor number, HTML body and reply flag.
 */
package com.evdavan.sdk.bean;

/**
 * A post of a theme: the opening post or a reply.
 */
public class Comment {

    /**
     * The post id; tid is the theme the post belongs to.
     */
    private int pid;
    private int tid;
    private String author;
    /**
     * The author's user id, paired with the name held in author.
     */
    private int authorid;
    private String avatar;
    /**
     * Milliseconds since the epoch.
     */
    private long dbdateline;
    /**
     * Floor number, as the server sends it.
     */
    private String number;
    /**
     * HTML body.
     */
    private String message;
    /**
     * Set by the caller to tell replies apart from the opening post.
     */
    private boolean isReply;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * tid has no getter here; only toString prints it.
     */
    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getDbdateline() {
        return dbdateline;
    }

    public void setDbdateline(long dbdateline) {
        this.dbdateline = dbdateline;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setReply(boolean isReply) {
        this.isReply = isReply;
    }

    @Override
    public String toString() {
        // Leaves out avatar and the message body.
        return "Comment{" + "pid=" + pid + ", tid=" + tid + ", author='" + author + '\'' + ", authorid=" + authorid
                + ", number='" + number + '\'' + ", dbdateline=" + dbdateline + ", isReply=" + isReply + '}';
    }
}
