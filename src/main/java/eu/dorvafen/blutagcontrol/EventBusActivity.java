/*
 * A base activity that receives NFC foreground dispatch and EventBus messages only while resumed,
 * and shows each posted MessageEvent in a MessageBar.
 */
package eu.dorvafen.blutagcontrol;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.dorvafen.blulib.nfc.NfcDispatcher;

public class EventBusActivity extends DelegateActivity {

    @Override
    public void onPause() {

        try {
            // Any exception from unregistering is swallowed so NFC disabling and super.onPause
            // still run.
            EventBus.getDefault().unregister(this);
        } catch (Throwable ignored) {}

        NfcDispatcher.disableNfcForeground(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcDispatcher.enableNfcForeground(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {

        MessageBar.showMessage(this, event.getText(), event.getInfo());
    }
}
