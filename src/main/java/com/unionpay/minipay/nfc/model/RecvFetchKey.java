/*
 * Holder for a key-fetch reply: a status code, a message and a nested DataFetchKey payload.
 * getDisplayString turns the status code and message into newline-ended lines for display and
 * skips any that are null.
 */
package com.unionpay.minipay.nfc.model;

import java.io.UnsupportedEncodingException;

public class RecvFetchKey {
	
	private String statusCode;
	
	private String msg;
	
	
	
	private DataFetchKey data;
	
	

	
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public DataFetchKey getData() {
		return data;
	}
	public void setData(DataFetchKey data) {
		this.data = data;
	}
	

	/**
	 * The nested data payload never appears in the text, and the result is an empty string when
	 * both statusCode and msg are null.
	 */
	public String getDisplayString(){
	String ret = "";
		if (statusCode != null) {
			ret += "statusCode:";
			ret += statusCode;
			ret += "\n";
		}
		if (msg != null) {
			ret += "msg:";
			try {
				// re-read the ISO-8859-1 bytes of msg as UTF-8
				ret += new String(msg.getBytes("iso-8859-1"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Fallback keeps the message line by appending the raw, undecoded msg.
				ret+=msg;
			}
			ret += "\n";
		}
	
		return ret;
	
	}

	
	

}
