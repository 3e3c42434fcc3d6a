/*
 * Reads data from, or writes a record to, an NFC tag, depending on which button was pressed last.
 * While the screen is in front, foreground dispatch sends each tag here through onNewIntent, and
 * NfcReadTask handles it on a background thread behind a progress dialog. A read leaves the parsed
 * Payload in a field that survives recreation through the saved state and is passed to
 * ChartActivity by the chart button. Status lines are appended to a shared scrolling text view.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import eu.dorvafen.blulib.ByteUtils;
import eu.dorvafen.blulib.exception.BlulibException;
import eu.dorvafen.blulib.nfc.NfcDispatcher;
import eu.dorvafen.blulib.nfc.NfcTagSession;
import eu.dorvafen.blulib.datalogger.Payload;
import eu.dorvafen.blulib.datalogger.TagReader;

public class MainActivity extends Activity {
	/**
	 * Static so the static appendMessage can reach it; it is set in onCreate, which must run
	 * before any message is appended.
	 */
	protected static TextView messageView;
	protected Payload payload;
	/**
	 * True reads the next tag, false writes to it; the screen starts in read mode.
	 */
	private boolean readMode = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		messageView = findViewById(R.id.textView);
		messageView.setMovementMethod(new ScrollingMovementMethod());
		
		checkNfcAvailable();
		appendMessage("Zbli\u017c BluTag aby odczyta\u0107");
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Foreground dispatch is on only between onResume and onPause.
		NfcDispatcher.disableNfcForeground(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		NfcDispatcher.enableNfcForeground(this);
	}



	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// The last read payload, possibly null, is kept across recreation and restored in
		// onRestoreInstanceState.
		savedInstanceState.putParcelable(Payload.CANONICAL_NAME, payload);
		super.onSaveInstanceState(savedInstanceState);
	}
	

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			payload = savedInstanceState.getParcelable(Payload.CANONICAL_NAME);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

    	public void writeBluesandTag(final View view) {
        	// Affects only tags detected after this tap.
        	readMode = false;

        	appendMessage("Zbli\u017c BluTag aby zapisa\u0107");
     	}

		 public void readBluesandTag(final View view) { 
      	  	readMode = true;
			appendMessage("Zbli\u017c BluTag aby odczyta\u0107");
    	}
    
    	public void drawChart(final View view) { 
     		// Does nothing until a tag has been read successfully.
     		if(payload != null) {
	       		final Intent i = new Intent(this, ChartActivity.class);
	       		i.putExtra(Payload.CANONICAL_NAME, payload);
	       		
	        	startActivity(i);
     		}
     	}

	
   @Override
   public void onNewIntent(final Intent intent) {
        final Tag tag = intent.getParcelableExtra( NfcAdapter.EXTRA_TAG);
        appendMessage("Wykryto tag, przytrzymaj go do zako\u0144czenia operacji");

        // Each detected tag gets its own task.
        new NfcReadTask().execute(tag);
   }

	/**
	 * Read mode stores the parsed payload, or null when the lengths don't fit. Write mode logs
	 * BlulibException and throws it on. In both modes the session is always disconnected.
	 */
	protected void readOrWriteTag(final Tag tag, final NfcReadTask task) throws BlulibException
	{
		// Used in write mode: its 50 zero bytes are written from offset 0 of the NDEF file before
		// the app record.
		final byte[] receiveOrTransmit = new byte[50];
		NfcTagSession session = new NfcTagSession<>(TagReader.openTransport(tag));

		if (!readMode) {
			try {
				session.connectTag();
				session.readNdefFileSize();
				
				session.selectNdefFile();

				session.writeAtWithLength(0, receiveOrTransmit, receiveOrTransmit.length);
				// Logs the count returned by writeAppRecord.
				Log.d("zapisano bajt\u00f3w", Integer.toString(session.writeAppRecord("com.kayetrack.tagctl")));				
			} catch (BlulibException e) {
				e.printStackTrace();
				// Rethrown after printing so that processTag reports the message; finally still
				// disconnects.
				throw e;
			} finally {
				session.disconnect();
			}
		} else {
			try {
				session.connectTag();
				session.readTimestamp();
				// The NDEF file size also becomes the progress maximum, as it is the first value
				// reported.
				final int recordCount = session.readNdefFileSize();
				task.reportProgress(recordCount);

				session.selectNdefFile();
				// The first two bytes hold an unsigned length read into a short, so values above
				// 32767 wrap to negative.
				final short payloadLength = (short) ByteUtils.readUnsigned(session.readBytes((short)0, 2), 2);
				// The data follows the two length bytes and the payload. Example: file size 300
				// and length 100 give dataLength 198, read from offset 102.
				final int dataLength = recordCount - payloadLength - 2;
				// Rejects a wrapped negative length, a length that would overflow the short offset
				// 2 + payloadLength, and a length larger than the file; the payload is cleared and
				// finally still disconnects.
				if (payloadLength < 0 || payloadLength > Short.MAX_VALUE - 2 || dataLength < 0) {
					payload = null;
					return;
				}
				final byte[] received = session.readBytes((short)(2 + payloadLength), dataLength);
				payload = new Payload();
				// The previous payload is replaced only after the data bytes are read.
				payload.parse(received);
			} finally {
				session.disconnect();
			}
		}
	}


	/**
	 * Starts every message on a new line; null shows a placeholder.
	 */
	public static void appendMessage(final String text) {
		messageView.append("\n");
		
		if (text == null) {
			messageView.append("Null message");
		} else {
			messageView.append(text);
		}
	}

	/**
	 * Shows a progress dialog before running, handles the tag off the UI thread, then dismisses
	 * the dialog and reports the result on the UI thread.
	 */
	public class NfcReadTask extends AsyncTask<Tag, Integer, String> {
		ProgressDialog progressDialog = null;
		boolean firstUpdate = true;
		@Override
		protected String doInBackground(final Tag... params) {
			return processTag(params);
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			showResult(errorMessage);
		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			updateProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MainActivity.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getString(R.string.downloading_nfc_data));

			progressDialog.setMessage(getString(R.string.dont_remove_tag, getString(R.string.nfc_device_name)));
			progressDialog.show();
		}

		public void reportProgress(final int progress) {
			publishProgress(progress);
		}

		/**
		 * Returns null on success or the exception message. showResult counts null as success
		 * of a write, and null with a non-null payload as success of a read.
		 */
		protected String processTag( final Tag... params) {
			try {
				readOrWriteTag(params[0], this);
				return null;
			} catch (final BlulibException e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		protected void updateProgress(final Integer... progress) {
			// The first value sets the bar's maximum; later ones add to the progress.
			if (firstUpdate) {
				firstUpdate = false;
				progressDialog.setMax(progress[0]);
			} else {
				progressDialog.incrementProgressBy(progress[0]);
			}
		}

		protected void showResult(final String errorMessage) {
			progressDialog.dismiss();
			// readMode and payload are read when the task ends. A write without error shows
			// success, a read without error shows the payload text, and anything else, including a
			// read that left payload null, asks the user to try again.
			if (errorMessage == null && !readMode) {
				MessageBar.showMessage(MainActivity.this, R.string.operation_successfully_completed, true);
			} else if (errorMessage == null && payload != null) {
				messageView.append(payload.toString());
			} else {
				MessageBar.showMessage(MainActivity.this, R.string.operation_not_completed_try_again, false);
			}
		}
	}
	
	/**
	 * Without an NFC adapter, the dialog's OK closes the screen. With NFC switched off, the user
	 * can open NFC settings (wireless settings before Jelly Bean) or close the screen.
	 */
	private void checkNfcAvailable()
	{
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if(adapter == null)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.info));
			builder.setMessage(getString(R.string.nfc_nosupported_info));
			builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
				}
			});
			builder.show();
		}else if(!adapter.isEnabled())
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.info));
			builder.setMessage(getString(R.string.nfc_info));
			builder.setPositiveButton(getString(R.string.enable_nfc), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						final Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
						startActivity(setnfc);
					} else {
						final Intent synset= new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(synset);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
				}
			});
			builder.show();
		}
	}
}
