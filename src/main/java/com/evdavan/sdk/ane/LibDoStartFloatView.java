/*
 * Shows the floating view on the context's activity at a side and a vertical position given by
 * ActionScript: args[0] picks the side and args[1] gives the Y value.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.floatwindow.FloatView;

public class LibDoStartFloatView implements FREFunction {
	private FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoStartFloatView func");

		this.context = context;
		int direction = 0; // right
		double directionY = 0;

		try {
			direction = args[0].getAsInt();
			directionY = args[1].getAsDouble();

		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}

		// Only 0 means RIGHT; any other int, such as 1 or -1, means LEFT. A failed read leaves 0
		// and 0.0, so the view goes to the right at Y 0. The double is narrowed to a float.
		if (direction == 0)
			EvdavanPlatform.getInstance().startFloatView(context.getActivity(), FloatView.Direction.RIGHT, (float) directionY);
		else
			EvdavanPlatform.getInstance().startFloatView(context.getActivity(), FloatView.Direction.LEFT, (float) directionY);

		return null;
	}
}
