package com.unionpay.minipay.nfc.util;

import com.pelledex.minipaynfc.paytask.IntegrateUtils;
import com.pelledex.util.nfccardmanager.AlgorithmSupport;

public class EncryptAndDecrypt {
	/**
	 * RSA with PKCS#1 padding under a public key in X.509 (DER) form; null on failure.
	 */
	public static byte[] encPK(byte[] data, byte[] x509Key) {
		return IntegrateUtils.encPK(data, x509Key);
	}

	/**
	 * Triple DES, ECB, zero padding; null on failure.
	 */
	public static byte[] encDES3(byte[] data, byte[] key) {
		return AlgorithmSupport.encDES3(data, key);
	}

	public static byte[] decDES3(byte[] data, byte[] key) {
		return AlgorithmSupport.decDES3(data, key);
	}
}
