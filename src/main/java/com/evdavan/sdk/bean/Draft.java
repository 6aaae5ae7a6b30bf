/*
 * Keeps the recipients and text of an unsent private message as two strings.
 */
package com.evdavan.sdk.bean;

/**
 * An unsent new private message: its recipients and text.
 */
public class Draft {

    private String targetUser;
    private String content;

    public String getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Prints both fields in full.
        return "Draft{" + "targetUser='" + targetUser + '\'' + ", content='" + content + '\'' + '}';
    }
}
