package com.evdavan.pay.net;

/**
 * The pay module's name for the sdk HttpConnection; getContent gives "" on failure.
 */
public class HttpConnection extends com.evdavan.sdk.net.HttpConnection {
}
