package com.unionpay.minipay.nfc.util;

import com.pelledex.util.jwbaseutil.JWBaseUtil;

public class ASCAndBCD {
	/**
	 * The first len bytes of ASCII hex text as bytes: "1A2B" gives {0x1A, 0x2B}. Odd-length or
	 * non-hex text gives null.
	 */
	public static byte[] ASCII_To_BCD(byte[] ascii, int len) {
		return JWBaseUtil.hex2byte(new String(ascii, 0, len));
	}
}
