/*
 * Lets the user set up a timeline pin and returns it to the calling plugin host as a Bundle.
 * onCreate fills two action spinners with "No action" followed by the task names read from the
 * Tasker task provider. pickColor records in isFG which button was pressed and opens a
 * PebbleColors dialog, whose swatch clicks land in colorSelected. save reads every field, plus the
 * static mForeground and mBackground strings that onCreate clears, into the result bundle, then
 * finishes.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class EditActivity extends Activity {

    /**
     * 1 if the colour dialog was opened from R.id.foreground, 0 for any other button; set in
     * pickColor before the dialog is shown.
     */
    public static int isFG;
    /**
     * Empty means no colour was picked; save writes the value as it stands, so an unpicked colour
     * is sent as "".
     */
    public static String mForeground = "";
    public static String mBackground = "";

    private PebbleColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity);
        // The statics outlive the activity, so without this reset a new edit screen would save
        // colours picked on an earlier one.
        mForeground = "";
        mBackground = "";

        // "No action" takes index 0, so a task's spinner position is its place in the task list
        // plus one: with tasks "Lights on" and "Lights off", position 2 is "Lights off".
        ArrayList<String> tasks = new ArrayList<String>();
        tasks.add("No action");
        // query gives null when no provider answers this authority; the loop guard then leaves
        // only "No action".
        Cursor c = getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
        while (c != null && c.moveToNext())
            tasks.add("" + c.getString(c.getColumnIndex("name")));
        if (c != null)
            c.close();

        // Both spinners share one adapter and so offer the same list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tasks);
        ((Spinner) findViewById(R.id.action)).setAdapter(adapter);
        ((Spinner) findViewById(R.id.action2)).setAdapter(adapter);
    }

    public void pickColor(View view)
    {
        isFG = view.getId() == R.id.foreground ? 1 : 0;
        // A new dialog on each press; the field keeps the latest one so colorSelected can reach
        // it.
        colors = new PebbleColors(this);
        colors.show();
    }

    // android:onClick of the swatches in pebble_colors is looked up here
    public void colorSelected(View view)
    {
        // Passes the clicked swatch to the dialog first, then closes it, so the choice is taken
        // before the dialog goes away.
        colors.colorSelected(view);
        colors.dismiss();
    }

    public void save(View view)
    {
        // Every value is stored as a string, the checkbox flags as "1" or "0" and untouched fields
        // as "", so whatever reads the bundle must parse them.
        Bundle bundle = new Bundle();
        bundle.putString("Token", text(R.id.token));
        bundle.putString("Title", text(R.id.title));
        bundle.putString("Subtitle", text(R.id.subtitle));
        bundle.putString("Body", text(R.id.body));
        bundle.putString("Icon", text(R.id.icon));
        bundle.putString("foregroundColor", mForeground);
        bundle.putString("backgroundColor", mBackground);
        bundle.putString("createNotification", ((CheckBox) findViewById(R.id.notification)).isChecked() ? "1" : "0");
        bundle.putString("timeOffset", text(R.id.reminder_offset));
        // getSelectedItem gives the task name text, or "No action" at position 0, not an index.
        bundle.putString("Action", (String) ((Spinner) findViewById(R.id.action)).getSelectedItem());
        bundle.putString("Action2", (String) ((Spinner) findViewById(R.id.action2)).getSelectedItem());
        bundle.putString("Offset", text(R.id.offset));
        bundle.putString("Reminder", ((CheckBox) findViewById(R.id.reminder)).isChecked() ? "1" : "0");

        Intent result = new Intent();
        // The bundle is what the host hands back when the setting fires; the blurb is the summary
        // text it shows, here the title.
        result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", text(R.id.title));
        // Only this path sets RESULT_OK; leaving the screen any other way returns the default
        // cancelled result.
        setResult(RESULT_OK, result);
        finish();
    }

    private String text(int id)
    {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
