/*
 * Mutable holder for one scanned order. It holds the order fields copied in, a chosen discount and
 * a random number. Each field has a plain getter and setter with no checks, so strings stay null
 * until set and discountAmount starts at 0.
 */
package com.unionpay.minipay.nfc.qrcode.model;

/**
 * The order behind a scanned QR code, as ShowResultActivity builds it up.
 */
public class QRcodeInfo {
	private String transNumber;
	private String merId;
	private String merName;
	private String orderNumber;
	private String orderAmount;
	private String orderTime;
	/**
	 * Stays null until set. It can therefore tell "no discount chosen" apart, which the int
	 * discountAmount cannot do.
	 */
	private String discountId;
	/**
	 * An int, unlike orderAmount, which is text. It defaults to 0, so a 0 here does not show
	 * whether a discount was ever set.
	 */
	private int discountAmount;
	private String randomNum;

	public String getTransNumber() {
		return transNumber;
	}

	public void setTransNumber(String transNumber) {
		this.transNumber = transNumber;
	}

	public String getMerId() {
		return merId;
	}

	public void setMerId(String merId) {
		this.merId = merId;
	}

	public String getMerName() {
		return merName;
	}

	public void setMerName(String merName) {
		this.merName = merName;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public int getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(int discountAmount) {
		this.discountAmount = discountAmount;
	}

	public String getRandomNum() {
		return randomNum;
	}

	public void setRandomNum(String randomNum) {
		this.randomNum = randomNum;
	}
}
