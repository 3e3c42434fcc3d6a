/*
 * Hosts a barcode scanner under an AppCompat toolbar. CaptureManager does the scanning, and this
 * activity forwards resume, pause, destroy, saved state and key events to it. The toolbar title
 * comes from the TITLE extra, and up navigation acts like back.
 */
package eu.dorvafen.blutagcontrol;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ToolbarCaptureActivity extends MainActivity2 {
	private CaptureManager captureManager;
	private DecoratedBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_appcompat);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			// getExtras() is dereferenced directly, so the starting intent must carry extras; a
			// missing TITLE only leaves a null title.
			String title = this.getIntent().getExtras().getString("TITLE");
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
		}

		barcodeView = findViewById(R.id.zxing_barcode_scanner);

		captureManager = new CaptureManager(this, barcodeView);
		// Reads scan settings from the intent and any saved state before decode starts scanning.
		captureManager.initializeFromIntent(getIntent(), savedInstanceState);
		captureManager.decode();
	}

	@Override
	public void onResume() {
		super.onResume();
		captureManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		captureManager.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		captureManager.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view gets each key first; the activity handles the key only if the view does
		// not.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

}
