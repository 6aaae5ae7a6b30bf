/*
 * Adds a count to the sdk result so that a paged answer keeps its total.
 */
package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The sdk's BaseResult with the total item count of a paged answer:
 * {"code":0,"msg":"","count":N,"result":[...]}.
 */
public class BaseResult<T> extends com.evdavan.sdk.bean.BaseResult<T> {

    /**
     * Stays 0 when the answer carries no count.
     */
    @Expose
    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        // Unlike the parent's text, this one also prints count.
        return "BaseResult{" + "code=" + getCode() + ", msg='" + getMsg() + '\'' + ", count=" + count
                + ", result=" + getResult() + '}';
    }
}
