/*
 * The common result of forum requests: a code set from the forum's answer, the text for the user,
 * the raw content for further parsing, and the raw messageval.
 */
package com.evdavan.sdk.bean;

/**
 * Result of a forum request. Code 0 is success, 2 means the post awaits moderation.
 */
public class ForumResult {

    /**
     * Starts as 1 (failure): an answer whose message is neither success nor moderation keeps it.
     */
    private int code = 1;
    /**
     * Text shown to the user (the forum's "messagestr").
     */
    private String resultMsg;
    /**
     * The raw answer, parsed further by the caller.
     */
    private String content;
    /**
     * The forum's "messageval".
     */
    private String resultValue;

    /**
     * Callers compare it with 0 for success and with 2 for a post held for moderation.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Only a setter exists; toString is the one reader shown.
     */
    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    @Override
    public String toString() {
        return "ForumResult{" + "code=" + code + ", resultMsg='" + resultMsg + '\'' + ", resultValue='"
                + resultValue + '\'' + '}';
    }
}
