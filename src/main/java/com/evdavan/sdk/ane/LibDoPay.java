/*
 * Bridges an ActionScript pay request to EvdavanPlatform.payment. Five arguments are read in order
 * (order number, price, description, server id, extra string), copied into an EvdavanOrder and
 * sent with the context's activity. The call itself returns null, and the outcome arrives later as
 * a status event.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.EvdavanPlatform;

public class LibDoPay implements FREFunction {
	private static final String ANE_LEVEL = "LibDoPay";
	private FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoPay func");

		this.context = context;

		String orderNo = null;
		// -999 and null remain if reading stops at or before that argument. The exception is
		// printed and the order is still built and paid with these values.
		int price = -999;
		String description = null;
		int serverId = -999;
		String ext = null;

		try {
			orderNo = args[0].getAsString();
			price = args[1].getAsInt();
			description = args[2].getAsString();
			serverId = args[3].getAsInt();
			ext = args[4].getAsString();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		Log.d(LibANEExtension.TAG,
				"orderNo: " + orderNo + "\n"
				+ "price: " + price + "\n"
				+ "description: " + description + "\n"
				+ "serverId: " + serverId + "\n"
				+ "ext: " + ext
				);
		
		EvdavanOrder order = new EvdavanOrder();
		order.setOrderNo(orderNo);
		order.setPrice(price);
		order.setDescription(description);
		order.setServerId(serverId);
		order.setExt(ext);
		
		EvdavanPlatform.getInstance().payment(order, this.context.getActivity(), new EvdavanPlatform.OnPayProcessListener() {
			@Override
			public void finishPayProcess(int resultCode) {
				// The result code becomes the event code as a decimal string, so 3 becomes "3",
				// and the level "LibDoPay" lets listeners tell this event apart from others.
				LibDoPay.this.context.dispatchStatusEventAsync(Integer.toString(resultCode), ANE_LEVEL);
			}
		});

		return null;
	}
}
