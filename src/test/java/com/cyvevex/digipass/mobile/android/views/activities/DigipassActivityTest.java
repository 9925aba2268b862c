package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.SoftToken_VPN_PROD_V2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AccentColor;
import unnamed.BaseScreen;
import unnamed.ButtonSlot;
import unnamed.ChoiceGroup;
import unnamed.Color2;
import unnamed.Descriptor;
import unnamed.FlowManager;
import unnamed.LabelItem;

/**
 * The app shell as the flow drives it: the start screen, a screen's buttons and the choice dialog
 * sending their codes to the flow manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

   private DigipassActivity activity;
   /** What the current flow step received: "action n" or "event n". */
   private final List<String> received = new ArrayList<String>();

   @Before public void startWithARecordingStep() {
      activity = Robolectric.buildActivity(DigipassActivity.class).create().get();
      FlowManager.getInstance().setUiAndReset(activity);
      FlowManager.getInstance().setCurrentState(new BaseScreen(activity) {
         @Override public void onEnter() {
         }

         @Override public void onAction(final int action) {
            received.add("action " + action);
         }

         @Override public void onResult(final int event) {
            received.add("event " + event);
         }
      });
   }

   @Test public void startsOnTheSplashScreenWithItsImageAndColour() {
      assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.root_layout).getBackground()).getColor());
      assertNotNull(((ImageView) activity.findViewById(R.id.splash_screen_image)).getDrawable());
   }

   @Test public void buttonClickReachesTheFlowAsItsActionCode() {
      final Descriptor screen = new Descriptor();
      screen.setName("Title");
      screen.setLevel(7);
      screen.setForeground(new Color2(0, 0, 0));
      screen.setBackground(new AccentColor());
      screen.setBorder(new Color2(255, 255, 255));
      screen.addCommand(new ButtonSlot(new LabelItem("OK"), 17));
      activity.addListener(screen);
      shadowOf(activity.getMainLooper()).idle();

      activity.findViewById(17).performClick();
      assertEquals(7, activity.count());
      assertEquals("[action 17]", received.toString());
   }

   @Test public void choiceDialogAnswerReachesHandleEvent() {
      final ChoiceGroup group = new ChoiceGroup("Enable the app?");
      group.addChoice("OK", 17);
      group.addChoice("Cancel", 0);
      activity.addRecord(group);
      shadowOf(activity.getMainLooper()).idle();

      final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(dialog).clickOnItem(0);
      assertEquals("[event 17]", received.toString());
      assertFalse(activity.dialogShowing);
   }
}
