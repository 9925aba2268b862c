package unnamed;

/**
 * Root detection screen.
 */
public final class RootDetectionScreen extends Screen {

    /**
     * Starts as "ignore"; the setter stores any string.
     */
    private String action = "ignore";

    /**
     * Uses the no-argument Screen constructor.
     */
    public RootDetectionScreen() {
        this.addError("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
