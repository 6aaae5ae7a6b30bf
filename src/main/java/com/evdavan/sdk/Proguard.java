package com.evdavan.sdk;

/**
 * Marker for classes whose public members make up the SDK surface and must keep their names.
 */
public interface Proguard {
}
