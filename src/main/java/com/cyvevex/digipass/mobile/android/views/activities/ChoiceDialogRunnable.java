package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.Choice;
import unnamed.ChoiceGroup;
import unnamed.FlowManager;
import unnamed.ViewFactory;

/**
 * Shows a choice group as a dialog that cannot be cancelled, titled with the group's question, with
 * one item per choice; the chosen value goes to FlowManager.handleEvent.
 */
final class ChoiceDialogRunnable implements Runnable {

   private final DigipassActivity activity;
   private final ChoiceGroup group;

   ChoiceDialogRunnable(final DigipassActivity activity, final ChoiceGroup group) {
      this.activity = activity;
      this.group = group;
   }

   /**
    * Must run on the UI thread, as Android dialogs are shown only there. A failure goes to
    * showError, and dialogShowing stays as it was.
    */
   @Override public final void run() {
      try {
         final AlertDialog.Builder builder = ViewFactory.createTitledDialogBuilder(activity, group);
         final String[] labels = new String[group.getChoices().size()];
         for (int i = 0; i < labels.length; i++) {
            // The labels keep the group's choice order, so the index clicked in onClick picks the
            // same choice.
            labels[i] = ((Choice) group.getChoices().elementAt(i)).getLabel();
         }
         builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, final int which) {
               // Cleared first, because an item click has already closed the dialog.
               activity.dialogShowing = false;
               FlowManager.getInstance().handleEvent(((Choice) group.getChoices().elementAt(which)).getValue());
            }
         });
         activity.alertDialog = builder.show();
         // Set only after show has returned.
         activity.dialogShowing = true;
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }
}
