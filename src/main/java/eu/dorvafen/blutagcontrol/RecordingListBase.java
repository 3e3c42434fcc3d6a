/*
 * Overrides refreshItems only to call the RefreshableBase implementation.
 */
package eu.dorvafen.blutagcontrol;

public class RecordingListBase extends RefreshableBase {
    @Override
    protected void refreshItems() {
        super.refreshItems();
    }
}
