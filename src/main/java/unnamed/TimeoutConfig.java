package unnamed;

/**
 * Timeout configuration.
 */
public final class TimeoutConfig {

    /**
     * Disabled by default; the 60 is stored even when disabled.
     */
    private boolean enabled = false;
    private int     timeout = 60;

    /**
     * Returns whether the timeout is enabled.
     *
     * @return a boolean value indicating whether the timeout is enabled.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the timeout value.
     *
     * @return the timeout value.
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Stored as given, without a range check.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
