/*
 * Declares three user-server calls: fetch key, upoint order message and order random number. Each
 * takes a Send request model and returns the matching Recv model, and RestAPIClientImpl implements
 * it by returning null on failure.
 */
package com.unionpay.minipay.nfc.rest;

import com.unionpay.minipay.nfc.model.RecvFetchKey;
import com.unionpay.minipay.nfc.model.RecvGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.RecvUpointOrderMessage;
import com.unionpay.minipay.nfc.model.SendFetchKey;
import com.unionpay.minipay.nfc.model.SendGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.SendUpointOrderMessage;

public interface RestAPIClient {
	public RecvFetchKey postFetchKey(SendFetchKey sendFetchKey);
	public RecvUpointOrderMessage postUpointOrderMessage(SendUpointOrderMessage sendUpointOrderMessage);
	public RecvGetOrderRandomNum postGetOrderRandomNum(SendGetOrderRandomNum sendGetOrderRandomNum);
}
