package unnamed;

import java.util.Hashtable;

/**
 * Background server message check.
 *
 */
public final class ServerMessageTask extends AsyncTask
{
   /**
    * Server message.
    */
   private String message;

   /**
    * Creates a new task.
    *
    * @param handler handler to finish the task
    */
   public ServerMessageTask(final FlowUi handler)
   {
      this.handler = handler;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void runInBackground() throws FlowException
   {
      final OnlineTimeSyncScreen sc =
            FlowManager.getActiveFlow().getServer().getOnlineTimeSyncScreen();

      final HttpRequest request = sc.getRequest().copy();

      // Unlike the other tasks, the result is dereferenced without a null check, so a null result
      // fails here.
      final Hashtable rs = NetworkManager.getInstance().sendAndParse(request, sc);

      // no message while the flow is paused
      this.message = FlowManager.getInstance().isPaused()
            ? null
            : (String) rs.get("MESSAGE");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final void onComplete()
   {
      // show the server message if there is one
      if (!ActivationHelper.isNullOrEmpty(this.message))
      {
         this.handler.show(ActivationHelper.wrapString(this.message));
      }
   }
}
