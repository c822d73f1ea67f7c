/*
 * Outgoing request holder for asking the server for points information, made only of string fields
 * with a getter and setter each and no logic or checks. Besides the identifier, user agent,
 * conversation key, user id, version, source and transaction number that SendGetOrderRandomNum
 * also has, it adds mobile and termSn and has no discount id. Every field stays null until set.
 */
package com.unionpay.minipay.nfc.model;

/**
 * 发给服务器获取优点信息
 *
 */
public class SendUpointOrderMessage {
	
	
	/**
	 * 本次交易投作为参数
	 */
	private String transNumber;
	
	
	private String uniIdentifier;
	
	/**
	 * The underscore carries into getUser_agent and setUser_agent, so the bean property is
	 * user_agent.
	 */
	private String user_agent;
	
	
	private String conversationKey;
	
	
	private String cdhdUsrId;
	
	private String version;
	
	private String source;
	
	
	/**
	 * The mobile number is held as a String, not a number, so leading zeros and other non-digit
	 * characters are kept exactly as set.
	 */
	private String mobile;

	/**
	 * termSn exists only in this request and not in SendGetOrderRandomNum.
	 */
	private String termSn;

	public String getTransNumber() {
		return transNumber;
	}

	public void setTransNumber(String transNumber) {
		this.transNumber = transNumber;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTermSn() {
		return termSn;
	}

	public void setTermSn(String termSn) {
		this.termSn = termSn;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	

	public String getUniIdentifier() {
		return uniIdentifier;
	}

	public void setUniIdentifier(String uniIdentifier) {
		this.uniIdentifier = uniIdentifier;
	}

	public String getUser_agent() {
		return user_agent;
	}

	public void setUser_agent(String user_agent) {
		this.user_agent = user_agent;
	}

	public String getConversationKey() {
		return conversationKey;
	}

	public void setConversationKey(String conversationKey) {
		this.conversationKey = conversationKey;
	}

	public String getCdhdUsrId() {
		return cdhdUsrId;
	}

	public void setCdhdUsrId(String cdhdUsrId) {
		this.cdhdUsrId = cdhdUsrId;
	}

}
