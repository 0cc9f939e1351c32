/*
 * Timer task that performs one action on a ConnectionManager when it fires: code 3 runs
 * disconnect, 2 closes the httpRequest streams, 1 calls onRetry, and any other code does nothing.
 * The reference is cleared afterwards, so running the task again does nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class ConnectionTask extends TimerTask {
    private ConnectionManager connection;
    private int action;

    public final void run() {
        if (connection != null) {
            switch (action) {
            case 3:
                connection.disconnect();
                break;

            case 2:
                connection.closeHttpStreams();
                break;

            case 1:
                connection.onRetry();
                break;
            }
        }
        connection = null;
    }
    public ConnectionTask(ConnectionManager connection, int action) {
        this.connection = connection;
        this.action = action;
    }
}
