package eu.dorvafen.blutagcontrol;

/**
 * Lets subclasses look up their views in refreshItems, which runs with bindButtons, so the views are
 * bound before the summary and the button visibility use them.
 */
public class RefreshableBase extends RecordingListActivity2 {
    @Override
    protected void bindButtons() {
        super.bindButtons();
        refreshItems();
    }

    protected void refreshItems() {
    }
}
