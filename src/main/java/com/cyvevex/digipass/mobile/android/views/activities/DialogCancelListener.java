package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.DialogInterface;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.FlowManager;

/**
 * Handles a cancelled alert. A fatal failure ends the process, and any other failure resumes
 * the flow.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

   private DialogRunnable dialogRunnable;

   DialogCancelListener(DialogRunnable runnable) {
      dialogRunnable = runnable;
   }

   @Override
   public final void onCancel(DialogInterface arg0) {
      try {
         if (dialogRunnable.dialogModel.isFatal()) {
            dialogRunnable.activity.finish();
         } else {
            FlowManager.getInstance().resume();
         }
         // Not reached after finish(), because that call kills the process.
         dialogRunnable.activity.dialogShowing = false;
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

}
