package com.zennolix.models;

/**
 * A fee head of one month (read by Gson from userFeePayment/getFeeHeads); selected marks the heads
 * the parent chose to pay.
 */
public class FeeComponent {

    public String componentId;
    public String name;
    public int amount;
    public boolean selected;

}
