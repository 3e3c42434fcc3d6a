package eu.dorvafen.blutagcontrol;

import android.widget.Button;
import android.widget.ScrollView;

/**
 * An activity representing the list of recordings. It binds the statistics container and the virtual recording
 * button after the items are refreshed.
 */
public class RecordingListActivity extends RecordingListBase {
	@Override
	protected void refreshItems() {
		super.refreshItems();
		summaryContainer = (ScrollView) findViewById(R.id.bluTagStatsContainer);
		startVirtualButton = (Button) findViewById(R.id.startRecordingVirtualButton);
	}
}
