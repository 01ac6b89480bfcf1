/*
 * Stand-in for the Tasker app: its task list (content://net.dinglisch.android.tasker/tasks, columns
 * name and project_name) and, when asked, its ACTION_TASK receiver, which records each task it runs.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class TaskerApp extends ReadOnlyProvider {

    static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    static final List<String> tasks = new ArrayList<String>();
    public static final List<String> ran = new ArrayList<String>();

    public static void install(Context context, boolean runsTasks, String... names)
    {
        tasks.clear();
        tasks.addAll(Arrays.asList(names));
        ran.clear();
        Robolectric.setupContentProvider(TaskerApp.class, "net.dinglisch.android.tasker");
        if (runsTasks) {
            ComponentName receiver = new ComponentName("net.dinglisch.android.taskerm", "TaskReceiver");
            ShadowPackageManager pm = shadowOf(context.getPackageManager());
            pm.addReceiverIfNotPresent(receiver);
            pm.addIntentFilterForReceiver(receiver, new IntentFilter(ACTION_TASK));
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Only records the task name; Tasker itself would run the task.
                    ran.add(intent.getStringExtra("task_name"));
                }
            }, new IntentFilter(ACTION_TASK));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor c = new MatrixCursor(new String[] {"name", "project_name"});
        for (String name : tasks)
            c.addRow(new Object[] {name, "Base"});
        return c;
    }
}
