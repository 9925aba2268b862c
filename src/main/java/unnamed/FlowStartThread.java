/*
 * Runs on its own thread to install a new TransactionSigningStep on the given flow and enter it.
 */
package unnamed;

final class FlowStartThread extends Thread
{
    private final FlowManager flow;

    FlowStartThread(FlowManager flow) {
        this.flow = flow;
    }

    @Override
    public final void run() {
        FlowManager.assignState(this.flow, new TransactionSigningStep(this.flow.ui));
        this.flow.getCurrentState().onEnter();
    }
}
