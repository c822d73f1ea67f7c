/*
 * Mutable pair of an identifier and a conversation key with no logic of its own; RecvFetchKey
 * carries it as its data payload.
 */
package com.unionpay.minipay.nfc.model;

public class DataFetchKey {
	
	private String uniIdentifier;
    private String conversationKey;
    
	public String getUniIdentifier() {
		return uniIdentifier;
	}
	public void setUniIdentifier(String uniIdentifier) {
		this.uniIdentifier = uniIdentifier;
	}
	public String getConversationKey() {
		return conversationKey;
	}
	public void setConversationKey(String conversationKey) {
		this.conversationKey = conversationKey;
	}
    
	
	
	

}
