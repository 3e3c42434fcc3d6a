package eu.dorvafen.blutagcontrol;

import android.os.Bundle;

/**
 * The app's preferences, under the keys AppPreferences.PrefKey names.
 */
public class SettingsActivity extends EventBusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
