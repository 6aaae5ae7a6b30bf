/*
 * Carries the forum's largest and smallest allowed post size as two plain int fields with getters
 * and setters. Both stay 0 until they are set.
 */
package com.evdavan.sdk.bean;

/**
 * The forum's bounds for a post's length, in bytes.
 */
public class ReplyLimit {

    private int maxpostsize;
    private int minpostsize;

    public int getMaxpostsize() {
        return maxpostsize;
    }

    public void setMaxpostsize(int maxpostsize) {
        this.maxpostsize = maxpostsize;
    }

    public int getMinpostsize() {
        return minpostsize;
    }

    public void setMinpostsize(int minpostsize) {
        this.minpostsize = minpostsize;
    }

    @Override
    public String toString() {
        return "ReplyLimit{" + "maxpostsize=" + maxpostsize + ", minpostsize=" + minpostsize + '}';
    }
}
