/*
 * Pairs the dateline of a failed message with its text.
 */
package com.evdavan.sdk.bean;

/**
 * A stored message that failed to send: its dateline (ms, the storage key) and text.
 */
public class FailMessageRecord {

    /**
     * Milliseconds; two records with the same time would share one storage key.
     */
    private long time;
    private String message;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FailMessageRecord{" + "time=" + time + ", message='" + message + '\'' + '}';
    }
}
