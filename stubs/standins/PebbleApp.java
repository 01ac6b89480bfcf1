/*
 * Stand-in for the Pebble phone app: the state provider (content://com.getpebble.android.provider/state)
 * that PebbleKit.isWatchConnected reads, saying whether a watch is connected.
 */
package standins;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PebbleApp extends ReadOnlyProvider {

    private static boolean connected;

    public static void install(boolean watchConnected)
    {
        connected = watchConnected;
        Robolectric.setupContentProvider(PebbleApp.class, "com.getpebble.android.provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor c = new MatrixCursor(new String[] {"connected"});
        c.addRow(new Object[] {connected ? 1 : 0});
        return c;
    }
}
