/*
 * Splash screen that picks one of two logo and background pairs from a stored boolean preference,
 * and flips that preference after five quick touches on the logo. The preference is read only in
 * onCreate, so a flip shows the next time the activity is created. New intents are passed on to
 * the recording list.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import eu.dorvafen.blulib.config.AppPreferences;

import java.util.Date;

public class BluSplashActivity extends SplashActivity {
    private int tapCount = 0;
    private long firstTapTime = 0;
    private boolean utzLogo;

   @Override
   protected void onCreate (Bundle extras) {
        super.onCreate (extras);
        ImageView imageView = findViewById(R.id.imageView);
        View splashScreenView = findViewById(R.id.BluSplash);
        utzLogo = AppPreferences.getInstance(this).getBoolean(AppPreferences.PrefKey.setting_key_utz_logo);
        if( utzLogo) {
            imageView.setImageResource(R.drawable.logo_utz);
            splashScreenView.setBackgroundColor(0xFF00457F);
        }
        else {
            imageView.setImageResource(R.drawable.dorvafen_nfc_picto);
            splashScreenView.setBackgroundColor(0xFF0098DD);
        }
        imageView.setOnTouchListener(touchListener);

    }


    @Override
    public void onPause() {
        super.onPause ();
    }

    @Override
    public void onResume() {
        super.onResume ();
    }


    /**
     * setClass retargets the same intent, so its action and extras reach RecordingListActivity.
     */
    @Override
    public void onNewIntent (Intent intent) {
        // Forward the new intent to the recording list
        intent.setClass(BluSplashActivity.this, RecordingListActivity.class);
        startActivity (intent);
   }

    /**
     * Counts every touch event the image receives, not whole taps, so one press and release add
     * two. Returning false leaves the event to other handlers.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long currentTime = new Date().getTime();

            if (firstTapTime == 0)
                firstTapTime = currentTime;

            // A touch more than 3000 ms after the first clears the count without being counted
            // itself, and the next touch starts a new window.
            if ((currentTime - firstTapTime) > 3000) {
                firstTapTime = 0;
                tapCount = 0;
            } else {
                tapCount++;
            }

            if (tapCount >= 5) {
                // Change logo
                firstTapTime = 0;
                tapCount = 0;
                AppPreferences.getInstance(BluSplashActivity.this).setBoolean(AppPreferences.PrefKey.setting_key_utz_logo,!utzLogo);
            }
            return false;
        }
    };

}
