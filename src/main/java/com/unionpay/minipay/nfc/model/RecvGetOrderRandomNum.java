/*
 * Portal reply with a status code, a message and one text data value; it has getters only.
 */
package com.unionpay.minipay.nfc.model;

public class RecvGetOrderRandomNum {

	private String statusCode;

	private String msg;

	private String data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}

}
