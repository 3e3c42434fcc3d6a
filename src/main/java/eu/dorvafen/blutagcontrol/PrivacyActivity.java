/*
 * Shows the privacy policy in a WebView and, once the user agrees, stores that in shared
 * preferences and moves on to the splash screen. On later starts the stored flag sends the user
 * straight to the splash screen.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
	private WebView webView;

	@Override
	public void onCreate(final Bundle b) {
		super.onCreate(b);
		if (hasAgreed()) {
			openSplashAndFinish();
		}
		setContentView(R.layout.activity_privacy);
		webView = findViewById(R.id.fullscreen_content);
		// Hardware layer from KitKat on, software layer below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		final Resources resources = getResources();
		final String contactEmail = resources.getString(R.string.contact_email);
		final String companyName = resources.getString(R.string.company_name);
		final String appName = resources.getString(R.string.app_name);

		// The policy string takes the app name, company name and contact email as format
		// arguments, in that order.
		final String privacyPolicyHtml = resources.getString(R.string.privacy_policy, appName, companyName, contactEmail);
		webView.loadData(privacyPolicyHtml, "text/html", "utf-8");
	}

	public void iAgree(final View view) {
		saveAgreement();
		openSplashAndFinish();
	}

	private void openSplashAndFinish() {
		final Intent intent = new Intent(this, BluSplashActivity.class);
		startActivity(intent);
		finish();
	}

	private void saveAgreement() {
		// Same preferences file and key as hasAgreed; the two must stay in step.
		final SharedPreferences prefs = getSharedPreferences("eu.dorvafen.blutagcontrol", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("privacy_policy_agreement", true);
		// apply writes the flag asynchronously.
		editor.apply();
	}

	private boolean hasAgreed() {
		final SharedPreferences prefs = getSharedPreferences("eu.dorvafen.blutagcontrol", Context.MODE_PRIVATE);
		return prefs.getBoolean("privacy_policy_agreement", false);
	}
}
