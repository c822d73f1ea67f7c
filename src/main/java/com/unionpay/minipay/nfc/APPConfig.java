/*
 * Chooses between test and production backends: IS_TEST selects the NFC server number and the user
 * and QR-code REST base addresses. Each derived value is computed once when the class initializes,
 * so changing IS_TEST later at runtime leaves them unchanged.
 */
package com.unionpay.minipay.nfc;

public class APPConfig {
	public static boolean IS_TEST = false;
	public static int NFC_UAT = 3;
	public static int NFC_PRODUCT = 4;
	/**
	 * With IS_TEST false this is NFC_PRODUCT (4); CommonApplication compares it against both
	 * constants to pick its ids.
	 */
	public static int NFC_SERVER = IS_TEST ? NFC_UAT : NFC_PRODUCT;

	public static final String USER_DEVELOP = "http://203.0.113.10:11000/portal/rest/";
	public static final String USER_UAT = "https://203.0.113.11/portal/rest/";
	public static final String USER_PRODUCT = "https://portal.example/portal/rest/";
	public static final String USER_ADDR = IS_TEST ? USER_UAT : USER_PRODUCT;

	public static final String QRCODE_UAT = "https://203.0.113.12:443/b2c/qrcode/";
	public static final String QRCODE_PRODUCT = "https://scan.example/b2c/qrcode/";
	public static final String QRCODE_ADDR = IS_TEST ? QRCODE_UAT : QRCODE_PRODUCT;

}
