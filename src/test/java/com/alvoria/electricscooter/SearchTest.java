/*
 * Covers the start and connect flow through Host: the first dashboard, the search screen's texts,
 * the password dialog and its rules, the saved binding, timeouts and retries, the permission
 * request and the Chinese locale. Each test builds a fresh Host and destroys its activities in
 * @After. Time moves only through idleFor on the main looper, so the waits in each test mark when
 * the app is expected to have moved on.
 */
package com.alvoria.electricscooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.MyApplication;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 1 to 4, 17 and 18: the start, the search screen, the connect and its password.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * Static, so DashboardTest can import it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Activity tapSearch() {
        // Launching starts MainActivity, which requests the search screen; tapping the circle
        // starts the search.
        host.launch();
        Activity search = host.next();
        search.findViewById(R.id.search_circle_image_view).performClick();
        return search;
    }

    /** Binds a scooter as an earlier run of the app did: only what was saved is left. */
    private void bind(String address) {
        // The values are saved and then blanked in memory, so the app sees the binding only if it
        // reloads the preferences, as after a restart.
        AppData appData = AppData.getSharedInstance();
        appData.bindDeviceAddress = address;
        appData.password = host.scooter.getPassword();
        appData.save();
        appData.bindDeviceAddress = "";
        appData.password = "";
    }

    @Test
    public void startShowsZeroDashboardAndOpensSearch() {
        MainActivity main = host.launch();
        // Before any frame the dashboard shows 0, 0% and the five-gear icon at gear 1.
        assertEquals("0", text(main, R.id.speed_text));
        assertEquals("0%", text(main, R.id.battery_current_value_text));
        ImageView gear = main.findViewById(R.id.gear_image);
        assertEquals(R.mipmap.btn_5_1, shadowOf(gear.getDrawable()).getCreatedFromResId());
        Activity search = host.next();
        assertTrue(search instanceof SearchActivity);
        assertEquals("Tap to search", text(search, R.id.tips1_text_view));
    }

    @Test
    public void firstConnectAsksSixDigitsAndBindsTheScooter() {
        Activity search = tapSearch();
        host.idleFor(1000);
        // After 1 s the link is up and the password dialog is waiting.
        assertTrue(host.scooter.isLinked());
        // Five digits, or six characters with a letter among them, keep Confirm disabled; only six
        // digits enable it.
        host.type("12345");
        assertFalse(host.canConfirm());
        host.type("12a456");
        assertFalse(host.canConfirm());
        host.type(host.scooter.getPassword());
        assertTrue(host.canConfirm());
        host.confirm();
        // An accepted password shows Connected, binds the MAC, stores the password, and the search
        // screen finishes 1 s later.
        assertEquals("Connected", text(search, R.id.tips1_text_view));
        assertEquals(host.scooter.getMac(), AppData.getSharedInstance().bindDeviceAddress);
        assertEquals(host.scooter.getPassword(), AppData.getSharedInstance().password);
        host.idleFor(1000);
        assertTrue(search.isFinishing());
    }

    @Test
    public void wrongPasswordAsksAgainAndFourRejectionsDropTheLink() {
        Activity search = tapSearch();
        host.idleFor(1000);
        // Each of four wrong passwords is rejected with the dialog left open, and nothing is
        // bound.
        for (int i = 0; i < 4; i++) {
            host.type("000000");
            host.confirm();
            assertTrue(host.dialog().isShowing());
        }
        assertEquals("", AppData.getSharedInstance().bindDeviceAddress);
        // After four rejections even the right password does not connect: the link is gone,
        // failure is shown and a new search screen is requested.
        host.type(host.scooter.getPassword());
        host.confirm();
        assertFalse(host.scooter.isLinked());
        assertEquals("Connect fail", text(search, R.id.tips1_text_view));
        Activity again = host.next();
        assertTrue(again instanceof SearchActivity);
        // The next connection counts its own rejections.
        again.findViewById(R.id.search_circle_image_view).performClick();
        host.idleFor(1000);
        host.type(host.scooter.getPassword());
        host.confirm();
        assertEquals("Connected", text(again, R.id.tips1_text_view));
    }

    @Test
    public void passwordTypedAfterTheSearchTimeoutStillBinds() {
        // With a saved binding and isUsePassword set, the dialog still opens. The 31 s wait passes
        // the 30 s search timeout while the dialog is open, and the text and the binding must
        // survive it.
        AppData.getSharedInstance().isUsePassword = true;
        bind(host.scooter.getMac());
        Activity search = tapSearch();
        host.idleFor(31000);
        assertEquals("Connecting…", text(search, R.id.tips1_text_view));
        assertEquals(host.scooter.getMac(), AppData.getSharedInstance().bindDeviceAddress);
        host.type(host.scooter.getPassword());
        host.confirm();
        assertEquals("Connected", text(search, R.id.tips1_text_view));
    }

    @Test
    public void withoutLocationPermissionAndPermissionAsksFirst() throws InterruptedException {
        // Both location permissions are taken away before the tap.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity search = tapSearch();
        Intent asked = null;
        // AndPermission asks from a thread of its own.
        for (int i = 0; i < 50 && asked == null; i++) {
            Thread.sleep(100);
            host.idle();
            asked = shadowOf(host.app).getNextStartedActivity();
        }
        // The request goes to AndPermission's BridgeActivity, and no search starts: the tip is
        // unchanged and nothing links.
        assertEquals(BridgeActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("Tap to search", text(search, R.id.tips1_text_view));
        assertFalse(host.scooter.isLinked());
    }

    @Test
    public void cancelledPasswordDisconnects() {
        tapSearch();
        host.idleFor(1000);
        // Cancelling the dialog drops the link, and the app requests a new search screen.
        host.cancel();
        assertFalse(host.scooter.isLinked());
        assertTrue(host.next() instanceof SearchActivity);
    }

    @Test
    public void searchWithNoScooterFailsAfterThirtySeconds() {
        // The scooter is out of range and the binding names another address. At 30 s the search
        // fails and clears the binding, and 2 s later the tip resets.
        host.scooter.setInRange(false);
        AppData.getSharedInstance().isUsePassword = true;
        bind("AA:BB:CC:DD:EE:FF");
        Activity search = tapSearch();
        assertEquals("AA:BB:CC:DD:EE:FF", AppData.getSharedInstance().bindDeviceAddress);
        host.idleFor(29000);
        assertEquals("Searching…", text(search, R.id.tips1_text_view));
        host.idleFor(1000);
        assertEquals("Connect fail", text(search, R.id.tips1_text_view));
        assertEquals("", AppData.getSharedInstance().bindDeviceAddress);
        host.idleFor(2000);
        assertEquals("Tap to search", text(search, R.id.tips1_text_view));
    }

    @Test
    public void connectThatKeepsFailingReportsFailureAfterItsRetries() {
        Activity search = tapSearch();
        host.idleFor(150);
        assertEquals("Connecting…", text(search, R.id.tips1_text_view));
        // The scooter leaves range at 150 ms, while the first connect is under way.
        host.scooter.setInRange(false);
        // Each connect waits 7 s and retries once after 5 s; the app tries four times, 200 ms
        // apart. The search screen's own 30 s timeout comes between and is over after 2 s.
        host.idleFor(55000);
        assertEquals("Connecting…", text(search, R.id.tips1_text_view));
        // By 70 s the retries are used up and failure is shown.
        host.idleFor(15000);
        assertEquals("Connect fail", text(search, R.id.tips1_text_view));
    }

    @Test
    public void boundScooterReconnectsWithItsStoredPassword() {
        // The stored MAC is lowercased, so matching must ignore case. No tap is made: a bound
        // scooter is searched for as soon as the screen opens, and the stored password means no
        // dialog.
        bind(host.scooter.getMac().toLowerCase());
        host.launch();
        Activity search = host.next();
        host.idleFor(1000);
        assertNull(host.dialog());
        assertEquals("Connected", text(search, R.id.tips1_text_view));
    }

    @Test
    public void anotherBoundAddressIsNotConnected() {
        // A binding to another address keeps the app from linking to this in-range scooter, and
        // the search is still running after 5 s.
        bind("AA:BB:CC:DD:EE:FF");
        host.launch();
        Activity search = host.next();
        host.idleFor(5000);
        assertFalse(host.scooter.isLinked());
        assertEquals("Searching…", text(search, R.id.tips1_text_view));
    }

    @Test
    public void lostLinkOpensSearchAgain() {
        host.connect();
        // A dropped link makes MainActivity request search again, and the binding from connect
        // lets it relink within 1 s.
        host.scooter.dropLink();
        host.idle();
        Activity search = host.next();
        assertTrue(search instanceof SearchActivity);
        host.idleFor(1000);
        assertTrue(host.scooter.isLinked());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseSystemShowsChineseStrings() {
        host.launch();
        assertTrue(MyApplication.languageIsCN);
        Activity search = host.next();
        assertEquals("点击搜索", text(search, R.id.tips1_text_view));
        assertEquals("搜索设备", ((TextView) search.findViewById(R.id.title_center)).getText().toString());
    }
}
