/*
 * Wraps the app's default SharedPreferences in one lazily created shared object and reads or
 * writes entries keyed by the names of the PrefKey constants. Numeric settings are stored as
 * strings and parsed on each read, so a missing or unparsable value becomes zero. Booleans default
 * to false and plain strings to null. The temperature helpers turn the stored unit into an enum or
 * a display symbol and convert Celsius to Fahrenheit.
 */
package eu.dorvafen.blulib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppPreferences {

    public enum TempUnit {
        C, F
    }

    /**
     * Each constant's name() is the literal storage key, so renaming a constant loses the value
     * saved under the old name.
     */
    public enum PrefKey {
        setting_key_temp_unit,
        setting_key_server_address,
        setting_key_username,
        setting_key_password,
        setting_key_auto_upload,
        setting_key_auto_pdf_download,
        setting_key_finish_after_read,
        setting_key_utz_logo,
        setting_key_mesg_display_duration,
        setting_key_mesg_font_size,
        setting_key_queue_mesg,
        setting_key_lang,
        setting_key_input_numbers,
        setting_force_start_recording,
        setting_key_pref_zone_name,
        setting_key_auto_gps,
        setting_key_enable_GPS,
        setting_key_delayed_start_recording,
    }

    public enum PrefWidget {
        NOSET, YES, NO, AUTO, SPINNER, EDITOR, DURATION, DATETIME
    }

    private SharedPreferences prefs;
    private static AppPreferences instance;

    private AppPreferences() {
    }

    /**
     * Only the first call uses the context; later calls return the same object whatever context
     * they pass.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences();
            //read shared preferences
            instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public TempUnit getTempUnit() {
        // Only the exact string F selects Fahrenheit; a missing key, an empty string or other text
        // such as f gives Celsius, and getTempUnitSymbol applies the same test.
        if ("F".equals(prefs.getString(PrefKey.setting_key_temp_unit.name(), ""))) {
            return TempUnit.F;
        } else {
            return TempUnit.C;
        }
    }

    public String getTempUnitSymbol() {
        if ("F".equals(prefs.getString(PrefKey.setting_key_temp_unit.name(), ""))) {
            return "°F";
        } else {
            return "°C";
        }
    }

    public boolean getBoolean(PrefKey key) {
        return prefs.getBoolean(key.name(), false);
    }

    public float getFloat(PrefKey key) {
        try {
            // The value must be stored as a string: a stored 2.5 parses to 2.5, while text such as
            // abc returns 0.
            return Float.parseFloat(prefs.getString(key.name(), "0"));
        } catch (NumberFormatException | NullPointerException e) {
            Log.i("getFloatPref", "NumberFormatException|NullPointerException");
            return 0f;
        }
    }

    public int getInt(PrefKey key) {
        try {
            return Integer.parseInt(prefs.getString(key.name(), "0"));
        } catch (NumberFormatException | NullPointerException e) {
            Log.i("getFloatPref", "NumberFormatException|NullPointerException");
            return 0;
        }
    }

    public String getString(PrefKey key) {
        return prefs.getString(key.name(), null);
    }

    public PrefWidget getPrefWidget(PrefKey key) {
        String value = prefs.getString(key.name(), null);
        if (value == null) {
            return null;
        } else {
            // A missing key yields null, but a stored string that is not exactly a PrefWidget name
            // makes valueOf throw IllegalArgumentException.
            return PrefWidget.valueOf(value);
        }
    }

    public void setBoolean(PrefKey key, boolean value) {
        SharedPreferences.Editor prefsm = prefs.edit();
        prefsm.putBoolean(key.name(), value);
        // commit writes synchronously, blocking until the change is stored rather than queuing it.
        prefsm.commit();
    }

    public static double celsiusToFahrenheit(double tempC) {
        // Example: 25 °C gives 1.8 * 25 + 32 = 77 °F; the float overload below computes the same
        // in single precision.
        return 1.8 * tempC + 32.0;
    }

    public static float celsiusToFahrenheit(float tempC) {
        return 1.8f * tempC + 32.0f;
    }
}
