/*
 * A sticky service that runs tasks on request from the watch. On each start it rebuilds the
 * task-name list with "No action" at index 0. Once per instance it registers a PebbleKit receiver
 * that reads integer key 98 as an index into that list and broadcasts a TaskerIntent for that
 * task. The "service" preference decides whether the service runs in the foreground with an
 * ongoing notification or drops back to the background. The static context set on start is also
 * what runTaskerTask and getTaskerTasks use.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.UUID;

public class PebbleListener extends Service
{

    private static String TAG = "MyTimeline";

    public static Context context;
    public static Activity main;

    /**
     * Only messages from the watch app with this UUID reach DataHandler.
     */
    private static final UUID PEBBLE_APP_UUID = UUID.fromString("4525dc17-b950-4276-9b32-d21d28fcc717");

    // Data structure
    ArrayList<String> tasks = new ArrayList<String>();
    public PebbleDictionary data2 = new PebbleDictionary();
    public PebbleDictionary data1 = new PebbleDictionary();

    public int pos;

    private PebbleKit.PebbleDataReceiver DataHandler = null;
    private PebbleKit.PebbleAckReceiver ackDataHandler = null;

    public int lastTransaction, sentTransaction;

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "MyTimeline service created");
        context = getApplicationContext();

        // clear() runs before the rebuild, so repeated starts do not append duplicate names. That
        // keeps index n pointing at the same task FireReceiver used as launch code n.
        Cursor c = getApplicationContext().getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
        tasks.clear();
        tasks.add("No action");
        if (c != null) {
            int nameCol = c.getColumnIndex("name");
            while (c.moveToNext()) {
                tasks.add(""+c.getString(nameCol));
            }
            c.close();
        }

        boolean isConnected = PebbleKit.isWatchConnected(getBaseContext()) ;
        Log.i(TAG, "Pebble is " + (isConnected ? "connected" : "not connected"));

        // The null check keeps repeated onStartCommand calls from registering a second receiver.
        if(DataHandler == null)
        {
            DataHandler = new PebbleKit.PebbleDataReceiver(PEBBLE_APP_UUID) {
                public void receiveData(Context context, int transactionId, PebbleDictionary data)
                {
                    try {
                        Log.i(TAG, "Got request: " + data.getInteger(98));
                        // getInteger returns a Long. A missing key or an index outside the list
                        // throws, and the catch below only logs it.
                        Long pos = data.getInteger(98);

                        runTaskerTask(tasks.get(pos.intValue()));
                    }
                    catch (Exception e)
                    {
                        Log.i(TAG, "Error: "+e);
                    }

                }
            };
            PebbleKit.registerReceivedDataHandler(this, DataHandler);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean useactions = prefs.getBoolean("service", false);
        if (useactions)
        {
            Log.i(TAG, "Service in foreground");
            keepInForeground();
        }
        else
        {
            Log.i(TAG, "Service in background");
            stopForeground(true);
        }
        return START_STICKY;
    }

    public void runTaskerTask(String task)
    {
        // The task is broadcast only when testStatus reports OK; otherwise the status is logged
        // and nothing runs.
        if(TaskerIntent.testStatus(context).equals(TaskerIntent.Status.OK))
        {
            Log.i(TAG, "Starting task..."+task);
            sendBroadcast(new TaskerIntent(task));
        }	else
        {
            Log.i(TAG, "Cannot start task..."+TaskerIntent.testStatus(context));
        }
    }

    /**
     * Relies on the static context, so it works only after onStartCommand has run; it just logs
     * each "project/name" pair.
     */
    public static void getTaskerTasks()
    {
        Cursor c = context.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
        if (c != null) {
            int nameCol = c.getColumnIndex("name");
            int projNameCol = c.getColumnIndex("project_name");
            while (c.moveToNext()) {
                Log.d(TAG,""+c.getString(projNameCol)+"/"+c.getString(nameCol) );


            }
            c.close();
        }
    }

    private void keepInForeground()
    {
        Intent i=new Intent(this, SettingsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        // startForeground needs a non-zero id; tapping the notification opens SettingsActivity.
        startForeground(42587456,
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("MyTimeline")
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setContentText("MyTimeline service running!")
                        .build());
    }

    void stop() {
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            // The exception is ignored, so tearing down a service whose receiver was never
            // registered still finishes.
            unregisterReceiver(DataHandler);
            DataHandler = null;
        } catch(Exception e) {}

        Log.i(TAG, "MyTimeline service destroyed.");
        stopForeground(true);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
