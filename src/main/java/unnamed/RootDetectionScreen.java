/*
 * Root detection screen holding one error message and a policy string. The policy starts as
 * ignore, and its setter accepts any value.
 */
package unnamed;

/**
 * Root detection screen.
 */
public final class RootDetectionScreen extends Screen {

    private String policy = "ignore";

    /**
     * No name or title is passed, so Screen's no-argument constructor runs.
     */
    public RootDetectionScreen() {
        this.addError("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
    }

    public String getPolicy() {
        return this.policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }
}
