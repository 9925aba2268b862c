package unnamed;

import java.util.Hashtable;

/**
 * Result message request.
 *
 */
public final class ActivationResultTask extends AsyncTask
{
   /**
    * Result message.
    */
   private String message;

   /**
    * Result request.
    */
   private HttpRequest request;

   /**
    * Creates a new task.
    *
    * @param handler handler to finish the task
    * @param rr      request data
    */
   public ActivationResultTask(final FlowUi handler, final HttpRequest rr)
   {
      this.handler = handler;
      this.request = rr;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void runInBackground() throws FlowException
   {
      final Screen sc = FlowManager.getActiveFlow().getTokenDerivation();

      final Hashtable rs = NetworkManager.getInstance().sendAndParse(this.request, sc);

      // the server answers RETCODE 0 on success
      boolean success = false;

      // A null result, a missing RETCODE, or any value other than "0" all count as failure.
      if (rs != null)
      {
         final String code = (String) rs.get("RETCODE");

         if (code != null && "0".equals(code))
         {
            success = true;
         }
      }

      if (!success)
      {
         // The failure exits before activation is marked, so the active flag and storage stay
         // unchanged.
         throw new FlowException("CouldNotParseHTTPResponse",
               sc.getError("CouldNotParseHTTPResponse").getText());
      }

      final FlowManager fm = FlowManager.getInstance();
      // The active flag is set before saving, so the stored state records the device as active.
      fm.getSelectedItem().setPostActivated(true);

      // persist the state
      StorageManager.getInstance().save();

      // optional server message
      if (rs != null)
      {
         this.message = (String) rs.get("MESSAGE");
      }

      // A paused flow has its flag cleared only after a successful activation.
      if (fm.isPaused())
      {
         fm.ignoreFlag(false);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void onComplete()
   {
      // show the server message only if displayMessageOnSuccess is on
      final boolean shown = FlowManager.getActiveFlow()
            .getTokenDerivation().isSuccessMessageDisplayed();

      // A message is ignored when displayMessageOnSuccess is off, and the flow
      // proceeds as if none came back.
      if (!ActivationHelper.isNullOrEmpty(this.message) && shown)
      {
         this.handler.show(ActivationHelper.wrapString(this.message));
      }
      else
      {
         // no message: reset with the handler and continue
         final FlowManager fm = FlowManager.getInstance();
         fm.setUiAndReset(this.handler);

         fm.proceedWithoutChoice();
      }
   }
}
