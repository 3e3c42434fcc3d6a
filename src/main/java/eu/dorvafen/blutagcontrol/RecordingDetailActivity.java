/*
 * Shows one recording and drives the actions on it: sharing, charting, route display, PDF download
 * and cloud upload through a RecordingController, and re-reading temperatures from a tag over NFC.
 * NFC work is a two-step hand-off: a button or menu action only stores pendingAction and asks the
 * user to bring the tag close, and onNewIntent later acts on the tag that arrives. The busy flag
 * lets one NFC task run at a time, and tags that arrive while it is set are passed to
 * BlutagHandler. busy is cleared when no task is started, three seconds after a successful read,
 * or by either button of the retry dialog.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.core.app.NavUtils;

import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.nfc.NfcTask;
import eu.dorvafen.blutagcontrol.nfc.NfcTask.Operation;
import eu.dorvafen.blutagcontrol.nfc.ReportShareTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity representing a single reading_record detail screen. This activity is mostly just a 'shell' which
 * hosts a {@link RecordingDetailFragment}.
 */
public class RecordingDetailActivity extends
		MainActivity2 {
	/**
	 * Set only when the activity starts without saved state; after recreation the framework
	 * restores the fragment and this field stays null.
	 */
	protected RecordingDetailFragment fragment;
	/**
	 * Position of the shown recording in TdlLogger's measurements; starts at 0 and is carried
	 * across recreation under ARG_POSITION.
	 */
	private int recordingIndex;
	private int lastIndex = 0xffff;
	/**
	 * True while an NFC task owns the tag; compareAndSet in onNewIntent makes testing and claiming
	 * it a single atomic step.
	 */
	private AtomicBoolean busy = new AtomicBoolean(false);
	/**
	 * What the next tag should trigger; set by readTemps or showTemps, and reset to NOTHING after
	 * a successful read or when the retry dialog is cancelled.
	 */
	protected Operation pendingAction = Operation.NOTHING;
	/**
	 * The running read task, kept so onDestroy can dismiss its dialog and onNewIntent can tell
	 * whether a task was started.
	 */
	private NfcTask nfcOperation = null;
	/**
	 * Built in every onCreate, including after recreation, so the PDF and upload handlers can rely
	 * on it.
	 */
	private RecordingController cloudUploader;

	public void shareTemperatures(View v) {
		TemperatureRecord record = TdlLogger.getInstance().getMeasurements()
				.get(recordingIndex);
		// With no record, or a record that holds no temperatures, there is nothing to share, so
		// only a message is shown.
		if (record == null || record.getTemperatures() == null
				|| record.getTemperatures().length == 0) {
			MessageBar.showMessage(this, R.string.no_temperatures, false);
			return;
		}
		// The report for the current recordingIndex is built and shared asynchronously.
		new ReportShareTask(this, recordingIndex).execute((Void) null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording_detail);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			recordingIndex = 0;
			fragment = RecordingDetailFragment.newInstance(recordingIndex);
			getFragmentManager().beginTransaction().add(R.id.recording_detail_container, fragment).commit();
		}
		else {
			// Restores the index written by onSaveInstanceState.
			recordingIndex = savedInstanceState.getInt(RecordingDetailFragment.ARG_POSITION);
		}

		// Created in both branches, since nothing in the saved state restores it.
		cloudUploader = new RecordingController(this);
		setupActionBar();
	}

	@Override
	public void onSaveInstanceState(Bundle currentState) {
		super.onSaveInstanceState(currentState);
		currentState.putInt(RecordingDetailFragment.ARG_POSITION, recordingIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_recording_detail, menu);
		// The EEPROM download entry is dropped on profiles without extended memory.
		if (!ProfileRegistry.supportsExtendedMemory())
			menu.removeItem(R.id.menu_download_temp_from_eeprom);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up always returns to the recording list, through NavUtils.
			Intent upIntent = new Intent(this, RecordingListActivity.class);
			NavUtils.navigateUpTo(this, upIntent);
			return true;
		}
		else if (id == R.id.menu_download_temp_from_eeprom) {
			// The menu entry reuses the button handler, which only arms the pending read.
			readTemps(null);
			return true;
		}
		else if (id == R.id.menu_show_route) {
			// The route always comes from the first measurement, the same one RouteActivity reads.
			JsonObject logisticalData = TdlLogger.getInstance().getMeasurements().get(0).getLogistics();
			Log.i("logisticalDataRA", logisticalData.toString(1));
			JsonArray positionData = logisticalData.optJsonArray("$$pos");
			if (positionData == null || positionData.length() == 0) {
				MessageBar.showMessage(this, R.string.no_geo_data, false);
				return true;
			}
			boolean foundGeoData = false;
			// Mirrors RouteActivity's check, which finishes that screen unless at least one entry
			// is a JSON object, so the route is opened only when that test would pass. For
			// example, an array holding only numbers shows the no-geo-data message instead.
			for (int i = 0; i < positionData.length(); i++) {
				JsonObject positionDatum = positionData.optJsonObject(i);
				if (positionDatum != null) {
					foundGeoData = true;
					break;
				}
			}
			if (!foundGeoData) {
				MessageBar.showMessage(this, R.string.no_geo_data, false);
				return true;
			}
			startActivity(new Intent(this, RouteActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only arms the read; the download itself runs in onNewIntent when the tag comes into range.
	 */
	public void readTemps(View v) {
		pendingAction = NfcTask.Operation.READ_TEMPS;
		Log.i("readOperaration", "pin unused");
		MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
	}

	public void showTemps(View v) {
		TemperatureRecord record = TdlLogger.getInstance().getMeasurements()
				.get(recordingIndex);
		// pendingAction is set before the check, so it changes even when the chart is not opened;
		// a tag arriving under SHOW_TEMPS starts no task.
		pendingAction = NfcTask.Operation.SHOW_TEMPS;

		if (record == null || record.getTemperatures() == null
				|| record.getTemperatures().length == 0) {
			MessageBar.showMessage(this, R.string.no_temperatures, false);
			return;
		}
		Intent i = new Intent(this, ChartActivity.class);
		i.putExtra(RecordingDetailFragment.ARG_POSITION, recordingIndex);
		startActivity(i);
	}

	public void downloadPdfReport(View v) {
		// Passes true as the first flag, where the upload passes false; both go through the same
		// controller.
		cloudUploader.handleRecordingAction(true, true);
	}

	public void uploadToCloud(View v) {
		// With stored credentials the dialog is skipped and the upload starts at once.
		if (cloudUploader.hasCredentials()) {
			cloudUploader.loadCredentials();
			cloudUploader.handleRecordingAction(false, true);
			return;
		}
		// Create the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the dialog properties.
		builder.setTitle(R.string.authorization);
		builder.setMessage(getString(R.string.enter_username_and_password));
		// Set the layout, using the layout inflater.
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_cloud_auth, null);
		// Initialize the layout.
		builder.setView(dialogView);
		final EditText usernameField = dialogView.findViewById(R.id.enterUser);
		final EditText pwdField = dialogView.findViewById(R.id.enterPwd);
		CheckBox anonymousCheckBox = dialogView.findViewById(R.id.uploadAsAnonymous);
		anonymousCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checking the box fills both fields with the fixed anonymous values and locks
				// them; unchecking clears and unlocks them, so typed values are lost either way.
				if (isChecked) {
					usernameField.setText("anonymous");
					pwdField.setText("anonymous");
					usernameField.setEnabled(false);
					pwdField.setEnabled(false);
				}
				else {
					usernameField.getText().clear();
					pwdField.getText().clear();
					usernameField.setEnabled(true);
					pwdField.setEnabled(true);
				}
			}
		});
		// Set the positive Button.
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String username = usernameField.getText().toString();
				String password = pwdField.getText().toString();
				CheckBox useAsDefaultCheckBox = dialogView.findViewById(R.id.rememberDecision);
				boolean useAsDefault = useAsDefaultCheckBox.isChecked();

				// The entered values are used for this upload even when not remembered; they are
				// persisted only when rememberDecision is checked.
				AuthData authData = new AuthData(username, password);
				cloudUploader.setAuthData(authData);
				if (useAsDefault) {
					cloudUploader.saveCredentials();
				}
				cloudUploader.handleRecordingAction(false, true);
			}
		});
		// Set the negative Button.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No action
			}
		});
		// Run the builder.
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// The progress dialog of a task that is still running is dismissed before the activity's
		// window goes away.
		if (nfcOperation != null) {
			nfcOperation.dismissDialog();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		// Once removed, a later look at this same intent finds no tag to process again.
		intent.removeExtra(NfcAdapter.EXTRA_TAG);
		// With nothing armed, the tag is only logged.
		if (pendingAction == Operation.NOTHING) {
			Log.i("nfc", "nothing to do, tag:" + tag.getClass().getName() + ":" + Integer.toString(System.identityHashCode(tag)));
			return;
		}
		// Because the test and the claim happen in one step, two tags in quick succession cannot
		// start two tasks.
		if (!busy.compareAndSet(false, true)) {
			// An operation is already running; hand the tag over to it
			BlutagHandler.getInstance().connectTag(tag);
			Log.i("nfc", "im busy return, tag:" + tag.getClass().getName() + ":" + Integer.toString(System.identityHashCode(tag)));
			return;
		}
		Log.i("nfc", "setting busy ");
		switch (pendingAction) {
			case READ_TEMPS:
				nfcOperation = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag,
						tag, ProgressDialog.STYLE_HORIZONTAL) {
					@Override
					protected void onResult(NfcTask.Result result) {
						if (result.getStatus() == NfcTask.Status.OK) {
							MessageBar.showMessage(activity, R.string.operation_successfully_completed, true);
							// After success busy stays set for three more seconds while this task
							// sleeps, so a tag still in range is handed to BlutagHandler instead
							// of starting a second read; deliverResult then clears busy and
							// disarms.
							new TagAsyncTask() {
								@Override
								protected void deliverResult(String s) {
									busy.set(false);
									pendingAction = Operation.NOTHING;
								}

								@Override
								protected void runWork() {
									try {
										Thread.sleep(3000);
									}
									catch (InterruptedException ignore) {
									}
								}
							}.execute(null, null);
							// Cleared at once, before the delayed reset, so onDestroy no longer
							// dismisses this finished task's dialog.
							nfcOperation = null;
						}
						else {
							// On failure busy stays set until the user answers the retry dialog.
							showRetryDialog();
						}
					}

					@Override
					protected void processTag(final Tag tag) throws BlulibException {
						// recordingIndex is passed with the command, tying the read to the
						// recording on screen.
						BlutagHandler.getInstance().sendCommand(tag, recordingIndex);
					}
				};
				break;
		}
		// nfcOperation is only assigned for READ_TEMPS. For any other action no task is executed
		// here, and the activity is not busy.
		if (nfcOperation != null) {
			nfcOperation.execute(tag);
		} else {
			busy.set(false);
		}
	}

	@SuppressLint("StringFormatMatches")
	public void showRetryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.operation_not_completed);
		// The percentage comes from BlutagHandler's progress for the failed run.
		builder.setMessage(getString(R.string.operation_completed_percent,
				Integer.valueOf(BlutagHandler.getInstance().getProgress())));
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_generic, null);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry keeps pendingAction, re-enables the handler and clears busy, so the next
				// tag starts a new read.
				nfcOperation = null;
				BlutagHandler.getInstance().setEnabled(true);
				busy.set(false);
				MessageBar.showMessage(RecordingDetailActivity.this,
						getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
			}
		});
		// Set the negative Button.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel disarms the read and disables the handler, so later tags are only logged.
				pendingAction = Operation.NOTHING;
				nfcOperation = null;
				BlutagHandler.getInstance().setEnabled(false);
				busy.set(false);
			}
		});
		// Run the builder.
		builder.show();
	}

	@Override
	public void onBackPressed() {
		// If there's a parent, do up.
		if (NavUtils.getParentActivityIntent(this) != null) {
			// Without a parent the press does nothing, since super is not called.
			NavUtils.navigateUpFromSameTask(this);
		}
	}
}
