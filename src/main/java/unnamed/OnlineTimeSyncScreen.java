/*
 * Builds the online time synchronization screen with one wait-message label. It also owns an
 * HttpRequest, which starts as an unsent GET with no URL or body and is reached through
 * getRequest.
 */
package unnamed;

/**
 * Online synchronization screen.
 */
public final class OnlineTimeSyncScreen extends Screen {

    private HttpRequest request = new HttpRequest();

    public OnlineTimeSyncScreen() {
        super("Online time synchronization", "Online time synchronization");

        this.addLabel("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
    }

    public HttpRequest getRequest() {
        return this.request;
    }
}
