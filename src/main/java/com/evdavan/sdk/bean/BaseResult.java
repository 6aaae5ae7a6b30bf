/*
 * The common shape of every platform answer, which Gson fills through the annotated names;
 * subclasses add their own fields. Callers test getCode() against 0 before they use the payload.
 */
package com.evdavan.sdk.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of a platform request: a code (0 success), a message and an optional payload.
 */
public class BaseResult<T> {

    /**
     * Starts as 1 (failure), so a result that nothing filled in never reads as success.
     */
    @Expose
    @SerializedName("code")
    private int code = 1;

    /**
     * Null when the answer has no msg.
     */
    @Expose
    @SerializedName("msg")
    private String msg;

    /**
     * Its type is chosen by the subclass; it is null when the answer has no result.
     */
    @Expose
    @SerializedName("result")
    private T result;

    public int getCode() {
        return code;
    }

    /**
     * Setting 0 makes the result count as a success in any code test.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BaseResult{" + "code=" + code + ", msg='" + msg + '\'' + ", result=" + result + '}';
    }
}
