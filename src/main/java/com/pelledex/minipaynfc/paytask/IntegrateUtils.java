package com.pelledex.minipaynfc.paytask;

import com.pelledex.util.nfccardmanager.AlgorithmSupport;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key, random and length helpers of the pay task.
 */
public class IntegrateUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random string of count hex characters.
     */
    public static String getRandomString(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(NfcPayTask.HEX[RANDOM.nextInt(16)]);
        }
        return builder.toString();
    }

    /**
     * Two bytes, big-endian: 0x0102 gives {1, 2}.
     */
    public static byte[] intToByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * RSA with PKCS#1 padding under a public key in X.509 (DER) form. Returns null on any failure.
     */
    public static byte[] encPK(byte[] data, byte[] x509Key) {
        try {
            return AlgorithmSupport.encRSA(data,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Key)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encDES3(byte[] data, byte[] key) {
        return AlgorithmSupport.encDES3(data, key);
    }

    public static byte[] decDES3(byte[] data, byte[] key) {
        return AlgorithmSupport.decDES3(data, key);
    }
}
