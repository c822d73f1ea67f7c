package com.pelledex.util.jwbaseutil;

import com.braratro.securitykeyboard.SecurityKeyboard;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Hex, byte and date helpers shared by the card layer and the pay task.
 */
public class JWBaseUtil {

    /**
     * "1A2B" gives {0x1A, 0x2B} and "" an empty array. Null, odd-length or non-hex input gives null.
     */
    public static byte[] hex2byte(String hex) {
        if (hex != null && hex.length() == 0) {
            return new byte[0];
        }
        return SecurityKeyboard.hexStringToBytes(hex);
    }

    /**
     * Upper-case hex, two characters a byte; an empty array gives "".
     */
    public static String byte2hex(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        if (length == 0) {
            return "";
        }
        return SecurityKeyboard.bytesToHexString2(data, offset, length);
    }

    /**
     * The bytes read as ASCII text: {0x41, 0x31} gives "A1".
     */
    public static String hex2Ascii(byte[] data) {
        return new String(data, java.nio.charset.Charset.forName("US-ASCII"));
    }

    /**
     * The hex of the text's bytes: "CMD" gives "434D44".
     */
    public static String StringToAsciiString(String text) {
        return byte2hex(text.getBytes(java.nio.charset.Charset.forName("UTF-8")));
    }

    /**
     * Bytes from index begin up to, not including, end.
     */
    public static byte[] SubBytes(byte[] data, int begin, int end) {
        return Arrays.copyOfRange(data, begin, end);
    }

    /**
     * Big-endian and unsigned: {0x01, 0x00} gives 256.
     */
    public static int Bytes2Int(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static boolean convertIntToBoolean(int value) {
        return value != 0;
    }

    /**
     * Today as yyyyMMdd.
     */
    public static String getCurDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Now as HHmmss.
     */
    public static String getCurTime() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    /**
     * An amount in fen, read in the given radix, as yuan with two decimals: "000000001050" gives
     * "10.50".
     */
    public static String stringMoneyTrans(String amount, int radix) {
        long fen = Long.parseLong(amount, radix);
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
