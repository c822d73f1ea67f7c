package com.unionpay.minipay.nfc.util;

import com.pelledex.util.jwbaseutil.JWBaseUtil;

public class CommonUtil {
	/**
	 * Upper-case hex, two characters a byte: {0x1A, 0x2B} gives "1A2B".
	 */
	public static String bcd2Str(byte[] bytes) {
		return JWBaseUtil.byte2hex(bytes);
	}

	public static String toHexString(byte[] bytes) {
		return JWBaseUtil.byte2hex(bytes);
	}
}
