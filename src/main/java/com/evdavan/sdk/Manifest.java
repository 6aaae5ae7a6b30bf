package com.evdavan.sdk;

/**
 * Empty final class with no members.
 */
public final class Manifest {
}
