package com.evdavan.pay;

/**
 * An order handed to PayManager.toPay; each pay manager works with its own subtype.
 */
public abstract class Order {
}
