/*
 * Turns one plugin fire broadcast into a timeline pin. onReceive copies the saved settings from
 * the intent's bundle into instance fields, then sendPin starts an AsyncTask that reads those
 * fields on a background thread. The task turns the minute offsets into GMT zone strings and
 * builds the pin JSON, which can include a notification, a reminder and up to two actions. It PUTs
 * the JSON to the configured timeline URL, and the HTTP status decides whether a Parse record goes
 * to "Pins" or "ErrorPins". Any error text returns to the main thread as a toast. Action launch
 * codes are indexes into a task list whose entry 0 is "No action", the same layout PebbleListener
 * uses to map key 98 back to a task.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.parse.Parse;
import com.parse.ParseObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold one fire's settings as strings straight from the bundle. The background task
 * reads them and rewrites mOffset, mOffset2 and rOffset while it builds the pin.
 */
public final class FireReceiver extends BroadcastReceiver {

    /**
     * The user token goes into the pin id, the X-User-Token header and both Parse record types.
     */
    private String mToken;
    private String mTitle;
    private String mSubtitle;
    private String mBody;
    private String mTinyIcon;
    private String mForeground;
    private String mBackground;
    private String mNotification;
    /**
     * Reminder offset in minutes as received; when a reminder is requested it is rewritten to a
     * "+h:mm" or "-h:mm" string relative to now.
     */
    private String rOffset;
    private String mAction;
    private String mAction2;
    /**
     * GMT suffix for the pin time; it is reset to "+0:00" on every fire and replaced by the
     * formatted form of mOffset2.
     */
    private String mOffset;
    /**
     * Pin offset in whole minutes as text; an empty value is turned into "0".
     */
    private String mOffset2;
    private String mReminder;
    private String mType;

    private static String TAG = "MyTimeline";
    private Context ctx;
    /**
     * Static, so Parse is initialized once per process rather than once per broadcast.
     */
    private static boolean parseReady;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ctx = context;

        if (!parseReady) {
            // The server address comes from the "parse_server" preference, with the default used
            // when it is unset.
            Parse.initialize(new Parse.Configuration.Builder(ctx)
                    .applicationId("YOUR_PARSE_APPLICATION_ID")
                    .clientKey("YOUR_PARSE_CLIENT_KEY")
                    .server(PreferenceManager.getDefaultSharedPreferences(ctx).getString("parse_server", "https://api.parse.com/1/"))
                    .build());
            parseReady = true;
        }
        Log.d(TAG, "Fired");

        // Tasker hands the saved values over in its bundle
        intent.putExtras(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

        // Every value arrives as a string: flags such as createNotification and Reminder are later
        // compared with "1", and offsets are parsed as minutes.
        mToken = intent.getStringExtra("Token");
        mTitle = intent.getStringExtra("Title");
        mSubtitle = intent.getStringExtra("Subtitle");
        mBody = intent.getStringExtra("Body");
        mTinyIcon = intent.getStringExtra("Icon");
        mForeground = intent.getStringExtra("foregroundColor");
        mBackground = intent.getStringExtra("backgroundColor");
        mNotification = intent.getStringExtra("createNotification");
        rOffset = intent.getStringExtra("timeOffset");
        mAction = intent.getStringExtra("Action");
        mAction2 = intent.getStringExtra("Action2");
        mOffset2 = intent.getStringExtra("Offset");
        mReminder = intent.getStringExtra("Reminder");
        // Reset here so the offset from an earlier fire handled by this instance cannot leak into
        // this pin.
        mOffset = "+0:00";
        byte[] utf8;
        try {
            utf8 = mTitle.getBytes("UTF-8");
            mTitle = new String(utf8, "UTF-8");
            utf8 = mSubtitle.getBytes("UTF-8");
            mSubtitle = new String(utf8, "UTF-8");
            utf8 = mBody.getBytes("UTF-8");
            mBody = new String(utf8, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Title "+mTitle);

        // Returns at once; the network work runs in the AsyncTask because Android does not allow
        // network calls on the main thread.
        sendPin();
    }
    public String sendPin()
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                Log.i(TAG, "Preparing pin...");
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // For example, token "abc" gives an id such as "abc-482913"; the random part
                    // lies in 0..1000000, so repeated fires usually create separate pins.
                    String id = mToken+"-"+Math.round(Math.random()*1000000);

                    JSONObject json = new JSONObject();
                    JSONObject layout = new JSONObject();
                    JSONObject notification = new JSONObject();
                    JSONObject notificationLayout = new JSONObject();
                    JSONObject reminder = new JSONObject();
                    JSONObject reminderLayout = new JSONObject();
                    JSONObject action = new JSONObject();
                    JSONObject action2 = new JSONObject();

                    // An empty offset places the pin at the current time.
                    if (mOffset2.isEmpty()) {
                        mOffset2 = "0";
                        mOffset = "+0:00";
                    }
                    else
                    {
                        int offset;
                        try {
                            offset = Integer.parseInt(mOffset2);
                        }
                        catch(Exception e)
                        {
                            // Text that is not a number counts as no offset.
                            offset = 0;
                        }
                        // Only the upper end is capped: 1439 minutes is 23:59, which keeps the
                        // hour below 24. Negative values pass through unchanged.
                        if (offset >= 1440)
                            offset = 1439;

                        // Java division truncates toward zero, so 90 gives 1 and 30, which becomes
                        // "+1:30". -90 gives -1 and -30; the signs are dropped below and the
                        // result is "-1:30".
                        int hour = offset / 60;
                        int minutes = offset % 60;
                        String plusmin = "+";
                        if(offset < 0)
                            plusmin = "-";
                        if (hour < 0)
                            hour *= -1;
                        if(minutes < 0)
                            minutes *= -1;
                        // Pads minutes to two digits, so 65 becomes "+1:05" rather than "+1:5".
                        if(minutes < 10)
                            mOffset = plusmin + hour + ":0" + minutes;
                        else
                            mOffset = plusmin + hour + ":" + minutes;
                    }

                    if(mReminder.contentEquals("1")) {
                        if (rOffset.isEmpty())
                        {
                            rOffset = "+0:00";
                        }
                        else
                        {
                            // The reminder offset is relative to the pin, so the pin offset is
                            // parsed again and added to it. For example, pin "90" and reminder
                            // "-15" give 75, which becomes "+1:15".
                            int offset;
                            try {
                                offset = Integer.parseInt(mOffset2);
                            }
                            catch(Exception e)
                            {
                                offset = 0;
                            }

                            int remOff;
                            try {
                                remOff = Integer.parseInt(rOffset);
                            }
                            catch(Exception e)
                            {
                                remOff = 0;
                            }

                            remOff += offset;
                            // The same 23:59 cap is applied to the sum, not to each part.
                            if (remOff >= 1440)
                                remOff = 1439;

                            int hour = remOff / 60;
                            int minutes = remOff % 60;
                            String plusmin = "+";
                            if(remOff < 0)
                                plusmin = "-";
                            if (hour < 0)
                                hour *= -1;
                            if(minutes < 0)
                                minutes *= -1;
                            Log.i(TAG, hour+" // "+minutes);
                            if(minutes < 10)
                                rOffset = plusmin + hour + ":0" + minutes;
                            else
                                rOffset = plusmin + hour + ":" + minutes;
                        }
                    }

                    // Builds a custom zone such as "GMT+1:30". Formatting now in that zone prints
                    // the wall clock shifted by the offset, and the literal 'Z' makes it read as
                    // UTC, so the pin lands offset minutes after now. "+0:00" gives the current
                    // UTC time.
                    TimeZone myTimeZone = TimeZone.getTimeZone("GMT" + mOffset);
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
                    );
                    df.setTimeZone(myTimeZone);
                    String nowAsISO = df.format(new Date());

                    // Same shift for the reminder time; on the reminder path rOffset already holds
                    // a formatted "+h:mm" string at this point.
                    myTimeZone = TimeZone.getTimeZone("GMT" + rOffset);
                    df = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
                    );
                    df.setTimeZone(myTimeZone);
                    String reminderTime = df.format(new Date());

                    try {
                        // The same id is appended to the PUT URL, so the URL and the body name the
                        // same pin.
                        json.put("id", id);
                        json.put("time", nowAsISO);

                        layout.put("type", "genericPin");
                        // Empty text fields are left out of the layout rather than sent as empty
                        // strings.
                        if (mTitle != null && mTitle.length() > 0)
                        {
                            layout.put("title", mTitle);
                        }
                        if (mSubtitle != null && mSubtitle.length() > 0)
                        {
                            layout.put("subtitle", mSubtitle);
                        }
                        if (mBody != null && mBody.length() > 0)
                        {
                            layout.put("body", mBody);
                        }
                        if(mTinyIcon != null && mTinyIcon.length() > 0)
                        {
                            // Icon names are given the system image prefix; without one the pin
                            // falls back to TIMELINE_PIN_TINY.
                            layout.put("tinyIcon", "system://images/"+mTinyIcon);
                        } else
                        {
                            layout.put("tinyIcon", "system://images/TIMELINE_PIN_TINY");
                        }
                        if(mForeground != null && mForeground.length() > 0)
                        {
                            // One foreground colour sets both the primary and the secondary
                            // colour.
                            layout.put("primaryColor", mForeground);
                            layout.put("secondaryColor", mForeground);
                        }
                        if(mBackground != null && mBackground.length() > 0)
                        {
                            layout.put("backgroundColor", mBackground);
                        }
                        json.put("layout", layout);

                        //If notification
                        if(mNotification.contentEquals("1")) {
                            notificationLayout.put("type", "genericNotification");
                            if (mTitle != null && mTitle.length() > 0) {
                                notificationLayout.put("title", mTitle);
                            }
                            if (mBody != null && mBody.length() > 0) {
                                notificationLayout.put("body", mBody);
                            }
                            if (mForeground != null && mForeground.length() > 0) {
                                notificationLayout.put("primaryColor", mForeground);
                            }
                            if (mBackground != null && mBackground.length() > 0) {
                                notificationLayout.put("backgroundColor", mBackground);
                            }
                            notification.put("layout", notificationLayout);
                            json.put("createNotification", notification);
                        }

                        //If reminder
                        if(mReminder.contentEquals("1")) {
                            reminder.put("time", reminderTime);
                            reminderLayout.put("type", "genericReminder");
                            if (mTitle != null && mTitle.length() > 0) {
                                reminderLayout.put("title", mTitle);
                            }
                            if (mSubtitle != null && mSubtitle.length() > 0) {
                                // In the reminder, the subtitle is sent as locationName.
                                reminderLayout.put("locationName", mSubtitle);
                            }
                            if (mTinyIcon != null && mTinyIcon.length() > 0) {
                                reminderLayout.put("tinyIcon", "system://images/" + mTinyIcon);
                            } else {
                                reminderLayout.put("tinyIcon", "system://images/ALARM_CLOCK");
                            }
                            reminder.put("layout", reminderLayout);
                            json.put("reminders", new JSONArray().put(reminder));
                        }

                        //If action
                        if(!mAction.contentEquals("No action")) {
                            // Rebuilds the task list with "No action" at index 0, followed by
                            // every task name in provider order, so indexOf yields the launch
                            // code. The second task gives 2, and a name no longer present gives
                            // -1. A null cursor leaves only "No action".
                            Cursor c = ctx.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
                            ArrayList<String> tasks = new ArrayList<String>();

                            tasks.add("No action");

                            if (c != null) {
                                int nameCol = c.getColumnIndex("name");

                                while (c.moveToNext()) {
                                    // Concatenating with "" turns a null task name into the text
                                    // "null", so it still takes up its index.
                                    tasks.add("" + c.getString(nameCol));
                                }
                                c.close();
                            }
                            int pos = tasks.indexOf(mAction);
                            action.put("title", mAction);
                            action.put("type", "openWatchApp");
                            action.put("launchCode", pos);
                        }
                        if(!mAction2.contentEquals("No action")) {
                            Cursor c = ctx.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
                            ArrayList<String> tasks = new ArrayList<String>();

                            tasks.add("No action");

                            if (c != null) {
                                int nameCol = c.getColumnIndex("name");

                                while (c.moveToNext()) {

                                    tasks.add("" + c.getString(nameCol));
                                }
                                c.close();
                            }
                            int pos = tasks.indexOf(mAction2);

                            action2.put("title", mAction2);
                            action2.put("type", "openWatchApp");
                            action2.put("launchCode", pos);
                        }
                        // When both actions are set, the first action always comes before the
                        // second in the array.
                        if (!mAction.contentEquals("No action") && !mAction2.contentEquals("No action"))
                        {
                            json.put("actions", new JSONArray().put(action).put(action2));
                        }
                        else if(!mAction.contentEquals("No action"))
                        {
                            json.put("actions", new JSONArray().put(action));
                        }
                        else if(!mAction2.contentEquals("No action"))
                        {
                            json.put("actions", new JSONArray().put(action2));
                        }

                    } catch (JSONException e) {
                        // A JSON failure is only logged; the request below still sends whatever
                        // fields were put before it.
                        Log.i(TAG, "JSON ERR: " + e);
                    }

                    // The base URL comes from the "timeline_url" preference. PUTting to base + id
                    // creates the pin, or replaces an earlier one with the same id.
                    String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString("timeline_url", "https://timeline-api.getpebble.com/v1/user/pins/")+id;
                    byte[] utf8 = json.toString().getBytes("UTF-8");
                    String utfString = new String(utf8, "UTF-8");

                    HttpClient client = new DefaultHttpClient();
                    HttpPut putter = new HttpPut(url);
                    putter.addHeader("Content-Type", "application/json;charset=UTF-8");
                    putter.addHeader("X-User-Token", mToken);

                    // The charset is given explicitly because StringEntity otherwise encodes as
                    // ISO-8859-1, which would garble non-ASCII titles.
                    StringEntity se = new StringEntity(utfString, "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                    putter.setEntity(se);

                    HttpResponse response = client.execute(putter);

                    Log.i(TAG, "Response: "+response.getStatusLine().getStatusCode());
                    // The status line was already read with the response, so it stays usable after
                    // the connection manager shuts down.
                    client.getConnectionManager().shutdown();


                    // Any status other than 200 counts as a failure, including other 2xx codes.
                    if (response.getStatusLine().getStatusCode() != 200)
                    {
                        //Log error

                        ParseObject pinObject = new ParseObject("ErrorPins");
                        pinObject.put("token", mToken);
                        pinObject.put("response", response.getStatusLine().getStatusCode());
                        // saveInBackground does not wait, so the Parse record may still be pending
                        // when this task returns.
                        pinObject.saveInBackground();

                        String text = "Failed to push your pin!\nCheck your settings.";
                        // Known status codes get a specific message; any other code keeps the
                        // generic settings hint.
                        if(response.getStatusLine().getStatusCode() == 400)
                            text = "Error 400: The submitted pin was invalid.";
                        else if(response.getStatusLine().getStatusCode() == 403)
                            text = "Error 403: The API key was invalid.";
                        else if(response.getStatusLine().getStatusCode() == 410)
                            text = "Error 410: The token was invalid.";
                        else if(response.getStatusLine().getStatusCode() == 429)
                            text = "Error 429: Sending updates too quickly.";
                        else if(response.getStatusLine().getStatusCode() == 503)
                            text = "Error 503: Could not send pin due to a temporary server error.";

                        // This text reaches onPostExecute and is shown as a toast.
                        return text;
                    }
                    else
                    {
                        //Log success

                        ParseObject pinObject = new ParseObject("Pins");
                        pinObject.put("token", mToken);
                        // On success the full pin JSON is stored together with the token.
                        pinObject.put("pin", json.toString());
                        pinObject.saveInBackground();
                    }
                } catch (Exception e) {
                    // Any exception, from the network or from a missing field, is only logged and
                    // ends with "", so no toast appears.
                    Log.i(TAG, "Error: "+e);
                }

                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread; an empty result stands for success or a logged
                // exception and shows nothing.
                if (!result.isEmpty())
                    Toast.makeText(ctx, result, Toast.LENGTH_LONG).show();
            }
        }.execute(null, null, null);
        // Returns before the pin is sent; the only outcome the user sees is the toast.
        return "";
    }
}
