package unnamed;

import java.util.Vector;

/**
 * Background check of pending transactions.
 *
 */
public final class PendingTransactionTask extends AsyncTask
{
   /**
    * Identifier of the pending transaction.
    */
   private String transactionId;

   /**
    * Pending transaction data.
    */
   private Vector pendingTransaction;

   /**
    * Creates a new task.
    *
    * @param handler      handler to finish the task
    * @param transactionId transaction identifier
    */
   public PendingTransactionTask(final FlowUi handler, final String transactionId)
   {
      // The handler field is inherited from AsyncTask; it must be set before the task runs, since
      // onComplete shows the list screen through it.
      this.handler = handler;
      this.transactionId = transactionId;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void runInBackground() throws FlowException
   {
      // The pending flag is cleared before the fetch, so it stays cleared even when the fetch
      // throws a FlowException.
      TransactionSigningStep.errorOccurred = false;
      this.pendingTransaction =
            ActivationHelper.fetchTransactions(this.transactionId);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void onComplete()
   {
      final FlowManager fm = FlowManager.getInstance();
      final java.util.Hashtable ps = fm.getCurrentState().getHashtable();

      // save transaction for use in other screens
      ps.put("PENDING_TRANSACTION_KEY",
            this.pendingTransaction);

      // The list is stored on the password screen first, so other screens can read the same Vector
      // this list screen was built from.
      this.handler.show(ActivationHelper.buildTdsListScreen(this.pendingTransaction));
   }
}
