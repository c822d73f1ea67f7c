/*
 * Mutable request body of three text fields: key, source and version. The accessors are plain,
 * with no checks and no defaults, so a field that is never set stays null.
 */
package com.unionpay.minipay.nfc.model;

public class SendFetchKey {

	private String key;

	private String source;

	private String version;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
