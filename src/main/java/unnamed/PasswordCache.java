package unnamed;

/**
 * Holds one cached password per process in static state, kept encrypted and wiped by an idle timer
 * after the active flow's timeout in seconds.
 */
public final class PasswordCache {

    private static byte[] key;
    private static IdleTimer timer;
    private final int timeout;

    static int getTimeout(PasswordCache cache) {
        return cache.timeout;
    }

    private PasswordCache() {
        timeout = FlowManager.getActiveFlow().getDevice().getTimeoutConfig().getTimeout();
    }

    public static synchronized boolean isPasswordSet() {
        return key != null;
    }

    /**
     * Zeroes the encrypted bytes before dropping the reference so the array holds no key material
     * afterwards, and stops the idle timer, which would clear a password cached later; does nothing
     * when no password is cached.
     */
    public static synchronized void clear() {
        if (key != null) {
            for (int i = 0; i < key.length; i++) {
                key[i] = 0;
            }
            key = null;
            stopTimer();
        }
    }

    public static synchronized void setPassword(String password) throws FlowException {
        if (!ActivationHelper.isNullOrEmpty(password) && FlowManager.getActiveFlow().getDevice().getTimeoutConfig().isEnabled()) {
            // Only a non-empty password is cached, and only while the flow's settings enable
            // caching; otherwise any earlier value stays as it was.
            key = KeyManager.getInstance().encryptData(password.getBytes(), "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3);
            touch();
        }
    }

    public static synchronized String getPassword() throws FlowException {
        return (key == null) ? null : new String(KeyManager.getInstance().decryptData(key, "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3));
    }

    public static synchronized void touch() {
        if (FlowManager.getActiveFlow() != null && FlowManager.getActiveFlow().getDevice().getTimeoutConfig().isEnabled() && key != null) {
            // Reuses a live timer so each access extends the idle window instead of starting a
            // second countdown thread.
            if (timer != null && timer.isAlive()) {
                timer.resetIdleTime();
            } else {
                (timer = new IdleTimer(new PasswordCache())).start();
            }
        }
    }

    /**
     * interrupt on IdleTimer only sets its cancelled flag, so the thread ends by itself within about
     * one second without clearing the cache.
     */
    public static synchronized void stopTimer() {
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }

}
