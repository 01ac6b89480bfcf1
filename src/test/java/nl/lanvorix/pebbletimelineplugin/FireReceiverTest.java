/*
 * Tests the fire path end to end: each test broadcasts a pin bundle as the plugin host does, lets
 * Robolectric run the main looper, and reads what CloudServer received at its timeline and Parse
 * endpoints. setUp points the timeline_url and parse_server preferences at the one shared server
 * and installs TaskerApp without a task receiver. fire sends a pin and waits until a pin with that
 * title reaches the timeline. The tests cover field mapping and logging, a refused token, two
 * queued fires and time offsets.
 */
package nl.lanvorix.pebbletimelineplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standins.CloudServer;
import standins.TaskerApp;

@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {

    // one server for all: Parse keeps the server it is first given
    private static CloudServer cloud;
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        // Created on the first setUp and reused, so its lists grow across tests; tests therefore
        // count objects before acting and look pins up by unique title.
        if (cloud == null)
            cloud = new CloudServer("token-1");
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URLs are in place before the broadcast reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("timeline_url", cloud.url("/v1/user/pins/"))
                .putString("parse_server", cloud.url("/1/"))
                .commit();
        // false: no task receiver, but the names are listed so an action name can be matched to
        // its launch code.
        TaskerApp.install(context, false, "Lights on", "Lights off");
    }

    @Test
    public void firePushesThePinAndLogsItToParse() throws Exception
    {
        Bundle pin = pin("token-1", "Meeting", "", "");
        pin.putString("Body", "Room 4");
        pin.putString("foregroundColor", "#ff0000");
        pin.putString("backgroundColor", "#0055ff");
        pin.putString("createNotification", "1");
        pin.putString("Action", "Lights off");
        // Only objects at or after this index belong to this test.
        int logged = cloud.objects("Pins").size();
        JSONObject sent = fire(pin);

        JSONObject layout = sent.getJSONObject("layout");
        assertEquals("Room 4", layout.getString("body"));
        assertEquals("#ff0000", layout.getString("primaryColor"));
        assertEquals("#0055ff", layout.getString("backgroundColor"));
        // createNotification "1" should yield a createNotification layout carrying the pin's
        // title.
        assertEquals("Meeting", sent.getJSONObject("createNotification").getJSONObject("layout").getString("title"));
        // Reminder is "1" in pin(), so a genericReminder is expected.
        assertEquals("genericReminder", sent.getJSONArray("reminders").getJSONObject(0).getJSONObject("layout").getString("type"));
        JSONObject action = sent.getJSONArray("actions").getJSONObject(0);
        assertEquals("Lights off", action.getString("title"));
        // "Lights off" is the second task, so its code is 2 with "No action" counting as 0, the
        // same code PebbleListenerTest sends to run "Lights off".
        assertEquals(2, action.getInt("launchCode"));
        // The Parse log is polled for on its own rather than assumed present once the pin has
        // arrived.
        await(() -> cloud.objects("Pins").size() > logged);
        JSONObject log = cloud.objects("Pins").get(logged);
        assertEquals("token-1", log.getString("token"));
        // The log's pin field holds the pin JSON as a string; its id must match the id sent to the
        // timeline.
        assertEquals(sent.getString("id"), new JSONObject(log.getString("pin")).getString("id"));
    }

    @Test
    public void refusedPinToastsTheErrorAndLaterPinsStillLand() throws Exception
    {
        int errors = cloud.objects("ErrorPins").size();
        // "unknown" is not among the server's tokens, so the timeline answers 410 and keeps
        // nothing under "timeline".
        send(pin("unknown", "Refused", "", ""));
        // Waits for both the error log and the toast, since either may come first.
        await(() -> cloud.objects("ErrorPins").size() > errors && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error 410: The token was invalid.", ShadowToast.getTextOfLatestToast());
        JSONObject log = cloud.objects("ErrorPins").get(errors);
        assertEquals("unknown", log.getString("token"));
        assertEquals(410, log.getInt("response"));

        // A good pin after the refusal must still arrive, so one failure may not block later
        // sends.
        fire(pin("token-1", "After refusal", "", ""));
    }

    @Test
    public void twoFiresBeforeEitherIsSentEachSendTheirOwnPin() throws Exception
    {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so both receivers handle their broadcasts
        // before either send executes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Android hands each broadcast to a new receiver
        for (String title : new String[] {"First", "Second"})
            new FireReceiver().onReceive(context, new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pin("token-1", title, "", "")));
        // Both sends run only after both receives, so each must still carry its own bundle.
        queued.forEach(Runnable::run);
        await(() -> sentPin("First") != null && sentPin("Second") != null);
    }

    @Test
    public void offsetsShiftThePinAndItsReminder() throws Exception
    {
        // Empty Offset and timeOffset mean no shift: pin and reminder both at now.
        assertShifted(fire(pin("token-1", "No offset", "", "")), 0, 0);
        // Offset 90 puts the pin 90 minutes ahead; timeOffset -15 puts the reminder 15 minutes
        // before it, at 90 - 15 = 75.
        assertShifted(fire(pin("token-1", "Later", "90", "-15")), 90, 75);
        // Offset -30 moves the pin back, but with an empty timeOffset the reminder is expected at
        // now (0), not at the pin's time.
        assertShifted(fire(pin("token-1", "Earlier", "-30", "")), -30, 0);
    }

    private static void assertShifted(JSONObject pin, int minutes, int reminderMinutes) throws Exception
    {
        // Pin times are expected as UTC in this ISO form with milliseconds.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        long time = iso.parse(pin.getString("time")).getTime();
        long reminder = iso.parse(pin.getJSONArray("reminders").getJSONObject(0).getString("time")).getTime();
        // now is taken after the pin arrived; the 30 s tolerance absorbs that delay.
        assertEquals(now + minutes * 60000L, time, 30000);
        assertEquals(now + reminderMinutes * 60000L, reminder, 30000);
    }

    private static Bundle pin(String token, String title, String offset, String reminderOffset)
    {
        Bundle pin = new Bundle();
        // The optional text fields start empty, as a save with untouched fields leaves them.
        for (String key : new String[] {"Subtitle", "Body", "Icon", "foregroundColor", "backgroundColor"})
            pin.putString(key, "");
        pin.putString("Token", token);
        pin.putString("Title", title);
        pin.putString("Offset", offset);
        pin.putString("timeOffset", reminderOffset);
        pin.putString("createNotification", "0");
        // Reminder is on so that every fired pin has reminders[0] for assertShifted to read.
        pin.putString("Reminder", "1");
        pin.putString("Action", "No action");
        pin.putString("Action2", "No action");
        return pin;
    }

    // fires the pin as Tasker does
    private void send(Bundle pin)
    {
        context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pin));
    }

    // returns the pin as the timeline server got it
    private JSONObject fire(Bundle pin) throws Exception
    {
        // The title is the key sentPin finds the pin by on the server, so titles must be unique
        // across tests sharing it.
        String title = pin.getString("Title");
        send(pin);
        await(() -> sentPin(title) != null);
        return sentPin(title);
    }

    private static JSONObject sentPin(String title)
    {
        // Scans every kept pin; the first whose layout title matches is returned.
        for (JSONObject pin : cloud.objects("timeline"))
            if (title.equals(pin.optJSONObject("layout").optString("title")))
                return pin;
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // 500 rounds with a 20 ms sleep each give about 10 s before failing.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper each round lets posted work such as receivers, AsyncTask
            // results and toasts run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
