package com.cyvevex.digipass.mobile.android.views.activities;

import unnamed.ProgressTimer;

/**
 * Moves the countdown progress bar to the time elapsed on the ProgressTimer, and posts itself again
 * every progressUpdateDelay milliseconds until the timer ends.
 */
final class ProgressUpdater implements Runnable {

   private final DigipassActivity activity;

   ProgressUpdater(final DigipassActivity activity) {
      this.activity = activity;
   }

   @Override public final void run() {
      // A null bar means the screen has no timer any more. Not posting again ends the loop.
      if (activity.progressBar != null) {
         activity.progressBar.setProgress(ProgressTimer.getInstance().getElapsed());
         if (ProgressTimer.getInstance().isRunning()) {
            // The task posts itself again only while the timer runs, so the last pass shows the
            // final elapsed value.
            activity.handler.postDelayed(this, activity.progressUpdateDelay);
         }
      }
   }
}
