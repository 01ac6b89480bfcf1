/*
 * Shows the preference screen from R.xml.settings and starts the PebbleListener service on opening
 * and again each time the "service" preference changes.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final Intent service = new Intent(this, PebbleListener.class);
        startService(service);

        // PebbleListener reads "service" when started: start it again so that the choice takes effect
        findPreference("service").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                startService(service);
                // Returning true accepts the change, so the preference stores the new value.
                return true;
            }
        });
    }
}
