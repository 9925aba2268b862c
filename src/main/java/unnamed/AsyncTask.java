/*
 * Base for background steps. start shows a cancellable progress screen, adds the task to a shared
 * static list and starts an AsyncTaskThread, which calls runInBackground and then onComplete.
 * cancelAll flags every listed task so that its thread skips the later UI work, and it empties the
 * list.
 */
package unnamed;

import java.util.Vector;

public abstract class AsyncTask {
    private static Vector tasks = new Vector();
    protected FlowUi handler;
    volatile boolean cancelled;

    public final void start(String message) {
        Failure failure = new Failure(message);
        failure.cancel(true);
        handler.show(failure);
        tasks.addElement(this);
        FlowManager.getInstance().onRefresh();
        new AsyncTaskThread(this).start();
    }

    public static void cancelAll() {
        // a thread that ends meanwhile removes its task only after the loop
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); ++i) {
                ((AsyncTask) tasks.elementAt(i)).cancelled = true;
            }
            tasks.removeAllElements();
        }
    }

    public static void remove(AsyncTask task) {
        tasks.removeElement(task);
    }

    protected abstract void runInBackground() throws FlowException;

    protected abstract void onComplete() throws FlowException;
}
