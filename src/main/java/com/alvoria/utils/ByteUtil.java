/*
 * Converts between a byte, its eight-element bit array, a binary string and hex text.
 * byteTobitArray, bitArrayToString and bitToByte round-trip, so a byte can be split, one bit
 * changed and packed again.
 */
package com.alvoria.utils;

/**
 * Bit and hex helpers for the scooter's frames. A bit array has 8 elements, element 0 the most
 * significant bit.
 */
public class ByteUtil {

    public static byte[] byteTobitArray(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Shifting right by 7 - i puts the top bit first, so 0x82 gives 1,0,0,0,0,0,1,0.
            bits[i] = (byte) ((b >> (7 - i)) & 0x01);
        }
        return bits;
    }

    /**
     * "0" or "1" for each element, in array order.
     */
    public static String bitArrayToString(byte[] bits) {
        StringBuilder sb = new StringBuilder();
        for (byte bit : bits) {
            sb.append(bit == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * The inverse of bitArrayToString: the first character is the most significant bit.
     */
    public static byte bitToByte(String bits) {
        // parseInt reads the string as an unsigned value up to 255, and the cast folds it into a
        // signed byte, so "10100101" becomes (byte) 0xA5.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * The value of the last n elements of bits, copied into buffer (which holds n elements);
     * with n 4, the low nibble.
     */
    public static int bitArrayToInt(byte[] bits, byte[] buffer, int n) {
        // buffer must hold exactly n elements, because every element is shifted in. For 0xA5 and n
        // 4, the last four bits 0,1,0,1 give 5.
        System.arraycopy(bits, bits.length - n, buffer, 0, n);
        int value = 0;
        for (byte bit : buffer) {
            value = (value << 1) | bit;
        }
        return value;
    }

    /**
     * Two hex digits a byte, no separator.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits, so 0xAB prints as ab.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
