/*
 * Checks, parses and prints hex text for tag ids. Parsing then printing gives back any even-length
 * upper-case text.
 */
package com.fenraro.llrplib;

/**
 * Conversions between tag ids written as hex text and the bytes sent to and read from a reader.
 */
public class LLRPUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static boolean validHexString(String text) {
        if (text == null || text.length() == 0)
            return false;
        for (int i = 0; i < text.length(); i++) {
            // Character.digit gives -1 for a character that is not a hex digit in either case.
            if (Character.digit(text.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }

    /** An odd number of digits is read as if led by a 0. */
    public static byte[] hexStringToBytes(String text) {
        if (text.length() % 2 != 0)
            text = "0" + text;
        int length = text.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each pair gives the high nibble, then the low one: "A5" is (10 << 4) + 5 = 165,
            // stored as byte -91, and "ABC" is read as 0A BC.
            bytes[i] = (byte) ((Character.digit(text.charAt(2 * i), 16) << 4) + Character.digit(text.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that >> copies in, so -91 prints as A then 5.
            text.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return text.toString();
    }
}
