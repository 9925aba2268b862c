package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.FlowStep;
import unnamed.ChoiceGroup;
import unnamed.FlowManager;

/**
 * The app shell as the flow drives it: the choice dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

   /** What the current flow step received: "action n" or "event n". */
   private final List<String> received = new ArrayList<String>();

   /** The activity created, with a flow step that records what reaches it. */
   private DigipassActivity createdWithRecordingStep() {
      final DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class).create().get();
      // The flow manager is shared between tests, so it is pointed at this activity before the
      // recording step is set.
      FlowManager.getInstance().setUiAndReset(activity);
      FlowManager.getInstance().setCurrentState(new FlowStep(activity) {
         // Left empty, so entering the step adds nothing to received.
         @Override public void onEnter() {
         }

         @Override public void onAction(final int action) {
            received.add("action " + action);
         }

         @Override public void onResult(final int event) {
            received.add("event " + event);
         }
      });
      return activity;
   }

   @Test public void choiceDialogAnswerReachesHandleEvent() {
      final DigipassActivity activity = createdWithRecordingStep();
      final ChoiceGroup group = new ChoiceGroup("Enable the app?");
      group.addChoice("OK", 17);
      group.addChoice("Cancel", 0);
      activity.show(group);

      // Item 0 is "OK". Its value 17 must arrive as an event, not an action, and only once.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals("[event 17]", received.toString());
      // Answering also closes the dialog.
      assertFalse(activity.dialogShowing);
   }
}
