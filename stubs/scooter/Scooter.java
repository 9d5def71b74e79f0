// Stand-in for the electric scooter, a device these machines lack. It is heard by the FastBle
// stand-in (com.clj.fastble.BleManager) while in range and speaks the framing that ESPackage's
// comment writes down. Its password starts from the system property scooter.password (123456
// when unset). Every reply is computed from what was written to it and its state.
package scooter;

import java.util.Arrays;

public class Scooter {

    public static final String SERVICE = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String WRITE = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String NOTIFY = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    private static final int START = 0xA5;
    // deviceStatus: 0x80 light, 0x40 miles, 0x20 push (zero-start), 0x10 cruise, low nibble gear.
    // deviceStatus2: 0x40 reset flag, low nibble gear mode (3 or 5).
    private static final int RESET = 0x40;
    private static final int DEFAULT_STATUS = 0x01;
    private static final int DEFAULT_STATUS2 = 0x03;
    private static final int DEFAULT_ASSIST = 3;
    private static final int DEFAULT_BRAKE = 1;

    /** What the radio does with the scooter's side of a link. */
    public interface Link {
        void send(byte[] frame);

        void lost();
    }

    private static Scooter instance = new Scooter();

    private final String name = "lsrt-ES01";
    private final String mac = "C8:FD:19:0A:21:5E";
    private String password = System.getProperty("scooter.password", "123456");
    private boolean inRange = true;
    private Link link;
    private boolean notifying;

    private int battery = 80;
    private int speed; // km/h
    private int trip; // this trip, as the frame carries it
    private int total; // total distance, as the frame carries it
    private int travelTime;
    private int errorType;
    private int deviceStatus = DEFAULT_STATUS;
    private int assist = DEFAULT_ASSIST;
    private int brake = DEFAULT_BRAKE;
    private int deviceStatus2 = DEFAULT_STATUS2;
    private int sequence;

    /** The scooter the radio hears. */
    public static Scooter get() {
        return instance;
    }

    /** Puts a new scooter, in its first state, in range in place of the old one. */
    public static Scooter reset() {
        instance = new Scooter();
        return instance;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getPassword() {
        return password;
    }

    public boolean isInRange() {
        return inRange;
    }

    public boolean isLinked() {
        return link != null;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public int getDeviceStatus2() {
        return deviceStatus2;
    }

    public int getAssist() {
        return assist;
    }

    public int getBrake() {
        return brake;
    }

    /** Out of range, a linked scooter loses its link and is heard no more. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** The scooter ends the link itself. */
    public void dropLink() {
        Link lost = link;
        disconnect();
        if (lost != null) {
            lost.lost();
        }
    }

    public void setSpeed(int kmPerHour) {
        speed = kmPerHour;
        sendStatus();
    }

    public void setBattery(int percent) {
        battery = percent;
        sendStatus();
    }

    public void setTrip(int trip) {
        this.trip = trip;
        sendStatus();
    }

    public void setTotal(int total) {
        this.total = total;
        sendStatus();
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
        sendStatus();
    }

    public void setMiles(boolean miles) {
        deviceStatus = miles ? deviceStatus | 0x40 : deviceStatus & ~0x40;
        sendStatus();
    }

    public void setGearMode(int steps) {
        deviceStatus2 = (deviceStatus2 & 0xF0) | steps;
        sendStatus();
    }

    /** Sends a status frame as given, such as one with a faulty reading. */
    public void sendFrame(byte[] frame) {
        if (link != null && notifying) {
            link.send(frame);
        }
    }

    // The radio's side.

    public void connect(Link link) {
        this.link = link;
    }

    public void disconnect() {
        link = null;
        notifying = false;
    }

    public void enableNotify() {
        notifying = true;
        sendStatus();
    }

    /** A frame the app wrote: start, code, four address bytes, sequence, length, payload. */
    public void receive(byte[] frame) {
        if (frame.length < 8 || (frame[0] & 0xFF) != START) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(frame, 8, 8 + (frame[7] & 0xFF));
        switch (frame[1]) {
            case 2:
                reply(2, digits(payload).equals(password));
                break;
            case 3:
                password = digits(payload);
                reply(3, true);
                break;
            case 5:
                deviceStatus = payload[0] & 0xFF;
                assist = payload[1] & 0xFF;
                brake = payload[2] & 0xFF;
                deviceStatus2 = payload[3] & 0xFF;
                if ((deviceStatus2 & RESET) != 0) {
                    deviceStatus = DEFAULT_STATUS;
                    assist = DEFAULT_ASSIST;
                    brake = DEFAULT_BRAKE;
                    deviceStatus2 = DEFAULT_STATUS2;
                }
                sendStatus();
                break;
            default:
                break;
        }
    }

    /** The app sends each password character as one byte holding its digit. */
    private static String digits(byte[] payload) {
        StringBuilder sb = new StringBuilder();
        for (byte b : payload) {
            sb.append(Character.forDigit(b, 16));
        }
        return sb.toString();
    }

    private void reply(int code, boolean accepted) {
        if (link != null) {
            link.send(new byte[]{(byte) START, (byte) code, (byte) (accepted ? 0x01 : 0x00)});
        }
    }

    private void sendStatus() {
        if (link == null || !notifying) {
            return;
        }
        int speedField = speed * 10 + speedOffset(sequence);
        link.send(new byte[]{(byte) START, 1, 15, (byte) battery,
                (byte) (speedField >> 8), (byte) speedField, (byte) (trip >> 8), (byte) trip,
                (byte) (total >> 8), (byte) total, (byte) (travelTime >> 8), (byte) travelTime,
                (byte) errorType, (byte) deviceStatus, (byte) assist, (byte) brake,
                (byte) deviceStatus2, (byte) sequence});
        sequence = (sequence + 1) & 0xFF;
    }

    /**
     * The offset added to the speed field, keyed by the frame's sequence byte: add 0xAD, XOR
     * 0x20, 0x31 and 0x42, add 0x51, XOR 0xBC, keep the low byte.
     */
    private static int speedOffset(int sequence) {
        int code = ((sequence & 0xFF) + 0xAD) ^ 0x20 ^ 0x31 ^ 0x42;
        return ((code + 0x51) ^ 0xBC) & 0xFF;
    }
}
