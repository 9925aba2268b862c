/*
 * Runs one AsyncTask on its own thread and decides whether the results may reach the UI. A
 * cancelled task returns with no further UI calls. A paused flow only updates the view and
 * unregisters the task. Otherwise the view is refreshed and either onComplete runs or an error
 * screen is shown.
 */
package unnamed;

final class AsyncTaskThread extends Thread {

    private final AsyncTask task;

    AsyncTaskThread(AsyncTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // The flag is set for the whole run and cleared again on every path except cancellation.
        FlowManager.getInstance().ignoreFlag(true);
        FlowManager.getInstance().setPaused(false);

        try {
            task.runInBackground();

            if (task.cancelled) {
                return;
            }

            if (FlowManager.getInstance().isPaused()) {
                FlowManager.getInstance().ignoreFlag(false);
                FlowManager.getInstance().updateView();
                AsyncTask.remove(task);
                return;
            } else {
                // active is true only while refreshView runs. The onCancel methods of LoginRequest
                // and TransactionSigningStep read it and skip some branches while it is set.
                FlowManager.getInstance().active = true;
                FlowManager.getInstance().refreshView();
                FlowManager.getInstance().active = false;
                task.onComplete();
                FlowManager.getInstance().ignoreFlag(false);
            }
        } catch (Throwable error) {
            if (task.cancelled) {
                return;
            }

            if (FlowManager.getInstance().isPaused()) {
                FlowManager.getInstance().ignoreFlag(false);
                FlowManager.getInstance().updateView();
                AsyncTask.remove(task);
                return;
            } else {
                FlowManager.getInstance().ignoreFlag(false);
                FlowManager.getInstance().active = true;
                FlowManager.getInstance().refreshView();
                FlowManager.getInstance().active = false;
                TransactionSigningStep.pendingShown = false;
                TransactionSigningStep.errorOccurred = true;
                // A FlowException is shown as it is. Any other Throwable, including a runtime
                // error thrown from onComplete, is wrapped with its class name and shown with the
                // second argument true.
                if (error instanceof FlowException) {
                    task.handler.show(ActivationHelper.createErrorResult((FlowException) error, false));
                } else {
                    task.handler.show(ActivationHelper.createErrorResult(new FlowException(
                            new StringBuffer().append("An unexpected error occurred: ").append(error.getClass().getName()).toString(), error), true));
                }
            }
        }

        // This is reached after a normal onComplete or after an error screen, and it ends the task
        // by updating the view and unregistering it.
        if (!task.cancelled) {
            FlowManager.getInstance().updateView();
            AsyncTask.remove(task);
        }
    }
}
