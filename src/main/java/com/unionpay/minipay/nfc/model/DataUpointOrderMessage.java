/*
 * One order as carried in the data part of RecvUpointOrderMessage: merchant, order number, amount,
 * time and discounts. It has getters only and no constructor, so nothing in this class fills the
 * fields, and unfilled fields read as null.
 */
package com.unionpay.minipay.nfc.model;

import java.util.ArrayList;

public class DataUpointOrderMessage {

	private String transNumber;

	private String merId;

	private String merName;

	private String orderNumber;

	/**
	 * Text, not a number: NfcPayTaskPortalTest gets "1000" for the order that ScanToPayTest shows
	 * as ￥10.00.
	 */
	private String orderAmount;

	private String orderTime;

	private ArrayList<DataDiscountUpoint> discounts;

	public String getTransNumber() {
		return transNumber;
	}

	public String getMerId() {
		return merId;
	}

	public String getMerName() {
		return merName;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getOrderAmount() {
		return orderAmount;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public ArrayList<DataDiscountUpoint> getDiscounts() {
		return discounts;
	}

}
