/*
 * Carries a message text and an info flag from an EventBus post to MessageBar; info selects the
 * info colour instead of the warning colour.
 */
package eu.dorvafen.blutagcontrol;

public class MessageEvent {

    private String text;
    private boolean info;

    public MessageEvent() { }

    public MessageEvent(String text, boolean info) {
        this.text = text;
        this.info = info;
    }

    public boolean getInfo() {
        return info;
    }

    public String getText() {
        return text;
    }
}
