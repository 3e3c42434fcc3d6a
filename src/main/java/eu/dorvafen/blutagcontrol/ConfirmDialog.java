/*
 * Modal dialog that inflates a caller-supplied layout, applies a bundled font to it and closes
 * itself when either of its buttons is pressed. The window has a transparent background and no
 * dimming, and it ignores touches outside the dialog. Pressing Back finishes the owning activity
 * instead of only closing the dialog. An optional message, given through the three-argument
 * constructor, replaces the text of the view with id textView.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenrelia.font.FontApplier;

public class ConfirmDialog extends Dialog implements
        View.OnClickListener {
    protected int layoutId;
    public Activity activity;
    public Button yesButton, noButton;
    private Boolean confirmed;

        private String message;
        private String sensorName;

    @Override
    public void onBackPressed() {
        activity.finish();
    }

    public ConfirmDialog(Activity activity, int layoutId) {
        super(activity);
        this.layoutId = layoutId;

        this.activity = activity;
        // The window is configured in the constructor, before onCreate, so the transparent
        // background and the undimmed backdrop apply from the first display.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);
    }

    public ConfirmDialog(Activity activity, int layoutId, String message) {
        this(activity, layoutId);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        final FontApplier f = new FontApplier(activity.getAssets(), "fonts/MYRIADPRO-REGULAR.OTF");
        ViewGroup vg = findViewById(android.R.id.content);
        // The font is applied after setContentView so that it reaches every view inflated from the
        // layout.
        f.applyTo(vg);
        if (message != null) {
            final TextView tv = findViewById(R.id.textView);
            tv.setText(message);
        }
        // Both branches write to the same TextView, so when both values are present the sensor
        // text, written second, is the one that shows.
        if (sensorName != null) {
            final TextView tv = findViewById(R.id.textView);
            tv.setText(activity.getString(R.string.start_sensor, sensorName));
        }
        if (confirmed != null) {
        }
        yesButton = findViewById(R.id.btn_yes);
        noButton = findViewById(R.id.btn_no);
        // The buttons are looked up by id and only wired when present, so layouts without one of
        // them still work.
        if (yesButton != null) yesButton.setOnClickListener(this);
        if (noButton != null) noButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Yes and No both just dismiss the dialog; no choice is recorded here.
        switch (v.getId()) {
            case R.id.btn_yes:
                dismiss();
                break;
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
    }

}
