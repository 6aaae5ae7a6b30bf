/*
 * Turns server and payment plugin text into result beans. Order responses are parsed field by
 * field with org.json, and a success code without a complete body is downgraded to failure. Alipay
 * plugin output is split into key=value pairs and its brace-wrapped values are unwrapped. Typed
 * server results go through Gson restricted to @Expose fields.
 */
package com.evdavan.pay.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evdavan.pay.bean.AlipayPluginResult;
import com.evdavan.pay.bean.OrderResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PayJsonHelper {
    public static OrderResult getOrderResult(String jsonString) {
        OrderResult orderResult = new OrderResult();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            orderResult.setCode(jsonObject.getInt("code"));
            orderResult.setMsg(jsonObject.getString("msg"));
            // Any missing field throws here, and the fields set before it are kept.
            orderResult.setOrderId(jsonObject.getInt("orderId"));
        } catch (JSONException e) {
            e.printStackTrace();
            if (orderResult.getCode() == HttpResponseCode.SUCCEED) { // 成功应答缺少订单号，按失败处理
                orderResult.setCode(HttpResponseCode.FAILED);
            }
        }
        return orderResult;
    }

    /**
     * Splits text on separator, which String.split treats as a regex, and maps each piece to the
     * text after its first "=". For example, "a=b=c" gives a -> "b=c". A piece with no "=" throws,
     * the exception is caught, and the pairs already added are kept.
     */
    public static JSONObject string2JSON(String text,String separator){
        JSONObject json = new JSONObject();
        try {
            String[] arrStr = text.split(separator);
            for(int i=0;i<arrStr.length;i++){
                String[] arrKeyValue = arrStr[i].split("=");
                json.put(arrKeyValue[0], arrStr[i].substring(arrKeyValue[0].length() + 1));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null if resultStatus, memo or result is missing, because JSONObject.getString throws
     * for an absent key.
     */
    public static AlipayPluginResult getAlipayPluginResult(String jsonString) {
        AlipayPluginResult alipayPluginResult = null;
        try {
            alipayPluginResult = new AlipayPluginResult();
            // values are wrapped in braces, e.g. resultStatus={9000}
            JSONObject jsonObject = string2JSON(jsonString, ";");
            String codeResult = jsonObject.getString("resultStatus");
            if (!TextUtils.isEmpty(codeResult)) {
                // Strips the first and last characters, so "{9000}" becomes 9000.
                alipayPluginResult.setCode(Integer.valueOf(codeResult.substring(1, codeResult.length() - 1)));
            }
            String msgResult = jsonObject.getString("memo");
            if (!TextUtils.isEmpty(msgResult)) {
                alipayPluginResult.setMsg(msgResult.substring(1, msgResult.length() - 1));
            }
            String result = jsonObject.getString("result");
            if (!TextUtils.isEmpty(result)) {
                alipayPluginResult.setResult(result.substring(1, result.length() - 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alipayPluginResult = null;
        }
        return alipayPluginResult;
    }

    public static <T> T getResultBean(String jsonString, TypeToken<T> typeToken) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(jsonString, typeToken.getType());
    }
}
