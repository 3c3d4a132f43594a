package com.lorvilia.mobikul.model;

/*
Class - MyOrderInfo
This Class Contains Data On Orders In Customer Dashboard
 */
public class MyOrderInfo {
    /**
     * The total and the reorder flag stay strings, so they must be formatted or parsed wherever
     * they are used.
     */
    public String order_id, date, ship_to, status, order_total, canReorder;

    public MyOrderInfo(String order_id, String date, String ship_to, String status, String order_total, String canReorder) {
        this.order_id = order_id;
        this.date = date;
        this.ship_to = ship_to;
        this.status = status;
        this.order_total = order_total;
        this.canReorder = canReorder;
    }
}
