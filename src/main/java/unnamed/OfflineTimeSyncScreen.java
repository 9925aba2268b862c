/*
 * Builds the offline time synchronization screen with a single label that prompts for the server
 * time.
 */
package unnamed;

/**
 * Offline synchronization screen.
 */
public final class OfflineTimeSyncScreen extends Screen {

    public OfflineTimeSyncScreen() {
        super("Offline time synchronization", "Offline time synchronization");

        this.addLabel("ServerTime", "Please enter the server time.");
    }
}
