/*
 * Tells the QR-code server that an order was scanned or that a transaction finished. It sends an
 * HTTP GET carrying the transaction number and reads a boolean "succeed" flag from the JSON reply.
 * Both interface methods follow the same path: get the client from CommonApplication, build the
 * URL, execute the request, parse the reply and wrap the flag in a RecvScanQrcode. A null return
 * means the request, the body read or the JSON parse failed, and callers must tell that apart from
 * a non-null result whose succeed is false.
 */
package com.unionpay.minipay.nfc.qrcode.rest;

import com.unionpay.minipay.nfc.APPConfig;
import com.unionpay.minipay.nfc.CommonApplication;
import com.unionpay.minipay.nfc.Logger;
import com.unionpay.minipay.nfc.qrcode.model.RecvScanQrcode;
import com.unionpay.minipay.nfc.qrcode.model.SendScanQrcode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIClientImplQrcode implements RestAPIClientQrcode {
	private final String ROOT_URL = APPConfig.QRCODE_ADDR;
	/**
	 * The transaction number is appended as-is as the tn query value, so transNumber "123" yields
	 * ROOT_URL + "notifyOrderScanned.action?tn=123".
	 */
	private final String SCAN_URL = ROOT_URL + "notifyOrderScanned.action?tn=";
	private final String DONE_URL = ROOT_URL + "notifyTransDone.action?tn=";
	/**
	 * Reassigned from getHttpClient at the start of every call, so it only ever holds the client
	 * used by the latest call.
	 */
	private HttpClient mHttpClient;

	@Override
	public RecvScanQrcode postScanQrcode(SendScanQrcode sendScanQrcode) {
		RecvScanQrcode returnRecvScanQrcode = null;
		mHttpClient = getHttpClient();

		HttpGet request = new HttpGet(SCAN_URL
				+ sendScanQrcode.getTransNumber());
		JSONObject tempJsonObject = null;

		boolean suc = false;
		String retSrc = null;

		try {
			HttpResponse httpResponse = mHttpClient.execute(request);
			retSrc = EntityUtils.toString(httpResponse.getEntity());
			Logger.i("retSrc", retSrc);

			tempJsonObject = new JSONObject(retSrc);
			// getBoolean throws JSONException when "succeed" is absent or not a boolean, and the
			// catch below turns that into a null return.
			suc = tempJsonObject.getBoolean("succeed");
		} catch (JSONException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (IOException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		}

		// Reached only when the request and the parse both completed, so a body of
		// {"succeed":false} still gives a non-null object with succeed false.
		returnRecvScanQrcode = new RecvScanQrcode();
		returnRecvScanQrcode.setSucceed(suc);

		return returnRecvScanQrcode;
	}

	private HttpClient getHttpClient() {
		return CommonApplication.getInstance().getQrcodeHttpClient();
	}

	@Override
	public RecvScanQrcode postDoneQrcode(SendScanQrcode sendScanQrcode) {
		RecvScanQrcode returnRecvScanQrcode = null;
		mHttpClient = getHttpClient();

		HttpGet request = new HttpGet(DONE_URL
				+ sendScanQrcode.getTransNumber());
		JSONObject tempJsonObject = null;

		boolean suc = false;
		String retSrc = null;

		try {
			HttpResponse httpResponse = mHttpClient.execute(request);
			retSrc = EntityUtils.toString(httpResponse.getEntity());
			Logger.i("retSrc_done", retSrc);

			tempJsonObject = new JSONObject(retSrc);
			suc = tempJsonObject.getBoolean("succeed");
		} catch (JSONException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		} catch (IOException e) {
			e.printStackTrace();
			return returnRecvScanQrcode;
		}

		returnRecvScanQrcode = new RecvScanQrcode();
		returnRecvScanQrcode.setSucceed(suc);

		return returnRecvScanQrcode;
	}
}
