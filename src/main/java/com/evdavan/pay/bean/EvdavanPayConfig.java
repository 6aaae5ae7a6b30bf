/*
 * Empty subclass of PayConfig that inherits all of its configuration.
 */
package com.evdavan.pay.bean;

import com.evdavan.pay.PayConfig;

public class EvdavanPayConfig extends PayConfig
{
}
