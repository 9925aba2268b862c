package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.Failure;

/**
 * Shows either a non-cancellable progress dialog or a cancellable alert for a flow message, and
 * sets dialogShowing so shake input is held back.
 */
final class DialogRunnable implements Runnable{

  final Failure dialogModel;
  final DigipassActivity activity;
  
   DialogRunnable(DigipassActivity activity, final Failure t) {
    this.activity = activity;
      dialogModel = t;
   }

   @Override
  public final void run() {
      try {
         UiUtils.initialize();
         if (dialogModel.isCancelled()) {
            // Display proper information about the activity that is performed in the background.
            activity.progressDialog = ProgressDialog.show(activity, null, dialogModel.getMessage(), true,
                  false);
         
            activity.dialogShowing = true;
         } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final StringBuffer description = new StringBuffer().append(dialogModel.getMessage());
            builder.setMessage(description.toString());
            // Cancelling the alert is what clears dialogShowing and lets the flow continue.
            builder.setOnCancelListener(new DialogCancelListener(this));
            activity.alertDialog = builder.show();
            activity.dialogShowing = true;
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }
}
