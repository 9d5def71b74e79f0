/*
 * Tests of the settings screen. Before each test Host connects MainActivity, and after it Host is
 * closed. open() taps the settings button and takes the SettingActivity that starts. The tests
 * then edit rows of its list and check both the screen and what host.scooter reports. The helpers
 * find rows by list position and find option buttons by resource names built from the option count
 * and the index. The tests therefore depend on the row order given in titles and on those id
 * names. Edits reach the scooter only when the title bar's right button is pressed.
 */
package com.alvoria.electricscooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 11 to 14 and 18: the settings screen, the password and the factory reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new SettingsTest for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    private MainActivity main;
    private SettingActivity settings;

    @Before
    public void connect() {
        main = host.connect();
    }

    @After
    public void close() {
        host.close();
    }

    private void open() {
        main.findViewById(R.id.setting_button).performClick();
        // The cast throws ClassCastException if the settings button started some other activity.
        settings = (SettingActivity) host.next();
        host.idleFor(100);
    }

    private View row(int position) {
        // getChildAt indexes the views the ListView has laid out, not adapter positions, and gives
        // null for a row that isn't shown. The tests reach row 12, so every row must fit on
        // screen.
        return ((ListView) settings.findViewById(R.id.dp_list_view)).getChildAt(position);
    }

    private void clickRow(int position) {
        ((ListView) settings.findViewById(R.id.dp_list_view)).performItemClick(row(position), position, position);
        host.idle();
    }

    /** Taps an option of an option row; options is the row's option count. */
    private void choose(int position, int options, int index) {
        // For example, options 3 and index 2 give the name multi_option_item_3_2. getIdentifier
        // returns 0 when no id has that name.
        int id = settings.getResources().getIdentifier("multi_option_item_" + options + "_" + index,
                "id", settings.getPackageName());
        row(position).findViewById(id).performClick();
        host.idleFor(100);
    }

    private boolean chosen(int position, int index) {
        // The name is always built with a count of 2, so this works only on two-option rows such
        // as the password switch at row 9.
        int id = settings.getResources().getIdentifier("multi_option_item_2_" + index, "id",
                settings.getPackageName());
        return ((OptionItemLayout) row(position).findViewById(id)).getSelected();
    }

    private String title(int position) {
        // This reads the row's first child as its title, and the callers skip the rows whose entry
        // in titles is null.
        return ((TextView) ((android.view.ViewGroup) row(position)).getChildAt(0)).getText().toString();
    }

    private void finish() {
        // title_right is the Finish button. The first test shows that it is invisible until a row
        // is edited.
        settings.findViewById(R.id.title_right).performClick();
        host.idle();
    }

    @Test
    public void settingsShowTheDeviceValuesAndSendTheEditedRows() {
        open();
        // A null entry is a row whose title is not checked, but the count check below still covers
        // all 13 rows.
        String[] titles = {"Assist strength", "Energy recovery brake", null, "Factory settings",
                "Cruise control", "Gear mode", "Distance unit", "Zero start", null,
                "Bluetooth password", "Change password", null, "Restore factory settings"};
        assertEquals(titles.length, ((ListView) settings.findViewById(R.id.dp_list_view)).getCount());
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] != null) {
                assertEquals(titles[i], title(i));
            }
        }
        TextView assist = row(0).findViewById(R.id.normal_two_text_one_arrow_item_right_text);
        assertEquals("3", assist.getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.title_right).getVisibility());

        clickRow(0);
        host.type("9");
        // The dialog must refuse 9 and accept 4 as an assist strength.
        assertFalse(host.canConfirm());
        host.type("4");
        assertTrue(host.canConfirm());
        host.confirm();
        host.idleFor(100);
        assertEquals("4", ((TextView) row(0).findViewById(R.id.normal_two_text_one_arrow_item_right_text)).getText().toString());
        // The brake row has three options, and index 2 is expected to arrive as brake 2.
        choose(1, 3, 2);
        TextView finish = settings.findViewById(R.id.title_right);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals("Finish", finish.getText().toString());
        finish();
        assertEquals(4, host.scooter.getAssist());
        assertEquals(2, host.scooter.getBrake());
    }

    @Test
    public void rowsBecomeTheParameterFrameAndANewGearModeStartsAtGearOne() {
        main.findViewById(R.id.plus_button).performClick();
        main.findViewById(R.id.plus_button).performClick();
        host.idle();
        // Two presses must leave 3 in the low nibble, the gear.
        assertEquals(3, host.scooter.getDeviceStatus() & 0x0F);
        open();
        choose(4, 2, 1); // cruise on
        choose(5, 2, 1); // five steps
        choose(6, 2, 1); // miles; zero start stays off
        finish();
        // 0x40 (miles) | 0x10 (cruise) | 1 gives 0x51, with 0x20 (zero start) clear. The gear set
        // to 3 above has gone back to 1 because the gear mode changed.
        assertEquals(0x40 | 0x10 | 1, host.scooter.getDeviceStatus());
        // Five steps is the gear mode in the low nibble of the second status byte.
        assertEquals(5, host.scooter.getDeviceStatus2() & 0x0F);
    }

    @Test
    public void aDeviceValueMatchingNoOptionIsSentAsTheFirstOption() {
        // A status frame whose brake mode (offset 15) is 7, which no option has.
        host.scooter.sendFrame(new byte[]{(byte) 0xA5, 1, 15, 50, 0, (byte) 243, 0, 0, 0, 0, 0, 0,
                0, 0x01, 3, 7, 0x03, 0});
        host.idle();
        open();
        clickRow(0);
        host.type("2");
        host.confirm();
        // Editing assist alone makes Finish send every row, so the brake row goes out too. Its
        // unmatched 7 must be sent as the first option, 0.
        finish();
        assertEquals(0, host.scooter.getBrake());
    }

    @Test
    public void passwordSwitchAsksThePasswordAndKeepsTheStoredFlag() {
        open();
        choose(9, 2, 1);
        host.type(host.scooter.getPassword());
        host.confirm();
        assertTrue(AppData.getSharedInstance().isUsePassword);
        // The flag is read again after load(), so this checks the stored value and not only the
        // field.
        AppData.getSharedInstance().load();
        assertTrue(AppData.getSharedInstance().isUsePassword);

        choose(9, 2, 0);
        // The wrong password must leave the switch on option 1 and the flag set.
        host.type("000000");
        host.confirm();
        host.idleFor(100);
        assertTrue(AppData.getSharedInstance().isUsePassword);
        assertTrue(chosen(9, 1));

        // Cancelling the change-password dialog must not touch the switch.
        clickRow(10); // change password, then cancel
        host.cancel();
        host.idleFor(100);
        assertTrue(chosen(9, 1));
    }

    @Test
    public void cancelledPasswordSwitchGoesBack() {
        open();
        choose(9, 2, 1);
        host.cancel();
        host.idleFor(100);
        assertTrue(chosen(9, 0));
        assertFalse(AppData.getSharedInstance().isUsePassword);
    }

    @Test
    public void changedPasswordIsStoredOnTheScooterAndInTheApp() {
        open();
        clickRow(10);
        host.type("65432");
        // Five digits are refused and six are accepted.
        assertFalse(host.canConfirm());
        host.type("654321");
        host.confirm();
        assertEquals("654321", host.scooter.getPassword());
        assertEquals("654321", AppData.getSharedInstance().password);
        // A changed password ends the settings screen at once.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void factoryResetRestoresTheScooterAndClosesSettings() {
        main.findViewById(R.id.light_button).performClick();
        host.idle();
        // The light button sets 0x80, so the reset below has something to clear.
        assertEquals(0x80, host.scooter.getDeviceStatus() & 0x80);
        open();
        clickRow(12);
        assertEquals("Restore factory settings", shadowOf(host.dialog()).getTitle().toString());
        host.confirm();
        // After the reset, only gear 1 is left in the status.
        assertEquals(0x01, host.scooter.getDeviceStatus());
        // The screen closes only after a delay, which the idle of 500 covers.
        assertFalse(settings.isFinishing());
        host.idleFor(500);
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseSystemShowsTheChineseSettingsAndParameters() {
        // The zh qualifier switches the resources, so titles and dialog texts come from the
        // Chinese strings.
        open();
        assertEquals("助力强度", title(0));
        clickRow(12);
        assertEquals("恢复出厂设置", shadowOf(host.dialog()).getTitle().toString());
        main.findViewById(R.id.device_para_button).performClick();
        DeviceParameterActivity parameters = (DeviceParameterActivity) host.next();
        host.idleFor(100);
        ListView list = parameters.findViewById(R.id.dp_list_view);
        assertEquals("故障信息", ((TextView) list.getChildAt(0).findViewById(
                R.id.normal_one_text_one_arrow_item_left_text)).getText().toString());
        assertEquals("设备参数", ((TextView) parameters.findViewById(R.id.title_center)).getText().toString());
    }
}
