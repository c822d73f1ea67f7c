/*
 * Process-wide application object that the platform creates first; onCreate stores the singleton
 * and creates the shared REST client and progress-dialog helper. It also holds session values:
 * HomeActivity writes the conversation key and unique identifier here after the fetch-key call,
 * and later code reads them. The two HTTP client builders load a certificate from assets, chosen
 * by IS_TEST, into an in-memory keystore used as the HTTPS trust store. Terminal and user ids are
 * chosen by comparing APPConfig.NFC_SERVER.
 */
package com.unionpay.minipay.nfc;

import android.app.Application;
import android.content.res.AssetManager;

import com.unionpay.minipay.nfc.rest.RestAPIClient;
import com.unionpay.minipay.nfc.rest.RestAPIClientImpl;
import com.unionpay.minipay.nfc.util.ShowProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class CommonApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null until the platform has created the
	 * application.
	 */
	private static CommonApplication instance;
	/**
	 * Sent as the source field of requests, for example in HomeActivity's fetch-key call.
	 */
	private final String source = "3";
	private final String version = "1.0";
	private final String userAgent = "Android MIPAY";
	private RestAPIClient client;

	private final String TERMID_NFC_PRODUCT = "YOUR_PRODUCT_TERMINAL_ID";
	private final String TERMID_NFC_TEST = "YOUR_TEST_TERMINAL_ID";

	private final String USERID_NFC_PRODUCT = "YOUR_PRODUCT_USER_ID";
	private final String USERID_NFC_TEST = "YOUR_TEST_USER_ID";

	private String uniIdentifier;
	private String conversationKey;

	private ShowProgressDialog showProgressDialog;

	/**
	 * Runs once per process before any activity, so activities can read client and
	 * showProgressDialog through the getters.
	 */
	public void onCreate() {
		super.onCreate();
		instance = this;
		client = new RestAPIClientImpl();
		showProgressDialog = new ShowProgressDialog();
	}

	public static CommonApplication getInstance() {
		return instance;
	}

	// Builds a client that trusts only the server certificate bundled in the assets
	public HttpClient getHttpClient() {

		// IS_TEST picks the certificate file. Each call opens a new stream and builds a new
		// client; nothing is cached between calls.
		AssetManager am = getAssets();
		InputStream ins = null;
		HttpClient mHttpClient = new DefaultHttpClient();
		SSLSocketFactory socketFactory;
		Scheme sch;
		try {
			if (APPConfig.IS_TEST) {
				ins = am.open("minipay_test.cer");
			} else {
				ins = am.open("minipay.cer");
			}

			CertificateFactory cerFactory = CertificateFactory
					.getInstance("X.509");
			Certificate cer = cerFactory.generateCertificate(ins);
			// The keystore is loaded with nulls to start empty, then holds the single certificate
			// under the alias trust, which the socket factory uses as its trust store.
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(null, null);
			keyStore.setCertificateEntry("trust", cer);
			socketFactory = new SSLSocketFactory(keyStore);
			// In test mode host names are not checked against the certificate.
			if (APPConfig.IS_TEST) {
				socketFactory
						.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}
			// Registering under https on port 443 makes every https request from this client go
			// through the socket factory built above.
			sch = new Scheme("https", socketFactory, 443);
			mHttpClient.getConnectionManager().getSchemeRegistry().register(sch);
			return mHttpClient;
		} catch (IOException e1) {
			e1.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (CertificateException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		}

	}
	/**
	 * Built the same way as getHttpClient, but from the QR-code server's certificate file, again
	 * chosen by IS_TEST.
	 */
	public HttpClient getQrcodeHttpClient() {

		AssetManager am = getAssets();
		InputStream ins = null;
		HttpClient mHttpClient = new DefaultHttpClient();
		SSLSocketFactory socketFactory;
		Scheme sch;
		try {
			if (APPConfig.IS_TEST) {
				ins = am.open("acp_test.cer");
			} else {
				ins = am.open("cashier_95516_com.cer");
			}
			
			CertificateFactory cerFactory = CertificateFactory
					.getInstance("X.509");
			Certificate cer = cerFactory.generateCertificate(ins);
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(null, null);
			keyStore.setCertificateEntry("trust", cer);
			socketFactory = new SSLSocketFactory(keyStore);
			if (APPConfig.IS_TEST) {
				socketFactory
				.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}
			sch = new Scheme("https", socketFactory, 443);
			mHttpClient.getConnectionManager().getSchemeRegistry().register(sch);
			return mHttpClient;
		} catch (IOException e1) {
			e1.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (CertificateException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			mHttpClient = null;
			return mHttpClient;
		}
		
	}

	public String getSource() {
		return source;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * HomeActivity first stores the value received from the server, then replaces it with the
	 * decrypted key once decryption succeeds.
	 */
	public String getConversationKey() {
		return conversationKey;
	}

	public void setConversationKey(String conversationKey) {
		this.conversationKey = conversationKey;
	}

	public String getUniIdentifier() {
		return uniIdentifier;
	}

	public void setUniIdentifier(String uniIdentifier) {
		this.uniIdentifier = uniIdentifier;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns the product id when NFC_SERVER equals NFC_PRODUCT and the test id when it equals
	 * NFC_UAT; any other value gives null.
	 */
	public String getCdhdUsrId() {
		if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT)
			return USERID_NFC_PRODUCT;
		else if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT)
			return USERID_NFC_TEST;
		else
			return null;
	}

	/**
	 * Chosen the same way as getCdhdUsrId, with null for an unknown server value.
	 */
	public String getTermId() {
		if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT)
			return TERMID_NFC_PRODUCT;
		else if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT)
			return TERMID_NFC_TEST;
		else
			return null;
	}

	public RestAPIClient getClient() {
		return client;
	}

	public ShowProgressDialog getShowProgressDialog() {
		return showProgressDialog;
	}

}
