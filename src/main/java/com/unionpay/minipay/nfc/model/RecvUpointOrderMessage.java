/*
 * Order reply: a status code, "000000" for a known order in NfcPayTaskPortalTest, and the order
 * itself.
 */
package com.unionpay.minipay.nfc.model;

public class RecvUpointOrderMessage {

	private String statusCode;

	private DataUpointOrderMessage data;

	public String getStatusCode() {
		return statusCode;
	}

	public DataUpointOrderMessage getData() {
		return data;
	}

}
