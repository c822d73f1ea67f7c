/*
 * Fixes the behaviour of the shared helpers: hex, BCD and number conversions, triple DES with zero
 * padding and the different key lengths, and RSA with an X.509 key or with a modulus and exponent.
 * Each RSA result is checked by decrypting it with the JDK.
 */
package com.unionpay.minipay.nfc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelledex.minipaynfc.paytask.IntegrateUtils;
import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.pelledex.util.nfccardmanager.AlgorithmSupport;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import org.junit.Test;

/** The hex, BCD, 3DES and RSA rules of the foundation utilities. */
public class UtilRulesTest {

    private static byte[] hex(String s) {
        return JWBaseUtil.hex2byte(s);
    }

    /**
     * Decrypts with the JDK's PKCS#1 v1.5 RSA, so the helpers' ciphertext is checked against a
     * standard implementation and not against the helpers themselves.
     */
    private static byte[] rsaDecrypt(KeyPair pair, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return cipher.doFinal(data);
    }

    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key makes every ciphertext 128 bytes, the length asserted below.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void hexAndBcdConversions() {
        assertArrayEquals(new byte[] {0x1A, (byte) 0xFF}, hex("1aFF"));
        assertArrayEquals(new byte[0], hex(""));
        // Odd-length input and input that is not hex both give null, while empty input gives an
        // empty array.
        assertNull(hex("123"));
        assertNull(hex("1G"));
        assertEquals("1AFF", JWBaseUtil.byte2hex(new byte[] {0x1A, (byte) 0xFF}));
        assertEquals("", JWBaseUtil.byte2hex(new byte[0]));
        // Only the first 4 ASCII characters are packed, two per byte, so "0A1B99" gives 0A 1B. A
        // length of 3 gives null.
        assertArrayEquals(new byte[] {0x0A, 0x1B}, ASCAndBCD.ASCII_To_BCD("0A1B99".getBytes(), 4));
        assertNull(ASCAndBCD.ASCII_To_BCD("0A1B".getBytes(), 3));
        assertEquals("434D44", JWBaseUtil.StringToAsciiString("CMD"));
        // Bytes are read big-endian and unsigned: 01 00 is 256 and FF FF is 65535, not -1.
        assertEquals(256, JWBaseUtil.Bytes2Int(new byte[] {0x01, 0x00}));
        assertEquals(65535, JWBaseUtil.Bytes2Int(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        // With 10 the digits are read as decimal fen, so 1050 becomes 10.50.
        assertEquals("10.50", JWBaseUtil.stringMoneyTrans("000000001050", 10));
        assertEquals("0.07", JWBaseUtil.stringMoneyTrans("07", 16));
    }

    @Test
    public void tripleDesRoundTripPadsWithZeros() {
        byte[] key16 = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] data = "12345".getBytes();
        byte[] enc = EncryptAndDecrypt.encDES3(data, key16);
        // Five bytes are zero-padded to one 8-byte block, and decryption returns the padding as
        // well as the five bytes.
        assertEquals(8, enc.length);
        assertArrayEquals(hex("3132333435000000"), EncryptAndDecrypt.decDES3(enc, key16));
        // K1 K2 is K1 K2 K1
        assertArrayEquals(enc, IntegrateUtils.encDES3(data, hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF")));
        // K1 = K2 is single DES: the published "Now is t" vector
        assertEquals("3FA40E8A984D4815", JWBaseUtil.byte2hex(AlgorithmSupport.encDES3(
                hex("4E6F772069732074"), hex("0123456789ABCDEF0123456789ABCDEF"))));
        // Ciphertext whose length is not a multiple of 8 bytes gives null.
        assertNull(AlgorithmSupport.decDES3(new byte[5], key16));
    }

    @Test
    public void rsaWithX509KeyAndWithModulusExponent() throws Exception {
        KeyPair pair = rsaPair();
        byte[] data = hex("0612345FFFFFFFFF");
        byte[] enc = EncryptAndDecrypt.encPK(data, pair.getPublic().getEncoded());
        assertEquals(128, enc.length);
        assertArrayEquals(data, rsaDecrypt(pair, enc));
        // Bytes that are not an encoded public key give null.
        assertNull(IntegrateUtils.encPK(data, new byte[] {1, 2, 3}));

        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        // The modulus is passed as hex and the exponent as decimal, matching the radixes of the
        // toString calls here.
        String encHex = AlgorithmSupport.encryptPubKey("0612345FFFFFFFFF",
                pub.getModulus().toString(16), pub.getPublicExponent().toString());
        assertArrayEquals(data, rsaDecrypt(pair, hex(encHex)));
    }
}
