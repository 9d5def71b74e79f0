/*
 * Opens the device parameter screen from a connected MainActivity and checks its rows, the error
 * dialog built from the shared status values, and the unbind row. Each test connects in @Before.
 * openParameters taps the button, builds the requested activity and waits 100 ms so the list lays
 * out its children, which text and clickRow then read by position.
 */
package com.alvoria.electricscooter;

import static org.junit.Assert.assertEquals;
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

/**
 * Jobs 15, 16 and 9: the device parameter screen, its error report and the unbind.
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterTest {

    private final Host host = new Host();
    private MainActivity main;
    private DeviceParameterActivity parameters;
    private ListView list;

    @Before
    public void open() {
        main = host.connect();
    }

    @After
    public void close() {
        host.close();
    }

    private void openParameters() {
        // The tap only sends an intent; host.next() builds the screen from it.
        main.findViewById(R.id.device_para_button).performClick();
        parameters = (DeviceParameterActivity) host.next();
        host.idleFor(100);
        list = parameters.findViewById(R.id.dp_list_view);
    }

    private String text(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void clickRow(int position) {
        // The list's item listener gets the row view, with position and id both set to the row
        // index.
        list.performItemClick(list.getChildAt(position), position, position);
        host.idle();
    }

    @Test
    public void parameterRowsShowTheVersions() {
        openParameters();
        assertEquals("Device parameters", ((TextView) parameters.findViewById(R.id.title_center)).getText().toString());
        // Seven rows: error at 0, three version rows, a plain view at 4, Unbind at 5 and another
        // plain view at 6.
        assertEquals(7, list.getCount());
        assertEquals("Error information", text(0, R.id.normal_one_text_one_arrow_item_left_text));
        String[][] versions = {{"Controller version", "1.0"}, {"Bluetooth version", "1.0"}, {"App version", "1.1.3"}};
        for (int i = 0; i < versions.length; i++) {
            assertEquals(versions[i][0], text(i + 1, R.id.normal_left_text));
            assertEquals(versions[i][1], text(i + 1, R.id.normal_right_text));
        }
        // Row 4 must be a single non-group view with some height, not a text row.
        assertTrue(list.getChildAt(4).getHeight() > 0 && !(list.getChildAt(4) instanceof android.view.ViewGroup));
        assertEquals("Unbind", text(5, R.id.normal_one_text_one_arrow_item_left_text));
        assertTrue(!(list.getChildAt(6) instanceof android.view.ViewGroup));
    }

    @Test
    public void errorRowReportsTheLowByteOfTheErrorType() {
        // The field is static on BaseActivity, so it is set before the screen opens. 258 is 0x102,
        // and only the low byte 0x02 is reported, giving the one hall sensor line.
        BaseActivity.esDeviceParameter.errorType = 258;
        openParameters();
        clickRow(0);
        assertEquals("Error information", shadowOf(host.dialog()).getTitle().toString());
        assertEquals("Motor hall sensor fault\n", shadowOf(host.dialog()).getMessage().toString());
    }

    @Test
    public void unbindForgetsTheScooter() {
        // connect already bound the scooter, so its MAC is stored before the unbind.
        assertEquals(host.scooter.getMac(), AppData.getSharedInstance().bindDeviceAddress);
        openParameters();
        clickRow(5);
        assertEquals("", AppData.getSharedInstance().bindDeviceAddress);
        assertEquals("", AppData.getSharedInstance().password);
        // Reloading from preferences shows the clear was saved, not only made in memory.
        AppData.getSharedInstance().load();
        assertEquals("", AppData.getSharedInstance().bindDeviceAddress);
        assertTrue(parameters.isFinishing());
        // Unbinding also closes the screen with result code 1.
        assertEquals(1, shadowOf(parameters).getResultCode());
    }
}
