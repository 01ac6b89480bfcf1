/*
 * Builds broadcast intents that ask Tasker to run a named task, and reports whether any receiver
 * is registered for that action, so callers can check before sending.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.content.Context;
import android.content.Intent;

public class TaskerIntent extends Intent {

    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";

    public enum Status { OK, NoReceiver }

    public TaskerIntent(String taskName)
    {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    // OK when Tasker is there to receive ACTION_TASK
    public static Status testStatus(Context context)
    {
        // Flags 0: any registered receiver for ACTION_TASK counts, from whatever package.
        if (context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_TASK), 0).isEmpty())
            return Status.NoReceiver;
        return Status.OK;
    }
}
