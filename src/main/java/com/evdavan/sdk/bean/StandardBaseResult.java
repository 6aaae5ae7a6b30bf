/*
 * Wraps every server answer in the same shape, a numeric code, a message and a payload of type T,
 * which Gson writes into the private fields. Callers read the three values through plain getters.
 */
package com.evdavan.sdk.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result read by Gson (only @Expose fields): {"code":0,"message":"","result":...}.
 */
public class StandardBaseResult<T> {

    /**
     * Starts as -1 (network error), so an empty or unparsable answer never reads as success.
     */
    @Expose
    @SerializedName("code")
    private int code = -1;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * Gson fills this as a T only when the parse is given the full parameterized type; given the
     * raw class, the type argument is erased.
     */
    @Expose
    @SerializedName("result")
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "StandardBaseResult{" + "code=" + code + ", message='" + message + '\'' + ", result=" + result + '}';
    }
}
