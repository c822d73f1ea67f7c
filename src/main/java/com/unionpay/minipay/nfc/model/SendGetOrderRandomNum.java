/*
 * Outgoing request holder for fetching an order random number, made only of string fields with a
 * getter and setter each and no logic. It shares the identifier, user agent, conversation key,
 * user id, version, source and transaction number fields with SendUpointOrderMessage. It adds the
 * chosen discountId and lacks mobile and termSn. Every field stays null until set.
 */
package com.unionpay.minipay.nfc.model;

public class SendGetOrderRandomNum {
	
	
	private String uniIdentifier;
	
	/**
	 * The underscore in this name carries into its accessors, getUser_agent and setUser_agent, so
	 * the bean property is user_agent rather than userAgent.
	 */
	private String user_agent;
	
	private String conversationKey;
	
	private String cdhdUsrId;
	
	/**
	 * Uses the same field name and type as DataDiscountUpoint.discountId, so that value can be
	 * copied across directly.
	 */
	private String discountId;
	
	private String version;
	
	private String source;
	
	
	/**
	 * 本次交易投作为参数
	 */
	private String transNumber;
	

	public String getTransNumber() {
		return transNumber;
	}

	public void setTransNumber(String transNumber) {
		this.transNumber = transNumber;
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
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
