package com.unionpay.minipay.nfc.qrcode.model;

public class RecvScanQrcode {
	private boolean succeed;

	/**
	 * @param succeed whether the QR server took the notice
	 */
	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}
}
