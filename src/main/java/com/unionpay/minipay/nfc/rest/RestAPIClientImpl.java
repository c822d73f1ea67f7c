/*
 * Calls three endpoints under APPConfig.USER_ADDR with HTTP POST and maps each JSON reply onto a
 * Recv model through Gson in getObjectFromJson. postFetchKey runs the request's key through
 * EncryptAndDecrypt.encPK with the PublicKeyInfo public key and sends the bcd2Str form inside a
 * plain JSON body. The other two derive ckey from the conversation key with ASCAndBCD.ASCII_To_BCD
 * and send their JSON only after encDES3 and bcd2Str. They pass the reply back through
 * ASCII_To_BCD and decDES3 with the same ckey before parsing. Each checked failure handled here
 * ends in a null return rather than an exception.
 */
package com.unionpay.minipay.nfc.rest;

import com.google.gson.Gson;
import com.unionpay.minipay.nfc.APPConfig;
import com.unionpay.minipay.nfc.CommonApplication;
import com.unionpay.minipay.nfc.Logger;
import com.unionpay.minipay.nfc.model.RecvFetchKey;
import com.unionpay.minipay.nfc.model.RecvGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.RecvUpointOrderMessage;
import com.unionpay.minipay.nfc.model.SendFetchKey;
import com.unionpay.minipay.nfc.model.SendGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.SendUpointOrderMessage;
import com.unionpay.minipay.nfc.util.ASCAndBCD;
import com.unionpay.minipay.nfc.util.CommonUtil;
import com.unionpay.minipay.nfc.util.EncryptAndDecrypt;
import com.unionpay.minipay.nfc.util.PublicKeyInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIClientImpl implements RestAPIClient {
	/**
	 * Gates only some logging, because the header logs and the raw reply logs in the two ckey
	 * methods run regardless.
	 */
	private boolean DEBUG = true;
	
	private final String ROOT_URL = APPConfig.USER_ADDR;
	private final String FETCH_KEY = ROOT_URL + "security/keyGen";
	private final String GET_UPOINT_ORDER_MESSAGE = ROOT_URL + "message/getOrderUpointMessage";
	private final String GET_ORDER_RANDOM = ROOT_URL + "message/getOrderRandomNum";
	/**
	 * Shared by all three methods and reassigned at the start of each one.
	 */
	private HttpClient mHttpClient;
	
	private HttpClient getHttpClient() {
		// The internal test address gets a plain client; everything else uses the shared one
		if (APPConfig.USER_ADDR == "http://172.17.254.166:11000/portal/rest/") {
			return new DefaultHttpClient();
		} else {
			return CommonApplication.getInstance().getHttpClient();
		}
	}
	
	@Override
	public RecvFetchKey postFetchKey(SendFetchKey sendFetchKey) {
		RecvFetchKey returnRecvFetchKey = null;
		mHttpClient = getHttpClient();
		
		HttpPost request = new HttpPost(FETCH_KEY);
		String retSrc = null;
		
		JSONObject param = new JSONObject();
		
		try {
			
			param.put("version", sendFetchKey.getVersion());
			param.put("source", sendFetchKey.getSource());
			
			byte[] encData = EncryptAndDecrypt.encPK(sendFetchKey.getKey().getBytes(),
					new PublicKeyInfo().getPubKey());
			
			// A null from encPK ends the call before any request is sent.
			if (encData == null) {
				return returnRecvFetchKey;
			}
			
			if(DEBUG)
			Logger.i("enc_data",  CommonUtil.toHexString(encData));
			// The server receives the key as the string bcd2Str produces from the encPK output,
			// while version and source go in plain.
			param.put("key", CommonUtil.bcd2Str(encData));
			
			if(DEBUG)
			Logger.i("param", param.toString());
			
			
			StringEntity se = new StringEntity(param.toString());
	        se.setContentType("application/json");
	        request.setEntity(se);
	        
			HttpResponse httpResponse = mHttpClient.execute(request);
			retSrc = EntityUtils.toString(httpResponse.getEntity());
			
			if(DEBUG)
			Logger.i("retSrc_FetchKey", retSrc);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return returnRecvFetchKey;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return returnRecvFetchKey;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return returnRecvFetchKey;
		} catch (IOException e) {
			e.printStackTrace();
			return returnRecvFetchKey;
		}
		// Reached only after a completed exchange, and a reply Gson cannot map still gives null
		// through getObjectFromJson.
		returnRecvFetchKey = getObjectFromJson(retSrc, RecvFetchKey.class);
		return returnRecvFetchKey;
	}
	
	/**
	 * Returns null both for a null source and when Gson throws, so callers get a single failure
	 * signal. Gson fills only the fields whose names match JSON keys and leaves the others at
	 * their defaults.
	 */
	private <T> T getObjectFromJson(String sourceString,
			Class<T> sourceType)
	{
		T returnObject = null;
		if (sourceString != null) {
			Gson gson = new Gson();
			try {
				returnObject = gson.fromJson(sourceString, sourceType);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return returnObject;
	}

	@Override
	public RecvUpointOrderMessage postUpointOrderMessage(
			SendUpointOrderMessage sendUpointOrderMessage) {
		mHttpClient = getHttpClient();
		
		HttpPost request = new HttpPost(GET_UPOINT_ORDER_MESSAGE);
		String retSrc = null;
		
		JSONObject param = new JSONObject();
		
		try {
			param.put("transNumber", sendUpointOrderMessage.getTransNumber());
			param.put("mobile", sendUpointOrderMessage.getMobile());
			param.put("termSn", sendUpointOrderMessage.getTermSn());
			param.put("source", sendUpointOrderMessage.getSource());
			param.put("version", sendUpointOrderMessage.getVersion());
			// These three values travel as plain HTTP headers, outside the body that goes through
			// encDES3.
			request.setHeader("uniIdentifier", sendUpointOrderMessage.getUniIdentifier());
			request.setHeader("user-agent", sendUpointOrderMessage.getUser_agent());
			request.setHeader("encryptCdhdUsrId", sendUpointOrderMessage.getCdhdUsrId());

			Logger.i("uniIdentifier", "" + sendUpointOrderMessage.getUniIdentifier());
			Logger.i("user-agent",  "" + sendUpointOrderMessage.getUser_agent());
			Logger.i("encryptCdhdUsrId", "" + sendUpointOrderMessage.getCdhdUsrId());
			
			if(DEBUG)
			Logger.i("param", param.toString());
			
			// ckey comes from the conversation key's bytes and their length. The same ckey decodes
			// the reply below, so both directions depend on it, and a null ckey ends the call
			// before any request.
			byte[] ckey = ASCAndBCD.ASCII_To_BCD(sendUpointOrderMessage.getConversationKey().getBytes(),sendUpointOrderMessage.getConversationKey().getBytes().length);
			
			if(ckey == null){
				return null;
			}
			byte[] sendBytes = EncryptAndDecrypt.encDES3(param.toString()
					.getBytes(), ckey);
			String sendString = CommonUtil.bcd2Str(sendBytes);
			
			if(DEBUG)
			Logger.i("sendString_GetUpointOrderMessage", sendString);
			
			StringEntity se = new StringEntity(sendString);
	        se.setContentType("application/json");
	        request.setEntity(se);
	        
			HttpResponse httpResponse = mHttpClient.execute(request);
			String tempString = EntityUtils.toString(httpResponse.getEntity());
			Logger.i("tempReturn", tempString);
			
			// The reply is undone step by step, first with ASCII_To_BCD and then with decDES3
			// using ckey, and either step returning null gives a null result.
			byte[] temp = ASCAndBCD.ASCII_To_BCD(tempString.getBytes(), tempString.getBytes().length);
			if(temp == null){
				return null;
			}
			
			byte[] temp1 = EncryptAndDecrypt.decDES3(temp,ckey);
			if(temp1==null){
				return null;
			}
			// trim removes leading and trailing characters up to U+0020, zero bytes included,
			// before Gson parses the text.
			retSrc = new String(temp1,"UTF-8").trim();
			
			if(DEBUG)
			Logger.i("retSrc_GetUpointOrderMessage", retSrc);
			
		} catch (JSONException e) {
			// None of these catches return, but retSrc is still null after any of them, so the
			// final getObjectFromJson call returns null.
			e.printStackTrace();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		return getObjectFromJson(retSrc, RecvUpointOrderMessage.class);
	}

	@Override
	public RecvGetOrderRandomNum postGetOrderRandomNum(
			SendGetOrderRandomNum sendGetOrderRandomNum) {
		mHttpClient = getHttpClient();
		
		HttpPost request = new HttpPost(GET_ORDER_RANDOM);
		String retSrc = null;
		
		JSONObject param = new JSONObject();
		
		try {
			param.put("transNumber", sendGetOrderRandomNum.getTransNumber());
			param.put("discountId", sendGetOrderRandomNum.getDiscountId());
			param.put("source", sendGetOrderRandomNum.getSource());
			param.put("version", sendGetOrderRandomNum.getVersion());
			request.setHeader("uniIdentifier", sendGetOrderRandomNum.getUniIdentifier());
			request.setHeader("user-agent", sendGetOrderRandomNum.getUser_agent());
			request.setHeader("encryptCdhdUsrId", sendGetOrderRandomNum.getCdhdUsrId());
			
			if(DEBUG)
			Logger.i("param", param.toString());
			
			// Uses the same ckey derivation and null check as postUpointOrderMessage, so a caller
			// must supply the conversation key for this call too.
			byte[] ckey = ASCAndBCD.ASCII_To_BCD(sendGetOrderRandomNum.getConversationKey().getBytes(),sendGetOrderRandomNum.getConversationKey().getBytes().length);
			
			if(ckey == null){
				return null;
			}
			byte[] sendBytes = EncryptAndDecrypt.encDES3(param.toString()
					.getBytes(), ckey);
			String sendString = CommonUtil.bcd2Str(sendBytes);
			
			if(DEBUG)
			Logger.i("sendString_GetOrderRandomNum", sendString);
			
			StringEntity se = new StringEntity(sendString);
	        se.setContentType("application/json");
	        request.setEntity(se);
	        
			HttpResponse httpResponse = mHttpClient.execute(request);
			String tempString = EntityUtils.toString(httpResponse.getEntity());
			Logger.i("tempReturn", "" + tempString);
			
			// Decodes the reply the same way as postUpointOrderMessage, with ASCII_To_BCD followed
			// by decDES3 using ckey, and each null step returns null.
			byte[] temp = ASCAndBCD.ASCII_To_BCD(tempString.getBytes(), tempString.getBytes().length);
			if(temp == null){
				return null;
			}
			
			byte[] temp1 = EncryptAndDecrypt.decDES3(temp,ckey);
			if(temp1==null){
				return null;
			}
			retSrc = new String(temp1,"UTF-8").trim();
			
			if(DEBUG)
			Logger.i("retSrc_GetOrderRandomNum", retSrc);
			
		} catch (JSONException e) {
			// Unlike postUpointOrderMessage, each catch here returns null directly, which gives
			// the caller the same null outcome.
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Gson maps the decoded and trimmed JSON onto RecvGetOrderRandomNum, and a mapping failure
		// also yields null.
		return getObjectFromJson(retSrc, RecvGetOrderRandomNum.class);
	}
	
	
}
