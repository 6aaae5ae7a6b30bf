/*
 * Carries one page of a session's messages: the session's total message count, the page size, the
 * page number and the Message entries of that page, all filled through its setters.
 */
package com.evdavan.sdk.bean;

import java.util.List;

/**
 * One page of the messages of a session.
 */
public class MessageList {

    /**
     * Total number of messages of the session.
     */
    private int totalCount;
    private int perPageCount;
    private int currentPage;
    private List<Message> messageList;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPerPageCount(int perPageCount) {
        this.perPageCount = perPageCount;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    @Override
    public String toString() {
        // The list is printed whole, so each Message's own toString appears inside this text, and
        // a null list shows as messageList=null.
        return "MessageList{" + "totalCount=" + totalCount + ", perPageCount=" + perPageCount + ", currentPage="
                + currentPage + ", messageList=" + messageList + '}';
    }
}
