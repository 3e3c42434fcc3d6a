package eu.dorvafen.blutagcontrol;

/**
 * An activity representing the list of recordings. It binds the statistics container and the virtual recording
 * button after the items are refreshed.
 */
public class RecordingListActivity extends RecordingListBase {
	@Override
	protected void refreshItems() {
		super.refreshItems();
		summaryContainer = findViewById(R.id.bluTagStatsContainer);
		startVirtualButton = findViewById(R.id.startRecordingVirtualButton);
	}
}
