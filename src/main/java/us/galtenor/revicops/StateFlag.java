/*
 * Holds one boolean and calls the optional listener on every setFlag call, even when the value
 * does not change; only one listener is kept, and setListener replaces it.
 */
package us.galtenor.revicops;

public final class StateFlag {
    private ChangeListener listener;
    private boolean flag;

    public interface ChangeListener {
        void onStateChanged();
    }

    public final void setListener(ChangeListener toListener) {
        this.listener = toListener;
    }

    public final void setFlag(boolean value) {
        this.flag = value;
        if (this.listener != null) {
            this.listener.onStateChanged();
        }

    }

    public final boolean getFlag() {
        return this.flag;
    }
}
