/*
 * Carries one game order into the pay flow as the Order subtype. Every field is set separately and
 * none of them is checked.
 */
package com.evdavan.pay.bean;

import com.evdavan.pay.Order;

/**
 * The game's order: its own order number, price in cents, description, server id and extra data.
 */
public class EvdavanOrder extends Order {

    private String orderNo;
    /**
     * An int of cents, so 600 stands for 6.00 in the currency.
     */
    private int price;
    private String description;
    /**
     * The game server the order belongs to.
     */
    private int serverId;
    /**
     * Extra data passed along as an opaque string.
     */
    private String ext;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Prints every field, ext included.
        return "EvdavanOrder{" + "orderNo='" + orderNo + '\'' + ", price=" + price + ", description='"
                + description + '\'' + ", serverId=" + serverId + ", ext='" + ext + '\'' + '}';
    }
}
