package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.AutoLaunchHandler;
import unnamed.FlowManager;

/**
 * Starts the flow off the UI thread: attaches the activity to the flow manager, then runs the deep
 * link given as the intent's data string, or input 0 (the start screen) without one.
 */
final class LoadTask extends android.os.AsyncTask<String, Void, Void> {

   private final DigipassActivity activity;

   LoadTask(final DigipassActivity activity) {
      this.activity = activity;
   }

   /**
    * uri[0] is the intent's data string, or null when there is none. Exactly one argument is
    * expected.
    */
   @Override protected final Void doInBackground(final String... uri) {
      try {
         // The activity is attached before any input, so the input below is handled with this
         // activity as the flow's UI.
         FlowManager.getInstance().setUiAndReset(activity);
         // the flow starts at the splash (0), also when the activity comes back with an old screen id
         activity.setScreenId(0);
         if (uri[0] != null) {
            AutoLaunchHandler.handleUri(uri[0]);
         } else {
            FlowManager.getInstance().handleInput(0);
         }
      } catch (final Exception e) {
         // An error still runs the finally block, so onPause stops waiting.
         UiUtils.showError(e);
      } finally {
         // Set here, not in onPostExecute: onPause sleeps on the UI thread until this flag is set.
         activity.activityReady = true;
      }
      return null;
   }
}
