/*
 * Shows a message in a coloured Snackbar, with the display time and font size taken from app
 * preferences.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import eu.dorvafen.blulib.config.AppPreferences;

public class MessageBar {

    public static void showMessage(Activity activity, int text, boolean info) {

        showMessage(activity, activity.getText(text), info);
    }

    public static void showMessage(Activity activity, CharSequence text, boolean info) {

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Anchors the Snackbar to the first child of the activity's content view.
        ViewGroup view = (ViewGroup) contentView.getChildAt(0);

        // The preference holds seconds as a float; 2.5 becomes 2500 ms, and the int cast
        // truncates, so values under 0.001 s give 0.
        int duration = (int)(AppPreferences.getInstance(activity).getFloat(
                AppPreferences.PrefKey.setting_key_mesg_display_duration) * 1000);    //milliseconds

        Snackbar snackbar = Snackbar.make(
                    view,text, duration != 0 ? duration : 5000);
        snackbar.setActionTextColor(Color.BLACK);

        int color = info ? ContextCompat.getColor(activity, R.color.InfoMsg)
                : ContextCompat.getColor(activity, R.color.WarningMsg);

        snackbar.getView().setBackgroundColor(color);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        int fontSize = AppPreferences.getInstance(activity).getInt(
                        AppPreferences.PrefKey.setting_key_mesg_font_size);

        // A zero font size falls back to 15.
        textView.setTextSize(fontSize != 0 ? fontSize : 15);
        textView.setMaxLines(30);

        snackbar.show();
    }
}
