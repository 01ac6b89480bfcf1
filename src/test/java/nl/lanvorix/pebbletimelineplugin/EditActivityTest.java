/*
 * Drives the edit screen under Robolectric as a user would: it installs TaskerApp with two tasks,
 * fills text fields, picks a spinner entry and two colour swatches, presses save, and checks the
 * returned bundle field by field. pickSwatch opens the colour dialog from a button, clicks a child
 * of its swatch container by index and checks the dialog closed.
 */
package nl.lanvorix.pebbletimelineplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.TaskerApp;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void savesThePinSetUpOnTheScreenForTasker()
    {
        // false: task names are listed but no task receiver is registered; the edit screen only
        // reads the names.
        TaskerApp.install(RuntimeEnvironment.getApplication(), false, "Lights on", "Lights off");
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();

        ((EditText) activity.findViewById(R.id.token)).setText("token-1");
        ((EditText) activity.findViewById(R.id.title)).setText("Meeting");
        ((EditText) activity.findViewById(R.id.body)).setText("Room 4");
        ((EditText) activity.findViewById(R.id.offset)).setText("90");
        ((EditText) activity.findViewById(R.id.reminder_offset)).setText("-15");
        ((CheckBox) activity.findViewById(R.id.reminder)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.action)).setSelection(2);
        // Swatch indices 2 and 4 are expected to give "#ff0000" and "#0055ff", as asserted below.
        pickSwatch(activity, R.id.foreground, 2);
        pickSwatch(activity, R.id.background, 4);
        activity.findViewById(R.id.save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Meeting", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        Bundle pin = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals("token-1", pin.getString("Token"));
        assertEquals("Meeting", pin.getString("Title"));
        // Subtitle was never typed into, so the empty field comes back as "".
        assertEquals("", pin.getString("Subtitle"));
        assertEquals("Room 4", pin.getString("Body"));
        assertEquals("#ff0000", pin.getString("foregroundColor"));
        assertEquals("#0055ff", pin.getString("backgroundColor"));
        // The notification checkbox was left unchecked, giving "0".
        assertEquals("0", pin.getString("createNotification"));
        assertEquals("1", pin.getString("Reminder"));
        assertEquals("-15", pin.getString("timeOffset"));
        assertEquals("90", pin.getString("Offset"));
        // Position 2 is the second task because "No action" sits at 0; action2 was never touched
        // and so stays at "No action".
        assertEquals("Lights off", pin.getString("Action"));
        assertEquals("No action", pin.getString("Action2"));
    }

    private static void pickSwatch(EditActivity activity, int button, int swatch)
    {
        activity.findViewById(button).performClick();
        // The latest dialog is the one the button click just opened.
        Dialog colors = ShadowDialog.getLatestDialog();
        ((ViewGroup) colors.findViewById(R.id.swatches)).getChildAt(swatch).performClick();
        // A swatch click must also dismiss the dialog.
        assertFalse(colors.isShowing());
    }
}
