/*
 * Checks the bit helpers and ESPackage's frame building and header checks against hand-written
 * byte arrays, without starting any activity. Each test asserts exact bytes, so a change to bit
 * order or to the frame layout fails here.
 */
package com.alvoria.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvoria.utils.ByteUtil;

import org.junit.Test;

/**
 * The bit rules and the frames that the dashboard, the settings and the password rest on.
 */
public class ProtocolTest {

    private static final byte[] ADDRESS = {0, 0, 0, 1};

    @Test
    public void bitArraysRunFromTheMostSignificantBit() {
        // 0x82 has only bits 7 and 1 set, so elements 0 and 6 are 1.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 1, 0}, ByteUtil.byteTobitArray((byte) 0x82));
        byte[] bits = ByteUtil.byteTobitArray((byte) 0xA5);
        assertEquals("10100101", ByteUtil.bitArrayToString(bits));
        assertEquals((byte) 0xA5, ByteUtil.bitToByte(ByteUtil.bitArrayToString(bits)));
        // The low nibble of 0xA5 is 0101, which is 5.
        assertEquals(5, ByteUtil.bitArrayToInt(bits, new byte[4], 4));
        assertEquals("0fab", ByteUtil.bytesToHexString(new byte[]{0x0F, (byte) 0xAB}));
    }

    @Test
    public void writtenFramesCarryCodeAddressSequenceLengthAndPayload() {
        // A command 2 frame: start, code, four address bytes, sequence 7, length 6, then the
        // payload unchanged.
        assertArrayEquals(new byte[]{(byte) 0xA5, 2, 0, 0, 0, 1, 7, 6, 1, 2, 3, 4, 5, 6},
                new ESPackage(2, ADDRESS, 7, new byte[]{1, 2, 3, 4, 5, 6}).getEncodedData());
        // Sequence 0 still takes its byte, so the payload always starts at index 8.
        assertArrayEquals(new byte[]{(byte) 0xA5, 3, 0, 0, 0, 1, 0, 6, 6, 5, 4, 3, 2, 1},
                new ESPackage(3, ADDRESS, 0, new byte[]{6, 5, 4, 3, 2, 1}).getEncodedData());
        // Sequence 255 comes out as the byte 0xFF, and the four-byte payload gives length 4.
        assertArrayEquals(new byte[]{(byte) 0xA5, 5, 0, 0, 0, 1, (byte) 255, 4, (byte) 0x81, 3, 1, (byte) 0x83},
                new ESPackage(5, ADDRESS, 255, new byte[]{(byte) 0x81, 3, 1, (byte) 0x83}).getEncodedData());
    }

    @Test
    public void eachHeaderCheckTakesOnlyItsOwnFrame() {
        byte[] status = new byte[18];
        status[0] = (byte) 0xA5;
        status[1] = 1;
        byte[] password = {(byte) 0xA5, 2, 1};
        byte[] update = {(byte) 0xA5, 3, 1};
        // A zero-filled 18-byte array with the right start and code is enough, because the payload
        // is not examined.
        assertTrue(ESPackage.isHavePackageHeader(status));
        assertFalse(ESPackage.isHavePackageHeader(password));
        // Start and code alone are not enough: three bytes with code 1 fall short of the 18-byte
        // minimum.
        assertFalse(ESPackage.isHavePackageHeader(new byte[]{(byte) 0xA5, 1, 15}));
        assertTrue(ESPackage.isHavePasswordHeader(password));
        assertFalse(ESPackage.isHavePasswordHeader(status));
        assertFalse(ESPackage.isHavePasswordHeader(update));
        assertTrue(ESPackage.isHaveUpdatePasswordHeader(update));
        assertFalse(ESPackage.isHaveUpdatePasswordHeader(password));
        // A wrong start byte fails even with the right code and length.
        assertFalse(ESPackage.isHaveUpdatePasswordHeader(new byte[]{0x5A, 3, 1}));
    }
}
