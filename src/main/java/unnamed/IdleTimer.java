/*
 * Background thread that clears PasswordCache once resetIdleTime has not been called for the
 * owner's timeout in seconds, polling once a second. Its overridden interrupt only sets the
 * cancelled flag, which stops the loop without clearing.
 */
package unnamed;

final class IdleTimer extends Thread {

    private final PasswordCache owner;
    private volatile boolean cancelled = false;
    private volatile long lastAccess = System.currentTimeMillis();

    public IdleTimer(PasswordCache owner) {
        this.owner = owner;
    }

    public final void resetIdleTime() {
        lastAccess = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        // Elapsed whole seconds, e.g. with a 60-second timeout a last access 61 seconds ago ends
        // the loop.
        while ((System.currentTimeMillis() - lastAccess) / 1000 < PasswordCache.getTimeout(owner) && !cancelled) {
            try {
                sleep(1000);
            } catch (InterruptedException ex) {
                if (!cancelled) {
                    PasswordCache.clear();
                }
                return;
            }
        }
        if (!cancelled) {
            PasswordCache.clear();
        }
    }

    @Override
    public final void interrupt() {
        cancelled = true;
    }

}
