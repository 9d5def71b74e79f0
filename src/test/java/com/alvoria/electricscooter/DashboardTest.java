/*
 * Drives a connected MainActivity through Host and checks what the dashboard shows and what each
 * button writes. Every test connects in @Before and destroys its activities in @After. Tests
 * either set values on the scooter or send raw status frames, then call host.idle() so
 * MainActivity handles them on the main looper. Button tests read the scooter's deviceStatus bits
 * back to see what the app wrote, and count MainActivity's write log lines to prove that nothing
 * was sent.
 */
package com.alvoria.electricscooter;

import static com.alvoria.electricscooter.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 to 10: the live dashboard and its buttons, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Host host = new Host();
    private MainActivity main;

    @Before
    public void connect() {
        main = host.connect();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Returns the mipmap resource id the ImageView's current drawable was created from, so icon
     * changes are asserted by resource id.
     */
    private int image(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts MainActivity's log lines that start with write-->. The tests read each such line as
     * one written frame, so equal counts before and after a tap mean nothing was written.
     */
    private int writes() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            count += item.msg.startsWith("write-->") ? 1 : 0;
        }
        return count;
    }

    /**
     * Each tap is followed by idle, so the written frame and the scooter's reply are handled
     * before any assertion.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        host.idle();
    }

    /** A tap at the gear's limit sends no frame. */
    private void clickAtLimit(int id) {
        int sent = writes();
        click(id);
        assertEquals(sent, writes());
    }

    /** A status frame as ESPackage lays it out, with the given speed field and sequence. */
    private void frame(int speedField, int sequence) {
        // Bytes follow ESPackage's status layout: battery 50, the speed field high byte first,
        // zero distances, time and errors, deviceStatus 0x01, assist 3, brake 1, deviceStatus2
        // 0x03, then the sequence.
        host.scooter.sendFrame(new byte[]{(byte) 0xA5, 1, 15, 50, (byte) (speedField >> 8),
                (byte) speedField, 0, 0, 0, 0, 0, 0, 0, 0x01, 3, 1, 0x03, (byte) sequence});
        host.idle();
    }

    @Test
    public void statusFramesFillTheDashboard() {
        host.scooter.setSpeed(30);
        host.scooter.setBattery(90);
        host.scooter.setTrip(100);
        host.scooter.setTotal(1000);
        host.idle();
        // The dashboard must show the speed as given, the battery with a percent sign, and the
        // trip and odometer as the app converts them from the scooter's values.
        assertEquals("30", text(main, R.id.speed_text));
        assertEquals("90%", text(main, R.id.battery_current_value_text));
        assertEquals("22.0", text(main, R.id.trip_value_text));
        assertEquals("2200", text(main, R.id.odo_value_text));
        // Kilometre units are expected until the scooter reports miles.
        assertEquals("Km/h", text(main, R.id.km_per_hour_text));
        assertEquals("Km", text(main, R.id.trip_unit_text));
        assertEquals(R.mipmap.btn_3_1, image(R.id.gear_image));
        assertEquals(R.mipmap.btn_dengg, image(R.id.light_button));
        assertEquals(R.mipmap.btn_yuandi, image(R.id.run_mode_button));
        // No error flags are set, so the error button stays hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.error_button).getVisibility());

        // Changes in one batch: miles switch both unit labels, gear mode 5 switches to the
        // five-gear icons, and flag 0x80 alone makes the error button show.
        host.scooter.setSpeed(12);
        host.scooter.setMiles(true);
        host.scooter.setGearMode(5);
        host.scooter.setErrorType(0x80);
        host.idle();
        assertEquals("12", text(main, R.id.speed_text));
        assertEquals("MPH", text(main, R.id.km_per_hour_text));
        assertEquals("Mile", text(main, R.id.trip_unit_text));
        assertEquals(R.mipmap.btn_5_1, image(R.id.gear_image));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_button).getVisibility());
    }

    @Test
    public void speedIsDecodedWithTheSequenceOffset() {
        // A speed field of 543 with sequence 0 shows 30, and 100 shows 0, so the raw field is
        // never displayed as it is.
        frame(543, 0);
        assertEquals("30", text(main, R.id.speed_text));
        frame(100, 0);
        assertEquals("0", text(main, R.id.speed_text));
    }

    @Test
    public void dialBandAndPointerFollowTheSpeed() {
        // Each pair is a speed and its dial band. Speeds on a band's upper edge (20, 80) stay in
        // the lower band, and one more moves up.
        int[][] bands = {{20, R.mipmap.img_bp_20}, {21, R.mipmap.img_bp_40},
                {80, R.mipmap.img_bp_80}, {81, R.mipmap.img_bp_100}};
        for (int[] band : bands) {
            host.scooter.setSpeed(band[0]);
            host.idle();
            assertEquals(band[1], image(R.id.meter_disc_image));
        }
        host.scooter.setSpeed(10);
        host.idle();
        // The pointer must sit at -21 degrees at speed 10 and at 22 degrees at 30; the zero delta
        // requires the exact angle.
        assertEquals(-21f, main.findViewById(R.id.pointer_image).getRotation(), 0f);
        host.scooter.setSpeed(30);
        host.idle();
        assertEquals(22f, main.findViewById(R.id.pointer_image).getRotation(), 0f);
    }

    @Test
    public void batteryBandsFollowTheCharge() {
        // Charge 20 still shows the empty band and 80 the middle one; 21 and 81 move up.
        int[][] bands = {{20, R.mipmap.img_cdc_0}, {21, R.mipmap.img_cdc_40},
                {80, R.mipmap.img_cdc_40}, {81, R.mipmap.img_cdc_100}};
        for (int[] band : bands) {
            host.scooter.setBattery(band[0]);
            host.idle();
            assertEquals(band[1], image(R.id.battery_disc_image));
        }
    }

    @Test
    public void tripAndOdoAreCapped() {
        // 65535 is the largest two-byte field. The trip shows it with one decimal as 6553.5, and
        // the odometer shows it whole.
        host.scooter.setTrip(65535);
        host.scooter.setTotal(65535);
        host.idle();
        assertEquals("6553.5", text(main, R.id.trip_value_text));
        assertEquals("65535", text(main, R.id.odo_value_text));
    }

    @Test
    public void lightButtonSwitchesTheLightAndHoldsItsIcon() {
        host.scooter.setBattery(50);
        // No idle after this tap, so the icon has to change at once, before any queued frame is
        // handled.
        main.findViewById(R.id.light_button).performClick();
        assertEquals(R.mipmap.btn_deng_hl, image(R.id.light_button));
        // The stale frame sent before the tap arrives first and must not undo the icon.
        shadowOf(main.getMainLooper()).runOneTask();
        assertEquals(R.mipmap.btn_deng_hl, image(R.id.light_button));
        // Running the rest delivers the written frame, and the light bit 0x80 must be set in both
        // status bytes.
        host.idle();
        assertEquals(0x80, host.scooter.getDeviceStatus() & 0x80);
        assertEquals(0x80, host.scooter.getDeviceStatus2() & 0x80);
        // The second tap comes 3.1 s later and must switch the icon back and clear the light bit.
        host.idleFor(3100);
        click(R.id.light_button);
        assertEquals(R.mipmap.btn_dengg, image(R.id.light_button));
        assertEquals(0, host.scooter.getDeviceStatus() & 0x80);
    }

    @Test
    public void runModeButtonSwitchesPushMode() {
        // Push mode sets bit 0x20 of deviceStatus and swaps the walking and riding images; a
        // second tap clears the bit.
        click(R.id.run_mode_button);
        assertEquals(R.mipmap.btn_zhutui, image(R.id.run_mode_button));
        assertEquals(View.VISIBLE, main.findViewById(R.id.walking_image).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.riding_image).getVisibility());
        assertEquals(0x20, host.scooter.getDeviceStatus() & 0x20);
        click(R.id.run_mode_button);
        assertEquals(R.mipmap.btn_yuandi, image(R.id.run_mode_button));
        assertEquals(0, host.scooter.getDeviceStatus() & 0x20);
    }

    @Test
    public void gearStepsWithinThreeAndSendsNothingAtALimit() {
        // The gear is the low nibble of deviceStatus. In three-gear mode it runs from 1 to 3, and
        // a tap past either end writes nothing.
        click(R.id.plus_button);
        assertEquals(R.mipmap.btn_3_2, image(R.id.gear_image));
        assertEquals(2, host.scooter.getDeviceStatus() & 0x0F);
        click(R.id.plus_button);
        // A third plus at gear 3 must write no frame; the icon and the nibble stay at 3.
        clickAtLimit(R.id.plus_button);
        assertEquals(R.mipmap.btn_3_3, image(R.id.gear_image));
        assertEquals(3, host.scooter.getDeviceStatus() & 0x0F);
        click(R.id.minus_button);
        click(R.id.minus_button);
        // Two minus taps reach gear 1, and a third writes nothing.
        clickAtLimit(R.id.minus_button);
        assertEquals(1, host.scooter.getDeviceStatus() & 0x0F);
    }

    @Test
    public void gearStepsToFiveInFiveStepMode() {
        // After gear mode 5 arrives, four plus taps reach gear 5, and the fifth writes nothing.
        host.scooter.setGearMode(5);
        host.idle();
        for (int i = 0; i < 4; i++) {
            click(R.id.plus_button);
        }
        clickAtLimit(R.id.plus_button);
        assertEquals(R.mipmap.btn_5_5, image(R.id.gear_image));
        assertEquals(5, host.scooter.getDeviceStatus() & 0x0F);
    }

    @Test
    public void errorButtonListsTheSetFlags() {
        // 0x42 sets two flags. The dialog lists one line per set flag, each ending in a newline:
        // 0x02 for the hall sensor, then 0x40 for communication.
        host.scooter.setErrorType(0x42);
        host.idle();
        click(R.id.error_button);
        assertEquals("Error information", shadowOf(host.dialog()).getTitle().toString());
        assertEquals("Motor hall sensor fault\nCommunication fault\n",
                shadowOf(host.dialog()).getMessage().toString());
    }

    @Test
    public void noErrorFlagSaysNoError() {
        // With errorType 0 the message is No error alone, with no trailing newline.
        click(R.id.error_button);
        assertEquals("No error", shadowOf(host.dialog()).getMessage().toString());
    }

    @Test
    public void backTwiceLeavesTheAppAndDropsTheLink() {
        // The first back press only shows a toast and leaves the activity running; the second
        // finishes it.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Destroying the activities must drop the link, and no screen, such as a new search, may
        // be requested afterwards.
        host.close();
        host.idle();
        assertFalse(host.scooter.isLinked());
        assertNull(host.next());
    }
}
