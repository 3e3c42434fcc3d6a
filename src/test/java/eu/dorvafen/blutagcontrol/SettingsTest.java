/*
 * Checks the settings from both sides: tapping the screen's rows as a user does, and reading the
 * stored values back through AppPreferences and the app's conversion helpers. tapPreference finds
 * a preference's row in the screen's list and clicks it, so the preference's own dialog opens.
 * Each test first resets the app's singletons through Screens, so AppPreferences and the other
 * shared objects start fresh while the stored settings are written and read within the test.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.config.AppPreferences.PrefKey;
import eu.dorvafen.blulib.config.AppPreferences.PrefWidget;
import eu.dorvafen.blulib.config.AppPreferences.TempUnit;
import eu.dorvafen.blutagcontrol.sim.Screens;
import eu.dorvafen.blutagcontrol.sim.SimLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the preference's row on the settings screen, as a user does. */
    @SuppressWarnings("deprecation")
    private static void tapPreference(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // The row is matched by identity with the found preference; a key whose preference is not
        // among the list's rows fails with an AssertionError rather than clicking something else.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void temperatureUnitChosenInTheSettingsShowsInTheReadSummary() {
        Activity list = Screens.open(RecordingListActivity.class);
        // The settings open from the list's menu as an activity the list starts.
        shadowOf(list).clickMenuItem(R.id.start_settings);
        PreferenceActivity settings = Screens.next(list);
        assertTrue(settings instanceof SettingsActivity);
        tapPreference(settings, "setting_key_temp_unit");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is the second choice, which the next assertion shows is °F.
        choice.getListView().performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals("°F", ((ListPreference) settings.findPreference("setting_key_temp_unit")).getEntry());
        Screens.finish(settings);

        // For these samples the list shows 5.0°C in Celsius, as StartTest checks; in Fahrenheit
        // that is 5.0 × 1.8 + 32 = 41.0, and no °C remains on the screen.
        SimLogger logger = SimLogger.recording(40, 50, 60);
        Screens.tap(list, logger);
        String text = Screens.text(list);
        assertTrue(text, text.contains("41.0°F") && !text.contains("°C"));
    }

    @Test
    public void wifiMenuOpensTheNetworkPicker() {
        Activity list = Screens.open(RecordingListActivity.class);
        shadowOf(list).clickMenuItem(R.id.start_wifi_settings);
        // The menu only starts the system's network picker by its action.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferencesReadBackAsTheCodeExpects() {
        // Resets the singletons before starting the settings directly, so AppPreferences is
        // created fresh for this screen.
        Screens.nfcPhone();
        PreferenceActivity settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        AppPreferences prefs = AppPreferences.getInstance(settings);

        // the screen's defaults, stored when it opens, are what the code does without them
        assertEquals(PrefWidget.DATETIME, prefs.getPrefWidget(PrefKey.setting_key_delayed_start_recording));
        assertEquals(PrefWidget.SPINNER, prefs.getPrefWidget(PrefKey.setting_key_input_numbers));
        assertEquals(5f, prefs.getFloat(PrefKey.setting_key_mesg_display_duration), 0f);
        assertEquals(15, prefs.getInt(PrefKey.setting_key_mesg_font_size));
        assertEquals(TempUnit.C, prefs.getTempUnit());

        // PrefWidget settings: every value the screen offers parses; absent auto GPS is NOSET;
        // a foreign value throws
        for (String key : new String[]{"setting_key_auto_upload", "setting_key_auto_pdf_download", "setting_key_auto_gps",
                "setting_key_input_numbers", "setting_key_delayed_start_recording"}) {
            // Each entry value is stored and must read back as the PrefWidget of the same name, so
            // the screen offers only names of PrefWidget constants.
            for (CharSequence value : ((ListPreference) settings.findPreference(key)).getEntryValues()) {
                PreferenceManager.getDefaultSharedPreferences(settings).edit().putString(key, value.toString()).commit();
                assertEquals(value.toString(), prefs.getPrefWidget(PrefKey.valueOf(key)).name());
            }
        }
        PreferenceManager.getDefaultSharedPreferences(settings).edit().remove("setting_key_auto_gps").commit();
        // Read through RecordingController, an absent auto GPS setting is NOSET.
        assertEquals(PrefWidget.NOSET, new RecordingController(settings).getAutoGpsSetting());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_auto_gps", "yes").commit();
        // "yes" names no PrefWidget constant, so the read must throw IllegalArgumentException;
        // reaching the next line fails the test.
        try {
            prefs.getPrefWidget(PrefKey.setting_key_auto_gps);
            throw new AssertionError("a value outside PrefWidget is refused");
        } catch (IllegalArgumentException expected) {
        }

        // temperature unit: only "F" is Fahrenheit; conversions both ways, in tenths of °C
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_temp_unit", "f").commit();
        assertEquals("°C", prefs.getTempUnitSymbol());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_temp_unit", "F").commit();
        assertEquals(TempUnit.F, prefs.getTempUnit());
        // 25 °C × 1.8 + 32 = 77 °F; -40 is the same on both scales.
        assertEquals(77.0, AppPreferences.celsiusToFahrenheit(25.0), 1e-9);
        assertEquals(-40f, AppPreferences.celsiusToFahrenheit(-40f), 1e-6);
        // Parsed values are tenths of °C: 41 °F is 5.0 °C, so 50; -5.35 °C is -53.5 tenths, cut
        // toward zero to -53.
        assertEquals(50, StartNewRecordingActivity.parseTemperature("41", TempUnit.F));
        assertEquals(-53, StartNewRecordingActivity.parseTemperature("-5.35", TempUnit.C));
        // Formatting goes the other way: 250 tenths are 25.0 °C, shown as 77 in °F, and 215 tenths
        // show as 21.5 in °C.
        assertEquals("77", RecordingDetailFragment.formatValue(250, TempUnit.F));
        assertEquals("21.5", RecordingDetailFragment.formatValue(215, TempUnit.C));

        // message size: text that is no number reads as 0 (MessageBar's fallback then applies)
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_mesg_font_size", "x").commit();
        assertEquals(0, prefs.getInt(PrefKey.setting_key_mesg_font_size));

        // language: AUTO keeps the locale, a code with a country sets both
        Locale before = settings.getResources().getConfiguration().locale;
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_lang", "AUTO").commit();
        MainActivity2.applyLanguage(settings);
        assertEquals(before, settings.getResources().getConfiguration().locale);
        // "pt_BR" is split at the underscore into language and country, while "de" sets the
        // language alone.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_lang", "pt_BR").commit();
        MainActivity2.applyLanguage(settings);
        assertEquals(new Locale("pt", "BR"), settings.getResources().getConfiguration().locale);
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("setting_key_lang", "de").commit();
        MainActivity2.applyLanguage(settings);
        assertEquals(new Locale("de"), settings.getResources().getConfiguration().locale);
    }
}
