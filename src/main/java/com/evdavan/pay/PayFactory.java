package com.evdavan.pay;

/**
 * 支付sdk工厂类
 * 
 */
public abstract class PayFactory {
	/**
	 * Each subclass chooses the manager; the Evdavan factory returns its shared singleton.
	 */
	public abstract PayManager getPayManager();
}
