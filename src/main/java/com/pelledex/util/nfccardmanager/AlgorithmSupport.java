package com.pelledex.util.nfccardmanager;

import com.braratro.securitykeyboard.SecurityKeyboard;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 3DES and RSA that the pay task, the portal clients and the card layer share.
 */
public class AlgorithmSupport {

    /**
     * Triple DES in ECB mode with a 16-byte (K1 K2 K1) or 24-byte key. The data is padded with
     * zero bytes to a multiple of 8. Returns null on any failure.
     */
    public static byte[] encDES3(byte[] data, byte[] key) {
        int length = (data.length + 7) / 8 * 8;
        return des3(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, length), key);
    }

    /**
     * The reverse of encDES3. The zero padding stays on the result. Returns null on any failure,
     * such as data that is not a multiple of 8 bytes.
     */
    public static byte[] decDES3(byte[] data, byte[] key) {
        return des3(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] des3(int mode, byte[] data, byte[] key) {
        try {
            byte[] fullKey = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) {
                System.arraycopy(key, 0, fullKey, 16, 8);
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(fullKey, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA with PKCS#1 padding under the key with the given hex modulus and decimal exponent. The
     * data and the result are hex. Returns null on any failure.
     */
    public static String encryptPubKey(String hexData, String modulus, String exponent) {
        try {
            byte[] encData = encRSA(JWBaseUtil.hex2byte(hexData),
                    SecurityKeyboard.getPublicKey(modulus, exponent));
            return encData == null ? null : JWBaseUtil.byte2hex(encData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA with PKCS#1 padding. Returns null on any failure.
     */
    public static byte[] encRSA(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
