/*
 * Each time the timer fires, calls engine.processPending only while Engine.pendingCount is
 * positive, then calls tick and update(Integer.MAX_VALUE).
 */
package unnamed;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {
    private Engine engine;

    PeriodicTask(Engine engine) {
        this.engine = engine;
    }

    public final void run() {
        if (Engine.pendingCount > 0) {
            engine.processPending();
        }
        engine.tick();
        engine.update(Integer.MAX_VALUE);
    }
}
