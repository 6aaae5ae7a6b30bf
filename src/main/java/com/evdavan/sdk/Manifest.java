/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.evdavan.sdk;

public final class Manifest {
}
