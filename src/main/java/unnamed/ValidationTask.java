package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Background transaction code validation.
 *
 */
public final class ValidationTask extends AsyncTask
{
   /**
    * User name.
    */
   private String userName;

   /**
    * Password entered by the user.
    */
   private String password;

   /**
    * Validation result.
    */
   private Hashtable validationResult;

   /**
    * Creates a new task.
    *
    * @param handler  handler to finish the task
    * @param username user name
    * @param password password
    */
   public ValidationTask(final FlowUi handler, final String username,
                         final String password)
   {
      this.handler = handler;
      this.userName = username;
      this.password = password;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void runInBackground() throws FlowException
   {
      // The validating flag stays set if validateTransaction throws, because only onComplete
      // clears it.
      TransactionSigningStep.pendingShown = true;
      this.validationResult =
            ActivationHelper.validateTransaction(this.userName, this.password);

      if (FlowManager.getInstance().isPaused())
      {
         FlowManager.getInstance().ignoreFlag(false);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void onComplete()
   {
      TransactionSigningStep.pendingShown = false;
      // The validation result is used without a null check, so validateTransaction must never
      // return null.
      final String msg = (String) this.validationResult.get("TDS_VALIDATION_MESSAGE");
      final Vector ptl = (Vector) this.validationResult.get("TDS_VALIDATION_NEW_PENDING_TRANSACTION");
      final FlowManager fm = FlowManager.getInstance();

      // display message from server if available
      if (!ActivationHelper.isNullOrEmpty(msg))
      {
         // A message always takes priority; a new pending list is only stored, not shown, and may
         // even be empty.
         if (ptl != null)
         {
            // immediate refresh pending transaction
            final FlowStep ac = fm.getCurrentState();
            final Hashtable pd = ac.getHashtable();
            pd.put("PENDING_TRANSACTION_KEY", ptl);
         }

         this.handler.show(ActivationHelper.wrapString(msg));
      }
      else if (ptl != null && !ptl.isEmpty())
      {
         // show list of available transactions
         final FlowStep ac = fm.getCurrentState();
         final Hashtable pd = ac.getHashtable();
         pd.put("PENDING_TRANSACTION_KEY", ptl);

         this.handler.show(ActivationHelper.buildTdsListScreen(ptl));
      }
      else
      {
         // nothing to show: reset with the handler and retry
         fm.setUiAndReset(this.handler);
         // The UI is reset with this handler before retry, so the retried flow draws through it.
         fm.retry();
      }
   }
}
