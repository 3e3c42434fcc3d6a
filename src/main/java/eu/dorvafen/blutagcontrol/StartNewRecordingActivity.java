/*
 * Collects the settings for a new temperature recording and writes them to an NFC data logger tag.
 * onCreate picks a layout, attaches range watchers to the numeric inputs and removes the rows that
 * the ProfileRegistry capability checks rule out. Choosing a profile in the spinner rebuilds the
 * free-text logistical rows and fills preset parameters. startNewRecording validates the form,
 * clears readyToScan and enables foreground NFC dispatch; the next tag intent runs an NfcTask
 * whose processTag calls submitRecording. submitRecording turns the inputs into a
 * TemperatureRecord and hands it to BlutagHandler; any empty input falls back to its hint.
 */
package eu.dorvafen.blutagcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenrelia.font.FontEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonException;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.nfc.NfcDispatcher;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.config.AppPreferences;
import eu.dorvafen.blulib.datalogger.BlutagHandler;
import eu.dorvafen.blulib.datalogger.ConfigNode;
import eu.dorvafen.blulib.datalogger.ProfileRegistry;
import eu.dorvafen.blulib.datalogger.ProfileStore;
import eu.dorvafen.blulib.datalogger.SettingsRegistry;
import eu.dorvafen.blulib.datalogger.TagInfo;
import eu.dorvafen.blulib.datalogger.TdlLogger;
import eu.dorvafen.blulib.datalogger.TemperatureRecord;
import eu.dorvafen.blutagcontrol.format.ScanRecord;
import eu.dorvafen.blutagcontrol.nfc.NfcTask;

/**
 * Also serves as the date and time picker listener for the optional absolute start time; onDateSet
 * and onTimeSet together fill startTime, which submitRecording turns into a delay in minutes.
 */
public class StartNewRecordingActivity extends MainActivity2 implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Only one of these groups stays in the layout; removeUnusedStartInputs removes the other.
	 */
	private static final int[] delayViewIds = { R.id.startRecordingDelay, R.id.startRecordingDelayHeader, R.id.startRecordingDelayUnit };
	private static final int[] startViewIds = { R.id.startRecording, R.id.startRecordingHeader };
	
	/**
	 * Profile chosen in the spinner. It is null until the first selection, and startNewRecording
	 * refuses to run while it is null.
	 */
	protected ConfigNode profile;
	/**
	 * Holds the inflated logistical rows, whose view ids are 1, 2, 3… in profile order;
	 * submitRecording and onActivityResult find rows by these ids.
	 */
	protected ViewGroup logisticalContainer;
	/**
	 * Inputs checked by validateForm; any entry whose TextView carries an error blocks the start.
	 */
	private ArrayList<TextView> inputViews;
	/**
	 * Maps profile parameter keys to their form views, so populateLogisticalInputs can push a
	 * profile's default values into the fixed inputs.
	 */
	private HashMap<SettingsRegistry.MeasurementParam, View> viewsByProperty;
	private TextView minTempView;
	private TextView maxTempView;
	private TextView estimatedTimeView;
	/**
	 * True while no recording is armed. startNewRecording sets it to false, and onNewIntent's
	 * compareAndSet(false, true) decides whether a tag starts a recording or goes to
	 * BlutagHandler.
	 */
	private AtomicBoolean readyToScan = new AtomicBoolean(true);
	/**
	 * Stays null when the alarm mode is unsupported; submitRecording then leaves the high bit of
	 * decision parameter 3 untouched.
	 */
	CheckedTextView breachDurationToggle = null;
	
	/**
	 * The NFC task currently running, or null; onDestroy uses it to dismiss its dialog.
	 */
	private NfcTask nfcTask = null;
	
	/**
	 * Date from the date picker. It keeps the current time of day until onTimeSet overwrites hours
	 * and minutes.
	 */
	private Calendar selectedDate = null;
	/**
	 * Absolute start time, or null while none has been picked; null gives a start delay of 0 in
	 * the start-time mode.
	 */
	private Calendar startTime = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The input-number preference selects the layout; both layouts must provide every view id
		// that the code below looks up.
		String editor_mode = AppPreferences.getInstance(this).getString(AppPreferences.PrefKey.setting_key_input_numbers);
		if (AppPreferences.PrefWidget.EDITOR.name().equals(editor_mode)) {
			setContentView(R.layout.activity_start_new_recording_ed);
		}
		else {
			setContentView(R.layout.activity_start_new_recording);
		}
		
		inputViews = new ArrayList<>();
		viewsByProperty = new HashMap<SettingsRegistry.MeasurementParam, View>();
		// Limits for the measurement cycle watcher. The default is 10 to 7200; with enhanced
		// firmware the range widens to 1 to 9999 and the unit label reads minutes.
		int minMeasurementCycle = 10;
		int maxMeasurementCycle = 7200; // 120 minutes
		
		if (ProfileRegistry.isEnhancedFirmware()) {
			minMeasurementCycle = 1;
			maxMeasurementCycle = 9999;
		}
		
		TextView measurementCycleInput = findViewById(R.id.measurementCycle);
		// MeasurementCycleWatcher also refreshes the estimated recording time whenever the value
		// passes its range check.
		measurementCycleInput.addTextChangedListener(new MeasurementCycleWatcher(minMeasurementCycle, maxMeasurementCycle, measurementCycleInput));
		inputViews.add(measurementCycleInput);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__measurementCycle, measurementCycleInput);
		
		TextView unitLabel = findViewById(R.id.measurementCycleUnit);
		if (ProfileRegistry.isEnhancedFirmware()) {
			unitLabel.setText("min");
		}
		
		TextView decisionParam1Input = findViewById(R.id.decisionParam1);
		decisionParam1Input.addTextChangedListener(new IntRangeWatcher(10, 9999, decisionParam1Input));
		inputViews.add(decisionParam1Input);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__decisionParam1, decisionParam1Input);
		
		TextView decisionParam2Input = findViewById(R.id.decisionParam2);
		decisionParam2Input.addTextChangedListener(new IntRangeWatcher(0, 9999, decisionParam2Input));
		inputViews.add(decisionParam2Input);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__decisionParam2, decisionParam2Input);

		TextView decisionParam3Input = findViewById(R.id.decisionParam3);
		decisionParam3Input.addTextChangedListener(new IntRangeWatcher(0, 9999, decisionParam3Input));
		inputViews.add(decisionParam3Input);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__decisionParam3, decisionParam3Input);
		
		TextView startRecordingDelayInput = findViewById(R.id.startRecordingDelay);
		startRecordingDelayInput.addTextChangedListener(new IntRangeWatcher(0, 32767, startRecordingDelayInput));
		inputViews.add(startRecordingDelayInput);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__startRecordingDelay, startRecordingDelayInput);
		
		minTempView = findViewById(R.id.minTemp);
		minTempView.addTextChangedListener(new FloatRangeWatcher(-250.0f, 250.0f, minTempView));
		inputViews.add(minTempView);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__minTemp, minTempView);
		
		maxTempView = findViewById(R.id.maxTemp);
		maxTempView.addTextChangedListener(new FloatRangeWatcher(-250.0f, 250.0f, maxTempView));
		inputViews.add(maxTempView);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__maxTemp, maxTempView);
		
		TextView activationEnergy = findViewById(R.id.activationEnergy);
		activationEnergy.addTextChangedListener(new FloatRangeWatcher(-250.0f, 250.0f, activationEnergy));
		inputViews.add(activationEnergy);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__activationEnergy, activationEnergy);
		
		TextView deltaTrigger = findViewById(R.id.deltaTrigger);
		deltaTrigger.addTextChangedListener(new FloatRangeWatcher(0.0f, 25.5f, deltaTrigger));
		inputViews.add(deltaTrigger);
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__deltaTrigger, deltaTrigger);
		
		// The start-by-button toggle has no watcher and is not in inputViews; it is mapped only so
		// that profile defaults can check it.
		viewsByProperty.put(SettingsRegistry.MeasurementParam.__startByButton, findViewById(R.id.startByButton));

		setupActionBar();
		logisticalContainer = findViewById(R.id.logisticalContainer);
		String tempUnit = AppPreferences.getInstance(getApplication()).getTempUnitSymbol();
		
        // Make sure the logger instance exists
        TdlLogger.getInstance();
        
        // Remove the activation energy input
        View activationEnergyTitle = findViewById(R.id.activationEnergyTitle);
        // Both the title row and the field row must come out of their LinearLayout parents; after
        // this, findViewById(R.id.activationEnergy) returns null, which submitRecording relies on.
        LinearLayout activationEnergyTitleParent = (LinearLayout)activationEnergyTitle.getParent();
        activationEnergyTitleParent.removeView(activationEnergyTitle);
        View activationEnergyField = findViewById(R.id.activationEnergyLayout);
        LinearLayout activationEnergyFieldParent = (LinearLayout)activationEnergyField.getParent();
        activationEnergyFieldParent.removeView(activationEnergyField);
        View activationEnergyInput = findViewById(R.id.activationEnergy);
        inputViews.remove(activationEnergyInput);
        viewsByProperty.remove(activationEnergyInput);
        
        // Delta trigger input only where supported
        if (!ProfileRegistry.hasRadioModule()) {
        	// Without a radio module the delta trigger rows leave the layout, so submitRecording
        	// finds no delta trigger view and skips that parameter.
        	View deltaTriggerTitle = findViewById(R.id.deltaTriggerTitle);
			LinearLayout deltaTriggerTitleParent = (LinearLayout)deltaTriggerTitle.getParent();
			deltaTriggerTitleParent.removeView(deltaTriggerTitle);
			View deltaTriggerField = findViewById(R.id.deltaTriggerLayout);
			LinearLayout deltaTriggerFieldParent = (LinearLayout)deltaTriggerField.getParent();
			deltaTriggerFieldParent.removeView(deltaTriggerField);
			View deltaTriggerInput = findViewById(R.id.deltaTrigger);
			inputViews.remove(deltaTriggerInput);
			viewsByProperty.remove(deltaTriggerInput);
			
        }
        else {
        	// The delta is shown in the user's temperature unit; submitRecording rescales it when
        	// that unit is Fahrenheit.
        	TextView deltaTriggerUnit = findViewById(R.id.deltaTriggerUnit);
        	deltaTriggerUnit.setText(tempUnit);
        }

        // Start by button toggle only where supported
        if (!ProfileRegistry.supportsMinTempRange()) {
			// When the minimum range is unsupported, the toggle stays in the layout but gets no
			// click listener here.
			View startByButtonToggle = findViewById(R.id.startByButton);
			inputViews.remove(startByButtonToggle);
			viewsByProperty.remove(startByButtonToggle);
		}
        else {
        	// The listener only flips the checked state; submitRecording reads isChecked when it
        	// writes the start delay.
        	CheckedTextView startByButtonToggle = findViewById(R.id.startByButton);
			startByButtonToggle.setOnClickListener(view -> toggleStartByButton(view));
		}

        // Breach duration type toggle only where supported
        if (!ProfileRegistry.supportsAlarmMode()) {
        	// Removing the view leaves breachDurationToggle null, which turns off the 0x8000 flag
        	// logic in submitRecording.
        	View breachDurationParent = findViewById(R.id.breachDurationType);
			LinearLayout breachDurationGrandparent = (LinearLayout)breachDurationParent.getParent();
			breachDurationGrandparent.removeView(breachDurationParent);
		}
        else {
        	breachDurationToggle = findViewById(R.id.breachDurationType);
        	breachDurationToggle.setOnClickListener(view -> toggleBreachDuration(view));
		}

        // Decision parameter 3 only where supported
        if (!ProfileRegistry.isPremiumModel()) {
        	// Non-premium models lose the third decision parameter rows; submitRecording then
        	// writes 65535 for it instead of reading the input.
        	View decisionParam3Title = findViewById(R.id.decisionParam3Title);
        	LinearLayout decisionParam3TitleParent = (LinearLayout)decisionParam3Title.getParent();
        	decisionParam3TitleParent.removeView(decisionParam3Title);
        	View decisionParam3Field = findViewById(R.id.decisionParam3Input);
        	LinearLayout decisionParam3FieldParent = (LinearLayout)decisionParam3Field.getParent();
        	decisionParam3FieldParent.removeView(decisionParam3Field);
        }

        // Otherwise force start by button and remove the start delay input
        if (!ProfileRegistry.isNotTypeOneVariant()) {
        	// Disabled and pre-checked, so submitRecording always writes the -32768
        	// start-by-button value for these loggers.
        	CheckedTextView startByButton = findViewById(R.id.startByButton);
        	startByButton.setEnabled(false);
        	startByButton.setFocusable(false);
        	startByButton.setChecked(true);
        	// Removes the delay rows early; removeViews later skips these ids because findViewById
        	// returns null for them.
        	View startRecordingDelayHeader = findViewById(R.id.startRecordingDelayHeader);
        	LinearLayout startRecordingDelayHeaderParent = (LinearLayout)startRecordingDelayHeader.getParent();
        	startRecordingDelayHeaderParent.removeView(startRecordingDelayHeader);
        	View startRecordingDelayField = findViewById(R.id.startRecordingDelayContent);
        	LinearLayout startRecordingDelayFieldParent = (LinearLayout)startRecordingDelayField.getParent();
        	startRecordingDelayFieldParent.removeView(startRecordingDelayField);
        	View startRecordingDelayView = findViewById(R.id.startRecordingDelay);
            inputViews.remove(startRecordingDelayView);
            viewsByProperty.remove(startByButton);
        }

        // Install temperature default values
        String lowTempLimit = ProfileRegistry.getLowTempLimit();
        // The hints act as default values: submitRecording, readTemperature and the edit dialogs
        // use the hint whenever the field is empty.
        if (lowTempLimit != null) {
        	((TextView)findViewById(R.id.minTemp)).setHint(lowTempLimit);
        }
        String highTempLimit = ProfileRegistry.getHighTempLimit();
        if (highTempLimit != null) {
        	((TextView)findViewById(R.id.maxTemp)).setHint(highTempLimit);
        }
        ((TextView)findViewById(R.id.maxTempUnitSym)).setText(tempUnit);
        ((TextView)findViewById(R.id.minTempUnitSym)).setText(tempUnit);
        
        // Keep either the start delay or the start time input
        this.removeUnusedStartInputs();
        
        // Show current values in the form
        populateProfileSpinner(savedInstanceState);

        // Show estimated recording time
        estimatedTimeView = findViewById(R.id.estimatedRecordingTime);
    	// First estimate at start-up; the cycle field is usually still empty, so the value comes
    	// from its hint.
    	updateEstimatedTime((TextView)viewsByProperty.get(SettingsRegistry.MeasurementParam.__measurementCycle));
	}
	
	private static void toggleStartByButton(View target) {
		((CheckedTextView) target).toggle();
	}
	
	private static void toggleBreachDuration(View target) {
		((CheckedTextView) target).toggle();		
	}

	/**
	 * This is called on change of selected profile
	 */
	protected void populateLogisticalInputs(Bundle savedInstanceState) {
		// Restores earlier row text from a JSON string under "logisticalData", keyed by row id as
		// a string ("1", "2", …).
		JsonObject logData = null;
        if (savedInstanceState != null) {
        	String strLogData = savedInstanceState.getString("logisticalData");
        	if (strLogData != null) {
        		logData = new JsonObject(strLogData);
        	}
        }

		// Each profile change rebuilds every row, so text typed for the previous profile is
		// dropped unless the bundle restores it.
		logisticalContainer.removeAllViews();

		if (profile == null)
			return;
		
		// Row ids start at 1 and grow only for free-text items, the same counting submitRecording
		// uses to read the rows back.
		int inputId = 1;
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		inputParams.setMargins(0, (int)getResources().getDimension(R.dimen.inputTextWithPhotoTopMargin), 0, 0);


		// Items whose name matches a MeasurementParam fill the fixed form inputs; every other item
		// gets an editable row with a scan button.
		for (ConfigNode.ConfigItem node : profile.getChildren()) {
			SettingsRegistry.MeasurementParam key = this.resolveFieldKey(node);
			if (key == null) {
				View editor = getLayoutInflater().inflate(R.layout.blu_edit_text_with_photo, null);
				FontEditText field = (FontEditText)editor.findViewById(R.id.propertyValue);
				String label;
				if (node.isPreDefined()) {
					// Predefined items take their label from the string resource named after the
					// item; custom items show their raw name.
					label = getString(getResources().getIdentifier(node.getName(), "string", getPackageName()));
				}
				else {
					label = node.getName(); 
				}
				field.setHint(label);
				boolean dataRestored = false;
				// A JsonException (for example a missing key) leaves dataRestored false, so the
				// profile's default value is used instead.
				if (logData != null) {
					try {
						field.setText(logData.getString(Integer.toString(inputId)));
						dataRestored = true;
					}
					catch (JsonException jsonException) {
					}
				}
				if (!dataRestored) {
					String defaultValue = node.getDefaultValue();
					if (defaultValue != null) {
						field.setText(defaultValue);
					}
				}
				// The row id doubles as the scan request code, letting onActivityResult put the
				// scanned text back into the right row.
				editor.setId(inputId);
				editor.setLayoutParams(inputParams);
				setupPhotoButton(inputId, editor.findViewById(R.id.photo), label);
				
				inputId++;
				logisticalContainer.addView(editor);
			}
			else {
				// Any non-empty default checks the start-by-button toggle. The delay input is
				// disabled whenever the profile lists this key, even when its default is empty.
				if (key == SettingsRegistry.MeasurementParam.__startByButton) {
					CheckedTextView startByButtonCheckBox = (CheckedTextView)viewsByProperty.get(key);
					if (startByButtonCheckBox != null) {
						String defaultValue = node.getDefaultValue();
						if (defaultValue != null && ! "".equals(node.getDefaultValue())) {
							startByButtonCheckBox.setChecked(true);
						}
					}
					TextView startRecordingDelayText = (TextView)viewsByProperty.get(SettingsRegistry.MeasurementParam.__startRecordingDelay);
					if (startRecordingDelayText != null) {
						startRecordingDelayText.setEnabled(false);
					}
				}
				else {
					// setText runs the field's range watcher, so a bad profile default shows an
					// error and blocks validateForm.
					TextView element = (TextView)viewsByProperty.get(key);
					if (element != null) {
						element.setText(node.getDefaultValue());
					}
				}
			}
		}
	}


	/**
	 * Each button starts the ZXing scanner with the row's id as request code and a prompt built
	 * from the row label.
	 */
	private void setupPhotoButton(final int inputId, final ImageButton button, final String title) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String titleText = getString(R.string.scanPrompt, title);
				IntentIntegrator integrator= new IntentIntegrator(StartNewRecordingActivity.this);
				integrator.setRequestCode(inputId) .setCaptureActivity(ToolbarCaptureActivity.class)  
				.addExtra("TITLE", titleText) .initiateScan();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that are not from a scan; those go to the
		// superclass. A cancelled scan yields null contents and changes nothing.
		IntentResult scanResult =  IntentIntegrator.parseActivityResult(resultCode, intent);
		if (scanResult != null) {
			if (scanResult.getContents() != null) {
				// The request code is the row id given in setupPhotoButton, so this looks up the
				// row that started the scan.
				View inputRow = logisticalContainer.findViewById(requestCode);
				EditText propertyValue = inputRow.findViewById(R.id.propertyValue);
				propertyValue.setText(scanResult.getContents());
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}	

	/**
	 * Returns the matching MeasurementParam for predefined items. Custom items, and predefined
	 * names with no enum constant (valueOf throws), give null and so count as logistical rows.
	 */
	private SettingsRegistry.MeasurementParam resolveFieldKey(ConfigNode.ConfigItem pickItem) {
		if (pickItem.isPreDefined()) {
			try {
				return SettingsRegistry.MeasurementParam.valueOf(pickItem.getName());
			}
			catch (IllegalArgumentException ex) {
			}
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A task still running when the activity goes away gets its dialog dismissed first.
		if (nfcTask != null) {
			nfcTask.dismissDialog();
		}

		super.onDestroy();
	}

	/**
	 * Only arms the scan; nothing is written until a tag arrives in onNewIntent.
	 */
	public void startNewRecording (View view) {
		if (profile == null) {
			MessageBar.showMessage(this, R.string.profile_is_not_set, false);
			return;
		}

		// Clearing readyToScan marks a recording as pending, and foreground dispatch sends the
		// next tag to onNewIntent.
		if (validateForm()) {
			readyToScan.set(false);
			NfcDispatcher.enableNfcForeground(this);
			MessageBar.showMessage(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
		}
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Intents without a tag are ignored.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null)
			return;

		// Removing the tag extra means the intent no longer carries this tag once it has been
		// handled.
		intent.removeExtra(NfcAdapter.EXTRA_TAG);

		if (!this.readyToScan.compareAndSet(false, true)) {
			// No new recording pending: hand the tag over
			BlutagHandler.getInstance().connectTag(tag);
			return;
		}

		// The task's doInBackground side calls processTag, and onResult reports the outcome on
		// completion.
		NfcTask.OperationHolder holder = new NfcTask.OperationHolder(NfcTask.Operation.StartNewRecording);
		nfcTask = new NfcTask(this, R.string.downloading_nfc_data, R.string.dont_remove_tag, tag, holder) {			

			@Override
			protected void onResult(NfcTask.Result result) {

				// Foreground dispatch stays on only for one attempt; the user must press start
				// again after a failure.
				NfcDispatcher.disableNfcForeground(StartNewRecordingActivity.this);

				// Success and a tag that already records both end the activity with RESULT_OK; any
				// other failure keeps the form open for another try.
				if (result.getStatus() == NfcTask.Status.OK) {
					MessageBar.showMessage(StartNewRecordingActivity.this, R.string.new_recording_created, true);
					StartNewRecordingActivity.this.setResult(RESULT_OK, null);
					StartNewRecordingActivity.this.finish();
				}
				else if (result.getMessage().equals("RECORDING_ALREADY_STARTED")) {
					MessageBar.showMessage(StartNewRecordingActivity.this, R.string.recording_already_started, false);
					StartNewRecordingActivity.this.setResult(RESULT_OK, null);
					StartNewRecordingActivity.this.finish();
				}
				else {
					MessageBar.showMessage(StartNewRecordingActivity.this, R.string.operation_not_completed_try_again, false);
				}

				// Leaves readyToScan false, the same state startNewRecording sets.
				readyToScan.set(false);
				nfcTask = null;
			}

			@Override
			protected void processTag(Tag tag) throws BlulibException {
				// The tag queue is cleared only after submitRecording returns; an exception skips
				// the clear and reaches the task as a failure.
				submitRecording(tag);
				NfcTagSession.getInstance().clearQueue();
			}
		};

		nfcTask.execute(tag);
	}
	
	/**
	 * The spinner positions follow the order of ProfileStore.getProfiles(), so onItemSelected
	 * indexes that same list by position.
	 */
	protected void populateProfileSpinner(final Bundle savedInstanceState) {
		Spinner spinner = findViewById(R.id.profilesList);
		List<String> items = new ArrayList<String>();
		for (ConfigNode profile : ProfileStore.getInstance(this).getProfiles()) {
			items.add(profile.getName());
		}		
		
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, items);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(dataAdapter);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The savedInstanceState captured by this listener is passed again on every later
				// selection.
				profile = ProfileStore.getInstance(StartNewRecordingActivity.this).getProfiles().get(position);
				populateLogisticalInputs(savedInstanceState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    // Preselects the profile named "Basic"; the resulting selection callback sets profile and
	    // builds the logistical rows.
	    spinner.setSelection(dataAdapter.getPosition("Basic"));
	}
	
	/**
	 * Epoch milliseconds to whole minutes, truncated; for example 125000 ms gives 2.
	 */
	private long toMinutes(Date time) {
		return time.getTime() / 1000 / 60;
	}
	
	/**
	 * Preserve existing product description and shipping bill.
	 */
	private void fillShippingInfo(TemperatureRecord record) {
		// Missing product description or shipping bill keys are added as empty strings; values
		// already present, for example from profile rows with those names, are kept.
		JsonObject existingLogisticalData = record.getLogistics();
		
		String trackNo = null;
		String prod = null;
		
		String trackNoKey = SettingsRegistry.ProductField.__shippingBill.name(); 
		String prodKey = SettingsRegistry.ProductField.__productDescription.name();

		if (existingLogisticalData == null) {
			existingLogisticalData = new JsonObject();
			record.setLogistics(existingLogisticalData);
		}
		else {
			trackNo = existingLogisticalData.getString(trackNoKey, null);
			prod = existingLogisticalData.getString(prodKey, null);
		}
		
		if (prod == null) {
			prod = "";
			existingLogisticalData.put(prodKey, "");
		}
		if (trackNo == null) {
			trackNo = "";
			existingLogisticalData.put(trackNoKey, "");
		}


		// The scan entry carries the position if TdlLogger has one, plus the product, tracking
		// number and current UTC time in seconds.
		ScanRecord el = new ScanRecord();
		Location loc = TdlLogger.getInstance().getLocation();
		if (loc != null) {
			el.setLat(loc.getLatitude());
			el.setLon(loc.getLongitude());
		}
		
		el.setProd(prod);
		el.setTrackNo(trackNo);
		el.setUtc(new Date().getTime() / 1000);

		// ExtLogInfo gets a new two-element array (the scan record, then an empty object) and
		// replaces any earlier value under that key.
		JsonArray reportedEvents = new JsonArray();
		existingLogisticalData.put(ScanRecord.Field.ExtLogInfo.name(), reportedEvents);
		reportedEvents.put(0, el.toDataMap());
		reportedEvents.put(1, JsonObject.EMPTY);
	}

	/**
	 * Runs inside the NfcTask. It reads every input, builds the record, adds shipping info and
	 * writes it with the call that matches the firmware; integer parsing errors are not caught
	 * here.
	 */
	protected void submitRecording(Tag tag) throws BlulibException {
		TemperatureRecord record = new TemperatureRecord();
		JsonObject logData = new JsonObject();
		
		// Walks the profile items in the same order as populateLogisticalInputs and skips the same
		// parameter items, so inputId lines up with the row ids.
		if (profile.getChildren() != null) {
			int inputId = 1;
			for (ConfigNode.ConfigItem node : profile.getChildren()) {
				if (this.resolveFieldKey(node) != null) {
					continue;
				}
				View inputRow = logisticalContainer.findViewById(inputId++);
				FontEditText field = (FontEditText)inputRow.findViewById(R.id.propertyValue);
				try {
					// Values are keyed by item name, not by row id; two items with the same name
					// leave only the last value.
					logData.put(node.getName(), field.getText());
				}
				catch (JsonException jsonException) {
					throw new BlulibException(jsonException);
				}
			}
		}
		// With a known location a "$$pos" array is added holding one event with lat, lon and time
		// d in epoch seconds.
		Location loc = TdlLogger.getInstance().getLocation();
		if (loc != null) {
			JsonObject evt = new JsonObject();
			evt.put("lat", loc.getLatitude());
			evt.put("lon", loc.getLongitude());
			evt.putLong("d", new Date().getTime() / 1000);
			
			JsonArray array = new JsonArray();
			array.put(evt);
			logData.put("$$pos", array);
			Log.i("logisticalData", logData.toString(1));
		}
		record.setLogistics(logData);

		// Temperatures are stored as integer tenths of a degree Celsius whatever the display unit
		// is.
		AppPreferences.TempUnit tempUnit = AppPreferences.getInstance(getApplication()).getTempUnit();
        
		TextView measurementCycleInput = findViewById(R.id.measurementCycle);
		// Empty fields fall back to the hint; a field with neither text nor a numeric hint would
		// make Integer.parseInt throw.
		if (! isEmpty(measurementCycleInput)) {
			record.setMeasurementCycle(Integer.parseInt(measurementCycleInput.getText().toString()));
		}
		else {
			record.setMeasurementCycle(Integer.parseInt(measurementCycleInput.getHint().toString()));
		}
		
		TextView minTempInput = findViewById(R.id.minTemp);
		if (! isEmpty(minTempInput)) {
			record.setMinTemp(parseTemperature(minTempInput.getText().toString(), tempUnit));
		}
		else {
			record.setMinTemp(parseTemperature(minTempInput.getHint().toString(), tempUnit));
		}
		
		TextView maxTempInput = findViewById(R.id.maxTemp);
		if (! isEmpty(maxTempInput)) {
			record.setMaxTemp(parseTemperature(maxTempInput.getText().toString(), tempUnit));
		}
		else {
			record.setMaxTemp(parseTemperature(maxTempInput.getHint().toString(), tempUnit));
		}
		
		TextView deltaTriggerInput = findViewById(R.id.deltaTrigger);
		// Null when onCreate removed the delta trigger rows (no radio module).
		if (deltaTriggerInput != null) {
			// A difference takes no 32-degree offset: in °F it is only scaled by 5/9.
			int deltaTriggerScale = tempUnit == AppPreferences.TempUnit.F ? 5 : 9;
			if (! isEmpty(deltaTriggerInput)) {
				// Parsed as Celsius so no 32-degree offset is applied, then scaled by 5/9 for
				// Fahrenheit; for example "4.5" °F gives 45 × 5 / 9 = 25, that is 2.5 °C in
				// tenths.
				record.setDeltaTrigger(parseTemperature(deltaTriggerInput.getText().toString(), AppPreferences.TempUnit.C) * deltaTriggerScale / 9);
			}
			else {
				record.setDeltaTrigger(parseTemperature(deltaTriggerInput.getHint().toString(), AppPreferences.TempUnit.C) * deltaTriggerScale / 9);
			}
		}

		TextView decisionParam1Input = findViewById(R.id.decisionParam1);
		if (! isEmpty(decisionParam1Input)) {
			record.setDecisionParam1(Integer.parseInt(decisionParam1Input.getText().toString()));
		}
		else {
			record.setDecisionParam1(Integer.parseInt(decisionParam1Input.getHint().toString()));
		}
		
		TextView decisionParam2Input = findViewById(R.id.decisionParam2);
		if (! isEmpty(decisionParam2Input)) {
			record.setDecisionParam2(Integer.parseInt(decisionParam2Input.getText().toString()));
		}
		else {
			record.setDecisionParam2(Integer.parseInt(decisionParam2Input.getHint().toString()));
		}
		
		// Non-premium loggers get 65535 in place of the third decision parameter.
		if (ProfileRegistry.isPremiumModel()) {
			TextView decisionParam3Input = findViewById(R.id.decisionParam3);
	        if (!isEmpty(decisionParam3Input)) {
	        	record.setDecisionParam3(Integer.parseInt(decisionParam3Input.getText().toString()));
	        }
	        else {
	        	record.setDecisionParam3(Integer.parseInt(decisionParam3Input.getHint().toString()));
	        }
		}
		else {
			record.setDecisionParam3(65535);
		}
		
		// An unchecked breach toggle sets bit 0x8000; for example 120 becomes 120 | 0x8000 =
		// 32888. The 65535 default already has that bit set.
		if (breachDurationToggle != null && ! breachDurationToggle.isChecked()) {
			record.setDecisionParam3(record.getDecisionParam3() | 0x8000);
		}
		
		CheckedTextView startByButtonToggle = findViewById(R.id.startByButton);
		if (startByButtonToggle != null && startByButtonToggle.isChecked()) {
			// -32768 marks a start by button instead of a delay.
			record.setStartRecordingDelay(-32768);
		} else {
			// The same preference that removeUnusedStartInputs used picks between the delay field
			// and the start time.
			if (AppPreferences.getInstance(this).getPrefWidget(AppPreferences.PrefKey.setting_key_delayed_start_recording)
					== AppPreferences.PrefWidget.DURATION) {
				TextView startRecordingDelayInput = findViewById(R.id.startRecordingDelay);
				if (!isEmpty(startRecordingDelayInput)) {
					record.setStartRecordingDelay(Integer.parseInt(startRecordingDelayInput.getText().toString()));
				} else {
					record.setStartRecordingDelay(Integer.parseInt(startRecordingDelayInput.getHint().toString()));
				}
			} else {
				if (startTime == null) {
					record.setStartRecordingDelay(0);
				} else {
					// Both times are whole minutes since the epoch; a start at 690 with now at 600
					// gives a delay of 90.
					long now = toMinutes(new Date());
					long start = toMinutes(startTime.getTime());
					long delay = start - now;
					// Start times already past give 0, and the result is capped at 32767 so it
					// fits a signed 16-bit value.
					if (delay < 0) {
						delay = 0;
					} else if (delay > 32767) {
						delay = 32767;
					}
					record.setStartRecordingDelay((int) delay);
				}
			}
        }
        record.setReadTempPin(65535);
        record.setFinishRecordingPin(65535);
		// onCreate removed this input, so findViewById returns null here and the else branch
		// decides the value.
		TextView activationEnergyInput = findViewById(R.id.activationEnergy);
		if (activationEnergyInput != null) {
			if (! isEmpty(activationEnergyInput)) {
				record.setActivationEnergy(Integer.parseInt(activationEnergyInput.getText().toString()));
			}
			else {
				record.setActivationEnergy(Integer.parseInt(activationEnergyInput.getHint().toString()));
			}
		}
		else if (TdlLogger.getInstance().getRecordFormat().findParam(TagInfo.ParamKey.activationEnergy) != null) {
			// No input for it, but the record format has the parameter: use a default value
			record.setActivationEnergy(83); // 0x53
		}
        
		// fillShippingInfo runs after the logistics map is set, so it extends the map built above
		// instead of starting an empty one.
		Log.i("new recording", record.getValues().toString());
		fillShippingInfo(record);

		// New firmware takes the full record; otherwise only the logistical data is written.
		if (ProfileRegistry.hasNewFirmware()) {
			BlutagHandler.getInstance().writeRecording(tag, record);
		}
		else {
			BlutagHandler.getInstance().writeLogisticalData(tag, record);
		}
	}


	/**
	 * Whitespace-only text counts as empty, so the hint is used for it.
	 */
	private static boolean isEmpty(TextView textView) {
		return (textView.getText().toString().trim().length() == 0);
	}

	/**
	 * Returns tenths of a degree Celsius; the cast drops the fraction toward zero. For example
	 * "-12.5" in °C gives -125, and "98.5" in °F gives (66.5 × 5 / 9) × 10 = 369.4, stored as 369.
	 */
	public static int parseTemperature(String temperature, AppPreferences.TempUnit unit) {
		float temp = Float.parseFloat(temperature);
		if (unit == AppPreferences.TempUnit.F) { // Convert deg F
			temp = (temp - 32.0f) * 5.0f / 9.0f;
		}
		return (int)(temp * 10);
	}

	/**
	 * Opens a four-digit number dialog prefilled with the current text or the hint; OK copies the
	 * value back, which runs the field's watcher and so updates the estimate.
	 */
	public void enterMeasurementCycle(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.measurementCycle));

		final TextView measurementCycleInput = findViewById(R.id.measurementCycle);
		String val;
		if (! isEmpty(measurementCycleInput)) {
			val = measurementCycleInput.getText().toString();
		}
		else {
			val = measurementCycleInput.getHint().toString();
		}
		NumberInputView minutesInput = new NumberInputView(this, null);
		String unit;
		// The suffix follows the firmware in the same way as the unit label set in onCreate.
		if (ProfileRegistry.isEnhancedFirmware()) {
			unit = "min";
		}
		else {
			unit = "s";
		}
		minutesInput.setSuffix(unit).setDigitCount(4).setValue(val).build();
		alert.setView(minutesInput);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				measurementCycleInput.setText(minutesInput.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	/**
	 * Fahrenheit values get four digits in the temperature dialogs, Celsius values three.
	 */
	private int temperatureDigitCount() {
		return (AppPreferences.getInstance(getApplication()).getTempUnit() == AppPreferences.TempUnit.F) ? 4 : 3;
	}

	/**
	 * Signed dialog with one decimal place; the hint is also given as the dialog's default value.
	 */
	public void enterMaxTemp(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.maxTemp));

		final TextView maxTempInput = findViewById(R.id.maxTemp);
		String def = maxTempInput.getHint().toString();
		String val;
		if (! isEmpty(maxTempInput)) {
			val = maxTempInput.getText().toString();
		}
		else {
			val = def;
		}
		NumberInputView maxTemperature = new NumberInputView(this, null);
		maxTemperature.setSuffix(AppPreferences.getInstance(getApplication()).getTempUnitSymbol()).setDigitCount(temperatureDigitCount()).setSigned(true).setDecimalPlaces(1).
		setValue(val).setDefaultValue(def).build();
		alert.setView(maxTemperature);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				maxTempInput.setText(maxTemperature.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	/**
	 * This dialog writes to the activation energy input, which onCreate removes from the layout.
	 */
	public void enterActivationEnergy(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.activationEnergy));

		final TextView activationEnergyInput = findViewById(R.id.activationEnergy);
		String val;
		String def = activationEnergyInput.getHint().toString();
		if (! isEmpty(activationEnergyInput)) {
			val = activationEnergyInput.getText().toString();
		}
		else {
			val = def;
		}
		NumberInputView activationEnergy = new NumberInputView(this, null);
		activationEnergy.setSuffix(getString(R.string.activationEnergyUnit)).setDigitCount(3).
		setValue(val).setDefaultValue(def).build();
		alert.setView(activationEnergy);
		
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activationEnergyInput.setText(activationEnergy.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	/**
	 * Unsigned dialog with one decimal place in the display unit; the FloatRangeWatcher limits the
	 * value to 0.0 to 25.5.
	 */
	public void enterDeltaTrigger(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);
		alert.setMessage(getString(R.string.decisionParamDelta));

		final TextView deltaTriggerInput = findViewById(R.id.deltaTrigger);
		String def = deltaTriggerInput.getHint().toString();
		String val;
		if (! isEmpty(deltaTriggerInput)) {
			val = deltaTriggerInput.getText().toString();
		}
		else {
			val = def;
		}
		NumberInputView deltaTrigger = new NumberInputView(this, null);
		deltaTrigger.setSuffix(AppPreferences.getInstance(getApplication()).getTempUnitSymbol()).setDigitCount(3).setSigned(false).setDecimalPlaces(1).
		setValue(val).setDefaultValue(def).build();
		alert.setView(deltaTrigger);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deltaTriggerInput.setText(deltaTrigger.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	/**
	 * Every id must still be present in the layout, or view is null when setEnabled is called.
	 */
	private void setViewsEnabled(int[] viewIds, boolean enabled) {
		for (int index = 0; index < viewIds.length; index++) {
			View view = findViewById(viewIds[index]); 
			view.setEnabled(enabled);
		}
	}

	/**
	 * Views must sit directly inside a LinearLayout, or the cast fails. Views already removed
	 * (the delay rows of type one loggers) are skipped.
	 */
	private void removeViews(int[] viewIds) {
		for (int index = 0; index < viewIds.length; index++) {
			View view = findViewById(viewIds[index]); 
			if (view == null) continue;
			LinearLayout parent = (LinearLayout)view.getParent();
			parent.removeView(view);
		}
	}
	
	/**
	 * Keeps the delay group when the delayed-start preference is DURATION and the start-time group
	 * otherwise.
	 */
	public void removeUnusedStartInputs() {
		if (AppPreferences.getInstance(this).getPrefWidget(AppPreferences.PrefKey.setting_key_delayed_start_recording)
				== AppPreferences.PrefWidget.DURATION) {
			removeViews(startViewIds);
		}
		else {
			removeViews(delayViewIds);
		}
	}

	/**
	 * Disables the kept start inputs while the toggle is checked and enables them when it is
	 * unchecked.
	 */
	public void onChangeManualStart(View view) {
		CheckedTextView startByButton = view.findViewById(R.id.startByButton);
		int[] viewIds;
		if (AppPreferences.getInstance(this).getPrefWidget(AppPreferences.PrefKey.setting_key_delayed_start_recording)
				== AppPreferences.PrefWidget.DURATION) {
			viewIds = delayViewIds;
		}
		else {
			viewIds = startViewIds;
		}
		// Picks the ids that removeUnusedStartInputs kept for the current preference, so findViewById
		// finds them.
		setViewsEnabled(viewIds, ! startByButton.isChecked());
	}

	/**
	 * Decision parameter dialogs use four digits with a minute suffix; the range watchers on the
	 * fields enforce the limits after OK.
	 */
	public void enterDecisionParameter1(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.decisionParam1));

		final TextView decisionParam1Input = findViewById(R.id.decisionParam1);
		String val;
		if (! isEmpty(decisionParam1Input)) {
			val = decisionParam1Input.getText().toString();
		}
		else {
			val = decisionParam1Input.getHint().toString();
		}
		NumberInputView decisionParam1 = new NumberInputView(this, null);
		decisionParam1.setSuffix("min").setDigitCount(4).
		setValue(val).build();
		alert.setView(decisionParam1);
		
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				decisionParam1Input.setText(decisionParam1.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Same pattern as the first decision parameter; the field's watcher allows 0 to 9999.
	 */
	public void enterDecisionParameter2(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.decisionParam2));

		final TextView decisionParam2Input = findViewById(R.id.decisionParam2);
		String val;
		if (! isEmpty(decisionParam2Input)) {
			val = decisionParam2Input.getText().toString();
		}
		else {
			val = decisionParam2Input.getHint().toString();
		}
		NumberInputView decisionParam2 = new NumberInputView(this, null);
		decisionParam2.setSuffix("min").setDigitCount(4).
		setValue(val).build();
		alert.setView(decisionParam2);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				decisionParam2Input.setText(decisionParam2.getText());
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Only reachable on premium models, where onCreate keeps the third decision parameter rows.
	 */
	public void enterDecisionParameter3(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.decisionParam3));

		final TextView decisionParam3Input = findViewById(R.id.decisionParam3);
		String val;
		if (! isEmpty(decisionParam3Input)) {
			val = decisionParam3Input.getText().toString();
		}
		else {
			val = decisionParam3Input.getHint().toString();
		}
		NumberInputView decisionParam3 = new NumberInputView(this, null);
		decisionParam3.setSuffix("min").setDigitCount(4).
		setValue(val).build();
		alert.setView(decisionParam3);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				decisionParam3Input.setText(decisionParam3.getText());
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
	
	/**
	 * The four-digit dialog allows up to 9999 minutes, while the field's watcher accepts up to
	 * 32767.
	 */
	public void enterStartRecordingDelay(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.startRecordingDelay));

		final TextView startRecordingDelayInput = findViewById(R.id.startRecordingDelay);
		String val;
		if (! isEmpty(startRecordingDelayInput)) {
			val = startRecordingDelayInput.getText().toString();
		}
		else {
			val = startRecordingDelayInput.getHint().toString();
		}
		NumberInputView minutesInput = new NumberInputView(this, null);
		minutesInput.setSuffix("min").setDigitCount(4).
		setValue(val).build();
		alert.setView(minutesInput);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startRecordingDelayInput.setText(minutesInput.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
    
    /**
     * A callback received when the user sets the time in the TimePickerDialog
     *
     * @param view The view associated with this listener.
     * @param hourOfDay The hour that was set.
     * @param minute The minute that was set.
     * @param second The second that was set.
     */
	@Override
	public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
		// startTime and selectedDate refer to the same Calendar object from here on; a later
		// onDateSet creates a new selectedDate and leaves startTime alone until a time is set
		// again.
		startTime = selectedDate;
		startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		startTime.set(Calendar.MINUTE, minute);
		// Seconds are zeroed; submitRecording works in whole minutes anyway.
		startTime.set(Calendar.SECOND, 0);
		
    	TextView startRecordingView = this.findViewById(R.id.startRecording);
		// Short locale date and time format, shown in the start field for the user only;
		// submitRecording reads startTime itself.
		DateFormat formatter1 = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		startRecordingView.setText(formatter1.format(startTime.getTime()));
		
	}
	
	/**
	 * A callback received when the user sets the date in the DatePickerDialog
	 *
	 * @param view The view associated with this listener.
	 * @param year The year that was set.
	 * @param month The month that was set 
	 * @param day The day of the month that was set.
	 */		
	@Override
	public void onDateSet(DatePickerDialog view, int year, int month, int day) {
		// The new calendar starts at the current moment, so it keeps today's time of day until
		// onTimeSet sets the hour and minute.
		selectedDate = new GregorianCalendar();
		selectedDate.setTimeZone(TimeZone.getDefault());
		selectedDate.set(year, month, day);
		
		Calendar now = Calendar.getInstance(); 
		// The local startTime hides the field; the time picker opens at the previous pick or at
		// the current time.
		Calendar startTime = this.startTime == null ? now : this.startTime;
		
		TimePickerDialog tpd = TimePickerDialog.newInstance(this,
		        startTime.get(Calendar.HOUR_OF_DAY),
		        startTime.get(Calendar.MINUTE),
		        true
		);
		tpd.setVersion(TimePickerDialog.Version.VERSION_2);
		tpd.setAccentColor(getResources().getColor(R.color.Blu));
		// When today is picked, the earliest time is one minute ahead; at 14:59 the minimum
		// becomes 15:00, so the computed delay stays positive.
		if (now.get(Calendar.YEAR) == year &&
		    now.get(Calendar.MONTH) == month &&
		    now.get(Calendar.DAY_OF_MONTH) == day) {
		    	now.add(Calendar.MINUTE, 1);
		        tpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0);
		}
		tpd.show(getSupportFragmentManager(), "Timepickerdialog");     
	}
	
	/**
	 * Lets the user pick a date from today up to 21 days ahead; onDateSet then opens the time
	 * picker.
	 */
	public void enterStartRecording(View v) {
		Calendar now = Calendar.getInstance();
		Calendar startTime = this.startTime == null ? now : this.startTime;
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, startTime.get(Calendar.YEAR), 
        		startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        dpd.setVersion(DatePickerDialog.Version.VERSION_2);
        dpd.setAccentColor(getResources().getColor(R.color.Blu));
        dpd.setMinDate(now);
        now.add(Calendar.DAY_OF_YEAR, 21);
        dpd.setMaxDate(now);
        dpd.show(getSupportFragmentManager(), "Datepickerdialog");
	}
	
	/**
	 * Returns false on the first input that shows an error, then requires the minimum below the
	 * maximum.
	 */
	private boolean validateForm() {
		if (inputViews!= null) {
			for (TextView view : inputViews) {
				if (view.getError() != null && ! "".equals(view)) {
					MessageBar.showMessage(this, R.string.errorsInForm, false);
					return false;
				}
			}
		}
		// Check temperature limits relation
		float minLimit = readTemperature(minTempView);
		float maxLimit = readTemperature(maxTempView);
		// Equal limits fail too; for example min 8 and max 8 are rejected.
		if (minLimit >= maxLimit) {
			MessageBar.showMessage(this, R.string.min_limit_lower_max_limit, false);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the text, or the hint when the text is empty, as a float in the display unit,
	 * accepting a comma as decimal separator ("5,0" gives 5.0). Both limits share one unit, so
	 * they compare directly.
	 */
	private float readTemperature(TextView tv) {
		String text = tv.getText().toString();
		if (text.isEmpty()) {
			text = tv.getHint().toString();
		}
		return Float.parseFloat(text.replace(',', '.'));
	}
	
	/**
	 * Same dialog as the maximum temperature, writing to the minimum field.
	 */
	public void enterMinTemp(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.enterData);

		alert.setMessage(getString(R.string.minTemp));

		final TextView minTempInput = findViewById(R.id.minTemp);
		String def = minTempInput.getHint().toString();
		String val;
		if (! isEmpty(minTempInput)) {
			val = minTempInput.getText().toString();
		}
		else {
			val = def;
		}
		NumberInputView minTemp = new NumberInputView(this, null);
		minTemp.setSuffix(AppPreferences.getInstance(getApplication()).getTempUnitSymbol()).setDigitCount(temperatureDigitCount()).setSigned(true).setDecimalPlaces(1).
		setValue(val).setDefaultValue(def).build();
		alert.setView(minTemp);
		
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				minTempInput.setText(minTemp.getText());
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Estimated duration = cycle × 2592 (representation one) or × 5184 (otherwise) × the
	 * registry's recording period, capped by the logger's data map.
	 */
	private void updateEstimatedTime(TextView measurementCycleView) {
		String intervalText = measurementCycleView.getText().length() == 0 ? measurementCycleView.getHint().toString() : measurementCycleView.getText().toString();
		// The value is treated as a count of seconds and multiplied as shown; for example a cycle
		// of 60 with representation one and period 1 gives 155520 seconds.
		long durationSeconds = Long.parseLong(intervalText);
		if (TdlLogger.getInstance().isRepresentationOne()) {
			durationSeconds *= 2592L;
		}
		else {
			durationSeconds *= 5184L;
		}
		durationSeconds *= ProfileRegistry.getRecordingPeriod();
		JsonObject dataMap = TdlLogger.getInstance().getDataMap();
		// The estimate is capped at timeToLive × heartbeatDuration from the logger data map; loggers
		// without them (profile 6) have no cap.
		long maxDuration = dataMap.optLong(TagInfo.InfoKey.timeToLive.name(), Long.MAX_VALUE) * dataMap.optLong(TagInfo.InfoKey.heartbeatDuration.name(), 1);
		
		// ByteUtils formats the smaller of the estimate and the cap for display.
		String txt = ByteUtils.formatDuration(Math.min(durationSeconds, maxDuration), true);
		estimatedTimeView.setText(txt);
	}
	
	/**
	 * Checks integer text against an inclusive range and sets or clears the view's error, which
	 * validateForm then reads. Empty text leaves any earlier error in place.
	 */
	class IntRangeWatcher implements TextWatcher {

		protected int minValue;
		protected int maxValue;
		protected TextView targetView;
		
		public IntRangeWatcher(int minValue, int maxValue, TextView targetView) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.targetView = targetView;
		}
		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			if (text != null && !"".equals(text)) {
				int minutes;
				try {
					minutes = Integer.parseInt(text);
					// Out-of-range values go through the same catch path as unparsable text; for
					// example "5" with limits 10 to 9999 shows the range error.
					if (minutes < minValue || minutes > maxValue) {
						throw new NumberFormatException();
					}
					targetView.setError(null);
				}
				catch (NumberFormatException ex) {
					targetView.setError(getResources().getString(R.string.value_must_be_in_range, minValue, maxValue));
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	/**
	 * Like IntRangeWatcher for decimals, and also cuts the text to one digit after the separator.
	 */
	class FloatRangeWatcher implements TextWatcher {

		private float minValue;
		private float maxValue;
		private TextView targetView;
		/**
		 * Re-entry guard: editable.replace fires afterTextChanged again, and this flag makes the
		 * nested call return at once.
		 */
		private boolean changing = false;
		
		public FloatRangeWatcher(float minValue, float maxValue, TextView targetView) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.targetView = targetView;
		}
		@Override
		public void afterTextChanged(Editable editable) {
			if (changing) {
				return;
			}
			changing = true;
			String text = editable.toString();
			if (text != null && !"".equals(text)) {
				// A dot is searched first, then a comma as decimal separator.
				int pos = text.indexOf('.');
				if (pos < 0) {
					pos = text.indexOf(',');
				}
				// Keeps one fractional digit; "12.345" has the separator at 2 and length 6, so it
				// becomes "12.3". A trailing separator such as "12." is left as it is.
				if (pos >= 0 && text.length() - pos > 1) { // Truncate number
					text = text.substring(0, pos + 2);
					editable.replace(0, editable.length(), text);
				}
				float limit;
				try {
					limit = Float.parseFloat(text);
					if (limit < minValue || limit > maxValue) {
						throw new NumberFormatException();
					}
					targetView.setError(null);
				}
				catch (NumberFormatException ex) {
					targetView.setError(getResources().getString(R.string.value_must_be_in_range_float, minValue, maxValue));
				}
			}
			changing = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	
	}

	/**
	 * Range watcher for the measurement cycle that also refreshes the estimated recording time.
	 */
	class MeasurementCycleWatcher extends IntRangeWatcher {

		public MeasurementCycleWatcher(int minValue, int maxValue, TextView targetView) {
			super(minValue, maxValue, targetView);
		}

		@Override
		public synchronized void afterTextChanged(Editable editable) {
			super.afterTextChanged(editable);
			// The estimate is refreshed only when no error is set, so updateEstimatedTime never
			// parses an out-of-range value; empty text also passes, and the estimate then uses the
			// hint.
			if (targetView.getError() == null) {
				updateEstimatedTime(targetView);
			}
		}
		
	}
	
}
