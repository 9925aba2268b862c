/*
 * Idle timer for a FlowManager. It sleeps in one-second steps until the configured number of
 * seconds has passed since its start or the last resetStartTime, then calls handleInput(0) unless
 * cancelled.
 */
package unnamed;

final class WaitTimeoutThread extends Thread
{
    private volatile boolean cancelled = false;
    private volatile long startTime;

    private final FlowManager flow;

    WaitTimeoutThread(FlowManager flow) {
        this.flow = flow;
    }

    @Override
    public final void run() {
        try {
            if (FlowManager.getActiveFlow() != null) {
                this.startTime = System.currentTimeMillis();
                PasswordCache.touch();
                while (!this.cancelled && (System.currentTimeMillis() - this.startTime) / 1000L < FlowManager.getActiveFlow().getDevice().getTimeoutConfig().getTimeout()) {
                    sleep(1000L);
                }
            }
        }
        catch (InterruptedException e) {
            if (!this.cancelled) {
                this.flow.handleInput(0);
                return;
            }
        }
        if (!this.cancelled) {
            this.flow.handleInput(0);
        }
    }

    @Override
    public final void interrupt() {
        this.cancelled = true;
    }

    public final void resetStartTime() {
        this.startTime = System.currentTimeMillis();
        PasswordCache.touch();
    }
}
