/*
 * Runs the app under Robolectric the way the system would on a phone. Activities are started from
 * the intents the app sends, each resolved through the manifest, and their controllers are kept so
 * close can destroy them. Tests call launch or connect first, then next to open whichever screen
 * the app requested. idle and idleFor let queued work and timers run on the main looper. dialog,
 * type, confirm and cancel act on the latest AlertDialog.
 */
package com.alvoria.electricscooter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import scooter.Scooter;

/**
 * The host's part, as Android plays it on a phone: launches the app through the manifest's
 * launcher intent and builds each activity from the intent that the app sends. The scooter
 * stand-in is new and in range, and the location permissions are held.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test builds its own Host, so each gets its own Scooter.reset() result.
     */
    public final Scooter scooter = Scooter.reset();
    /**
     * Kept in start order, so close can destroy the newest activity first.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public Host() {
        // Animations off, as a phone's developer options set them: the host would otherwise run
        // the search circle's endless rotation by moving the clock on.
        ValueAnimator.setDurationScale(0f);
        // Both location permissions are granted up front; SearchTest denies them again to check
        // the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public MainActivity launch() {
        // The launcher intent comes from the manifest, and the cast throws if the entry activity
        // is not MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) start(launcher);
    }

    /** Opens the activity that the app asked for last. */
    public Activity next() {
        // getNextStartedActivity removes the intent it returns, so each request opens once; null
        // means the app has requested nothing since the last call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    private Activity start(Intent intent) {
        // The package manager maps the intent to the class the manifest declares, and that name is
        // loaded by reflection; an unknown class becomes IllegalStateException.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible, and the idle
            // after it runs the work the activity posted before the activity is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app, taps the search circle, types the scooter's password into the dialog and
     * waits for the search screen to close.
     */
    public MainActivity connect() {
        MainActivity main = launch();
        Activity search = next();
        search.findViewById(R.id.search_circle_image_view).performClick();
        // After 1 s the scooter is linked and the password dialog is open.
        idleFor(1000);
        type(scooter.getPassword());
        confirm();
        // 1.5 s goes past the second after Connected in which the search screen closes.
        idleFor(1500);
        return main;
    }

    public AlertDialog dialog() {
        // Returns null when no AlertDialog has been shown in this test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the latest dialog's text field. */
    public void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
    }

    public boolean canConfirm() {
        // The positive button's enabled state reflects the dialog's input rule, so it is disabled
        // for five digits.
        return dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    public void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void cancel() {
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    public void idle() {
        // Runs everything that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long millis) {
        // Moves the clock forward by millis and runs delayed tasks as they come due; this is how
        // the app's timeouts and retries are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Destroys what is still alive, as the host does when the app's process ends. */
    public void close() {
        // Newest first, so later screens go before MainActivity. DashboardTest calls close twice,
        // and the isDestroyed check makes the second call skip what is already gone.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
    }
}
