/*
 * Holds one payment order record and transfers it through Gson and Android parcels. Gson fills it
 * from server JSON, using only the @Expose fields and the renamed keys given by @SerializedName.
 * writeToParcel and CREATOR copy the same fifteen fields in one fixed order, so an instance can
 * cross Android component boundaries. The status and pay type constants name the int codes stored
 * in payType, payStatus and chargeStatus.
 */
package com.evdavan.pay.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PayRecord implements Parcelable, Serializable {
    /**
     * Value compared against chargeStatus.
     */
    public static final int CHARGE_SUCCESS = 1;   // 充值成功
    /**
     * Values for payType. The top-up card codes for the three carriers are 701, 702 and 703.
     */
    public static final int PAY_TYPE_EVDAVAN = 1;
    public static final int PAY_TYPE_ALIPAY = 6;
    public static final int PAY_TYPE_TOP_UP_CARD_MOBILE = 701;  // 移动充值卡
    /**
     * Values for payStatus. The field's own comment lists only 0 to 2, while code 3 also exists.
     */
    public static final int PAY_STATUS_NOT_PAY = 0;                 // 未支付
    public static final int PAY_STATUS_PAY_SUCCESS = 1;             // 支付成功
    public static final int PAY_STATUS_TOP_UP_SUCCESS = 2;          // 充值成功
    public static final int PAY_STATUS_PAY_ABNORMAL = 3;            // 支付异常
    public static final int PAY_TYPE_TOP_UP_CARD_UNICOM = 702;      // 联通充值卡
    public static final int PAY_TYPE_TOP_UP_CARD_TELECOM = 703;     // 电信充值卡

    /**
     * The JSON key is "appOrder", so Gson ignores a key named "orderNo".
     */
    @SerializedName("appOrder")
    @Expose
    private String orderNo;
    /**
     * Read from the JSON key "createTime", and setMakeOrderTime takes its argument under that name
     * too.
     */
    @SerializedName("createTime")
    @Expose
    private long makeOrderTime;     // 订单生成时间
    /**
     * Read from the JSON key "chargeTime".
     */
    @SerializedName("chargeTime")
    @Expose
    private long payTime;           // 支付时间
    @SerializedName("callbackTime")
    @Expose
    private long callbackTime;      // 回调时间
    /**
     * Read from the JSON key "amount". The server's amount ends up here, and realAmount is a
     * separate value.
     */
    @SerializedName("amount")
    @Expose
    private int price;              // 价格
    @Expose
    private int realAmount;         // 实际支付金额
    @Expose
    private String description;     // 商品描述
    @Expose
    private int platform;           // 平台
    @Expose
    private int callType;
    @Expose
    private int payType;            // 付款类型
    @Expose
    private int payStatus;          // 付款状态 0:未支付，1:支付成功，2:充值成功
    @Expose
    private int chargeStatus;  // 充值状态
    @Expose
    private int userId;
    @Expose
    private int appId;
    /**
     * The JSON key "ext" is stored here as the game name.
     */
    @SerializedName("ext")
    @Expose
    private String gameName;        // 游戏名称

    /**
     * No file descriptors are written, so no special content flags are needed.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format. createFromParcel reads the same types in the same order,
     * so adding, removing or reordering a field here requires the identical change there, or later
     * fields are misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderNo);
        dest.writeLong(this.makeOrderTime);
        dest.writeLong(this.payTime);
        dest.writeLong(this.callbackTime);
        dest.writeInt(this.price);
        dest.writeInt(this.realAmount);
        dest.writeString(this.description);
        dest.writeInt(this.platform);
        dest.writeInt(this.callType);
        dest.writeInt(this.payType);
        dest.writeInt(this.payStatus);
        dest.writeInt(this.chargeStatus);
        dest.writeInt(this.userId);
        dest.writeInt(this.appId);
        dest.writeString(this.gameName);
    }

    /**
     * Builds the record through its setters, in the exact field order that writeToParcel used.
     */
    public static Creator<PayRecord> CREATOR = new Creator<PayRecord>() {
        @Override
        public PayRecord createFromParcel(Parcel source) {
            PayRecord payRecord = new PayRecord();
            payRecord.setOrderNo(source.readString());
            payRecord.setMakeOrderTime(source.readLong());
            payRecord.setPayTime(source.readLong());
            payRecord.setCallbackTime(source.readLong());
            payRecord.setPrice(source.readInt());
            payRecord.setRealAmount(source.readInt());
            payRecord.setDescription(source.readString());
            payRecord.setPlatform(source.readInt());
            payRecord.setCallType(source.readInt());
            payRecord.setPayType(source.readInt());
            payRecord.setPayStatus(source.readInt());
            payRecord.setChargeStatus(source.readInt());
            payRecord.setUserId(source.readInt());
            payRecord.setAppId(source.readInt());
            payRecord.setGameName(source.readString());
            return payRecord;
        }

        @Override
        public PayRecord[] newArray(int size) {
            return new PayRecord[size];
        }
    };

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getMakeOrderTime() {
        return makeOrderTime;
    }

    public void setMakeOrderTime(long createTime) {
        this.makeOrderTime = createTime;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public long getCallbackTime() {
        return callbackTime;
    }

    public void setCallbackTime(long callbackTime) {
        this.callbackTime = callbackTime;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(int realAmount) {
        this.realAmount = realAmount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    public void setChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public String toString() {
        return "PayRecord{" +
                "orderNo='" + orderNo + '\'' +
                ", makeOrderTime=" + makeOrderTime +
                ", payTime=" + payTime +
                ", callbackTime=" + callbackTime +
                ", price=" + price +
                ", realAmount=" + realAmount +
                ", description='" + description + '\'' +
                ", platform=" + platform +
                ", callType=" + callType +
                ", payType=" + payType +
                ", payStatus=" + payStatus +
                ", chargeStatus=" + chargeStatus +
                ", userId=" + userId +
                ", appId=" + appId +
                ", gameName='" + gameName + '\'' +
                '}';
    }
}
