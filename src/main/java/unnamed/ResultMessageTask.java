package unnamed;

import java.util.Hashtable;

/**
 * Background result message request.
 *
 */
public final class ResultMessageTask extends AsyncTask
{
   /**
    * Screen providing the labels.
    */
   private Screen profile;

   /**
    * Result message request.
    */
   private HttpRequest request;

   /**
    * Result message.
    */
   private String message;

   /**
    * Host code.
    */
   private String confirmationCode;

   /**
    * Creates a new task.
    *
    * @param handler handler to finish the task
    * @param screen  screen providing the labels
    * @param rr      request data
    */
   public ResultMessageTask(final FlowUi handler, final Screen screen,
                            final HttpRequest rr)
   {
      this.handler = handler;
      this.profile = screen;
      this.request = rr;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void runInBackground() throws FlowException
   {
      // The result may be null; both fields then stay null and onComplete takes the continue path.
      final Hashtable rs = NetworkManager.getInstance()
            .sendAndParse(this.request, this.profile);

      if (rs != null)
      {
         this.message = (String) rs.get("MESSAGE");

         this.confirmationCode = (String) rs.get("CONFIRMATIONCODE");
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void onComplete()
   {
      final StringBuffer msg = new StringBuffer();

      if (!ActivationHelper.isNullOrEmpty(this.message))
      {
         msg.append(this.message);
      }

      // add confirmation (host) code if available
      if (!ActivationHelper.isNullOrEmpty(this.confirmationCode))
      {
         // A newline is added only when a message precedes the host code, so a lone code carries
         // no leading blank line.
         if (!ActivationHelper.isNullOrEmpty(this.message))
         {
            msg.append('\n');
         }

         // The label text comes straight before the code with no separator; any spacing must
         // already be in the label.
         msg.append(this.profile.getLabel("ResultHostCode").getText());

         msg.append(this.confirmationCode);
      }

      if (!ActivationHelper.isNullOrEmpty(msg.toString()))
      {
         // show response
         this.handler.show(ActivationHelper
               .wrapString(msg.toString()));
      }
      else
      {
         // nothing to show: continue the flow
         final FlowManager fm = FlowManager.getInstance();
         // The step data is cleared before retry moves the flow on.
         fm.getCurrentState().resetState();
         fm.retry();
      }
   }
}
