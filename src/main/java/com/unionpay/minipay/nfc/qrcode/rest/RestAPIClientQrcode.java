/*
 * Declares the scan and done notifications to the QR-code server, each taking the transaction
 * number in a SendScanQrcode and returning a RecvScanQrcode.
 */
package com.unionpay.minipay.nfc.qrcode.rest;

import com.unionpay.minipay.nfc.qrcode.model.RecvScanQrcode;
import com.unionpay.minipay.nfc.qrcode.model.SendScanQrcode;

public interface RestAPIClientQrcode {
	public RecvScanQrcode postScanQrcode(SendScanQrcode sendScanQrcode);
	public RecvScanQrcode postDoneQrcode(SendScanQrcode sendScanQrcode);
}
