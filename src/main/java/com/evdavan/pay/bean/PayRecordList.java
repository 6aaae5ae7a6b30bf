/*
 * Caches pay records page by page, keyed by page index, along with a total count and a current
 * page pointer. Callers set currentPage first and then store or read that page's list through the
 * current page methods, or they address any page directly by its index.
 */
package com.evdavan.pay.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayRecordList implements Serializable {
    /**
     * Maps a page index to the records loaded for that page. A page that was never stored reads as
     * null.
     */
    private Map<Integer, ArrayList<PayRecord>> payRecordListPageMap = new HashMap<>();
    private int count;
    private int currentPage;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Returns null if the current page has not been loaded yet.
     */
    public ArrayList<PayRecord> getCurrentPagePayRecord() {
        return payRecordListPageMap.get(currentPage);
    }

    public ArrayList<PayRecord> getPagePayRecord(int pageIndex) {
        return payRecordListPageMap.get(pageIndex);
    }


    /**
     * Stores the list under whatever currentPage holds right now, so setCurrentPage must come
     * first. A second put for the same page replaces the earlier list.
     */
    public void setCurrentPagePayRecord(ArrayList<PayRecord> payRecordList) {
        payRecordListPageMap.put(currentPage, payRecordList);
    }

    public void setPagePayRecord(int pageIndex, ArrayList<PayRecord> payRecordList) {
        payRecordListPageMap.put(pageIndex, payRecordList);
    }

    @Override
    public String toString() {
        return "PayRecordList{" +
                "count=" + count +
                ", currentPage=" + currentPage +
                ", payRecordListPageMap=" + payRecordListPageMap +
                '}';
    }

}
