/*
 * Timer task that makes one deferred call on a SessionThread: DISCONNECT calls disconnect(),
 * RESET_POST calls closePost() and RESET_CLIENT calls reset(); any other code does nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class DeferredAction extends TimerTask {

    private int action;
    private SessionThread owner;

    public DeferredAction(SessionThread thread, int action) {
        owner = thread;
        this.action = action;
    }

    public final void run() {
        if (owner != null) {
            switch (action) {
            case SessionThread.DISCONNECT:
                owner.disconnect();
                break;
            case SessionThread.RESET_POST:
                owner.closePost();
                break;
            case SessionThread.RESET_CLIENT:
                owner.reset();
                break;
            }
        }
        // The owner is dropped after the first run, so a repeated run does nothing.
        owner = null;
    }
}
