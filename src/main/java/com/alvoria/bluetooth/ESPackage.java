/*
 * Builds outgoing frames and recognises incoming ones. An instance holds one command's code,
 * address, sequence and payload, and getEncodedData lays them out byte by byte. The static
 * isHave... checks test only the start byte, the code and a minimum length. A receiver can try
 * them one after another on each notification to choose a parser.
 */
package com.alvoria.bluetooth;

/**
 * The scooter's frames.
 *
 * Frames the app writes (on ...0002):
 *   [0] START, [1] command code (2 connect password, 3 new password, 5 parameters),
 *   [2..5] the four address bytes, [6] sequence number, [7] payload length, [8..] payload.
 *
 * Frames the scooter sends (on ...0003) start with START and a code:
 *   code 1, status (18 bytes): [2] payload length 15, [3] battery %, [4-5] speed, [6-7] this trip,
 *     [8-9] total distance, [10-11] travel time, [12] errorType, [13] deviceStatus,
 *     [14] assist, [15] brake, [16] deviceStatus2, [17] sequence; two-byte fields high byte first.
 *   code 2, connect-password reply, and code 3, password-change reply (3 bytes):
 *     [2] result, 0x01 accepted.
 */
public class ESPackage {

    public static final int START = 0xA5;
    public static final int CODE_STATUS = 1;
    public static final int CODE_PASSWORD = 2;
    public static final int CODE_UPDATE_PASSWORD = 3;
    public static final int STATUS_LENGTH = 18;

    private final int commandCode;
    private final byte[] address;
    private final int sequenceNo;
    private final byte[] data;

    public ESPackage(int commandCode, byte[] address, int sequenceNo, byte[] data) {
        this.commandCode = commandCode;
        this.address = address;
        this.sequenceNo = sequenceNo;
        this.data = data;
    }

    /**
     * The frame is the 8 header bytes plus the payload, so a 6-byte password gives 14 bytes. Only
     * the first four address bytes are copied, and arraycopy throws if address holds fewer. The
     * sequence and the payload length are cut to their low byte, so sequence 255 is written as
     * 0xFF.
     */
    public byte[] getEncodedData() {
        byte[] frame = new byte[8 + data.length];
        frame[0] = (byte) START;
        frame[1] = (byte) commandCode;
        System.arraycopy(address, 0, frame, 2, 4);
        frame[6] = (byte) sequenceNo;
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        return frame;
    }

    public static boolean isHavePackageHeader(byte[] data) {
        return isHeader(data, CODE_STATUS, STATUS_LENGTH);
    }

    public static boolean isHavePasswordHeader(byte[] data) {
        return isHeader(data, CODE_PASSWORD, 3);
    }

    public static boolean isHaveUpdatePasswordHeader(byte[] data) {
        return isHeader(data, CODE_UPDATE_PASSWORD, 3);
    }

    private static boolean isHeader(byte[] data, int code, int length) {
        // START is masked because 0xA5 is negative as a signed byte, while the small codes compare
        // directly. Null and arrays shorter than length fail; longer arrays pass.
        return data != null && data.length >= length
                && (data[0] & 0xFF) == START && data[1] == code;
    }
}
