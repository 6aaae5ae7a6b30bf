/*
 * Gives callers the shared manager singleton, and a new EvdavanPayConfig on each getPayConfig
 * call.
 */
package com.evdavan.pay;

import com.evdavan.pay.bean.EvdavanPayConfig;

/**
 * 支付sdk工厂类
 * 
 */
public class EvdavanPayFactory extends PayFactory {

	@Override
	public PayManager getPayManager() {
		return EvdavanPayManager.getInstance();
	}

	public PayConfig getPayConfig() {
		return new EvdavanPayConfig();
	}
}
