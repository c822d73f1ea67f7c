package com.unionpay.minipay.nfc.qrcode.model;

public class SendScanQrcode {
	private String transNumber;

	/**
	 * @return the transNumber
	 */
	public String getTransNumber() {
		return transNumber;
	}

	/**
	 * @param transNumber the transNumber to set
	 */
	public void setTransNumber(String transNumber) {
		this.transNumber = transNumber;
	}
	
	
}
