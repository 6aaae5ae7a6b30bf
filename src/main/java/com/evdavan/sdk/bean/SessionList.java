/*
 * Carries one page of the user's private-message sessions: the total session count, the page size,
 * the page number and the Session entries of that page. It is filled through its setters, and only
 * the total and the list have getters.
 */
package com.evdavan.sdk.bean;

import java.util.List;

/**
 * One page of the user's private message sessions.
 */
public class SessionList {

    /**
     * Total number of sessions.
     */
    private int totalCount;
    private int perPageCount;
    private int currentPage;
    private List<Session> sessionList;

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

    public List<Session> getSessionList() {
        return sessionList;
    }

    public void setSessionList(List<Session> sessionList) {
        this.sessionList = sessionList;
    }

    @Override
    public String toString() {
        // Includes the whole list, so each Session is printed through its own toString, and a list
        // never set prints as null.
        return "SessionList{" + "totalCount=" + totalCount + ", perPageCount=" + perPageCount + ", currentPage="
                + currentPage + ", sessionList=" + sessionList + '}';
    }
}
