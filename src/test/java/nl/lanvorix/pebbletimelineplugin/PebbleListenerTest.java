/*
 * Tests PebbleListener as the settings screen starts it: launch opens the launcher activity,
 * startService takes each start that screen queued and runs it on one service instance, and
 * sendAppMessage broadcasts a watch AppMessage carrying a launch code. The tests check that a
 * launch code runs its Tasker task exactly once, that without a task receiver nothing runs and a
 * log line says why, and that the first settings item turns a foreground notification on and off.
 */
package nl.lanvorix.pebbletimelineplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import standins.PebbleApp;
import standins.TaskerApp;

@RunWith(RobolectricTestRunner.class)
public class PebbleListenerTest {

    private Application app;
    /**
     * Kept across startService calls so repeated starts reach one instance; it is null at each
     * test's start because JUnit makes a new test object per test.
     */
    private ServiceController<PebbleListener> service;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Watch connected by default; one test overrides this with false.
        PebbleApp.install(true);
    }

    @Test
    public void watchActionRunsTheTaskerTaskOfItsLaunchCode()
    {
        TaskerApp.install(app, true, "Lights on", "Lights off");
        launch();
        startService();
        // Launch code 2 stands for the second task, "Lights off", with 0 meaning "No action".
        sendAppMessage(2);
        assertEquals(Arrays.asList("Lights off"), TaskerApp.ran);
    }

    @Test
    public void serviceStartedTwiceWhileTheWatchIsAwayRunsEachActionOnce()
    {
        PebbleApp.install(false);
        TaskerApp.install(app, true, "Lights on", "Lights off");
        // Clicking item 0 changes the service preference, which queues a second start besides the
        // one from onCreate.
        launch().getListView().performItemClick(null, 0, 0);
        startService();
        // Two start commands on one instance; the single run asserted below means repeated starts
        // must not handle the message twice.
        startService();
        sendAppMessage(1);
        assertEquals(Arrays.asList("Lights on"), TaskerApp.ran);
    }

    @Test
    public void withoutTaskerNoTaskRunsAndTheServiceLogsWhy()
    {
        TaskerApp.install(app, false, "Lights on", "Lights off");
        launch();
        startService();
        sendAppMessage(2);
        // Nothing recorded, because install was called with runsTasks false and so no receiver
        // exists.
        assertEquals(Collections.emptyList(), TaskerApp.ran);
        assertTrue(ShadowLog.getLogsForTag("MyTimeline").stream()
                .anyMatch(log -> log.msg.equals("Cannot start task...NoReceiver")));
    }

    @Test
    public void serviceSettingKeepsTheServiceInTheForeground()
    {
        // No task names needed; only the service notification is checked.
        TaskerApp.install(app, true);
        PreferenceActivity settings = launch();
        startService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before the setting is switched on, the service posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        // First click turns the setting on; its change listener queues another start.
        settings.getListView().performItemClick(null, 0, 0);
        startService();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("MyTimeline service running!", shadowOf(posted.get(0)).getContentText());
        // FLAG_ONGOING_EVENT marks the notification as one the user cannot dismiss, as for a
        // foreground service.
        assertTrue((posted.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Second click turns the setting off again; the notification must then be gone.
        settings.getListView().performItemClick(null, 0, 0);
        startService();
        assertEquals(0, shadowOf(notifications).size());
    }

    // opens the settings screen as the launcher does
    private PreferenceActivity launch()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the launcher activity is not SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
    }

    // runs the service that the settings screen asked for, as Android does: one instance, one start command a request
    private void startService()
    {
        // Each call takes one queued start, so each startService here matches one startService
        // made by the app.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PebbleListener.class.getName(), started.getComponent().getClassName());
        if (service == null)
            service = Robolectric.buildService(PebbleListener.class, started).create();
        // startCommand(0, 1): no flags and start id 1 every time.
        service.withIntent(started).startCommand(0, 1);
    }

    // the watch app sends a pin action's launch code back as AppMessage key 98
    private void sendAppMessage(int launchCode)
    {
        PebbleDictionary data = new PebbleDictionary();
        data.addInt32(98, launchCode);
        // Sent with the watch app UUID and the dictionary as JSON, the form the receive broadcast
        // carries.
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", UUID.fromString("4525dc17-b950-4276-9b32-d21d28fcc717"))
                .putExtra("transaction_id", 1)
                .putExtra("msg_data", data.toJsonString()));
        // Idling lets the broadcast reach the listener, and any task broadcast reach TaskerApp,
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
