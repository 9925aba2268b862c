package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.SoftToken_VPN_PROD_V2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import unnamed.BaseScreen;
import unnamed.ButtonSlot;
import unnamed.ChoiceGroup;
import unnamed.Descriptor;
import unnamed.FlowManager;

/**
 * The app shell as the flow drives it: start, a click, leaving, the choice dialog and the code
 * scanner (the SDK stand-in reads scan.png from the external files directory).
 */
@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

   /** What the current flow step received: "action n" or "event n". */
   private final List<String> received = new ArrayList<String>();

   private static void assertSplash(final DigipassActivity activity) {
      assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.root_layout).getBackground()).getColor());
      assertNotNull(((ImageView) activity.findViewById(R.id.splash_screen_image)).getDrawable());
   }

   @Test public void startsOnTheSplashRunsTheFlowAndReturnsToTheSplashOnLeaving() throws Exception {
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      final ActivityController<DigipassActivity> controller = Robolectric.buildActivity(DigipassActivity.class).create();
      final DigipassActivity activity = controller.get();
      assertSplash(activity);

      controller.start().resume();
      while (!activity.activityReady) {
         Thread.sleep(50);
      }
      shadowOf(activity.getMainLooper()).idle();
      // The sample configuration asks for the licence agreement first; accepting it goes on.
      assertEquals(5, activity.count());
      activity.findViewById(((ButtonSlot) activity.currentView.getCommands().firstElement()).getPosition()).performClick();
      assertEquals(20, activity.count());

      controller.pause();
      assertNull(activity.currentView);
      assertSplash(activity);

      // coming back runs the flow again from the splash, not from the screen left
      controller.resume();
      while (!activity.activityReady) {
         Thread.sleep(50);
      }
      shadowOf(activity.getMainLooper()).idle();
      assertNotNull(activity.currentView);
   }

   /** The activity created, with a flow step that records what reaches it. */
   private DigipassActivity createdWithRecordingStep() {
      final DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class).create().get();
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
      return activity;
   }

   @Test public void choiceDialogAnswerReachesHandleEvent() {
      final DigipassActivity activity = createdWithRecordingStep();
      final ChoiceGroup group = new ChoiceGroup("Enable the app?");
      group.addChoice("OK", 17);
      group.addChoice("Cancel", 0);
      activity.addRecord(group);

      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals("[event 17]", received.toString());
      assertFalse(activity.dialogShowing);
   }

   /** Shows a scanner screen (weight = the code format), runs the scanner on the image, returns its answer. */
   private void scan(final DigipassActivity activity, final int format, final BitMatrix code) throws Exception {
      final Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
      for (int y = 0; y < 240; y++) {
         for (int x = 0; x < 240; x++) {
            image.setPixel(x, y, code != null && code.get(x, y) ? Color.BLACK : Color.WHITE);
         }
      }
      try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "scan.png"))) {
         image.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      final Descriptor screen = new Descriptor();
      screen.setLevel(15);
      screen.setVisible(true);
      screen.setWeight(format);
      activity.addListener(screen);
      final Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
      final ShadowActivity scanner = shadowOf(Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started).create().get());
      shadowOf(activity).receiveResult(started, scanner.getResultCode(), scanner.getResultIntent());
      shadowOf(activity.getMainLooper()).idle();
   }

   @Test public void scannedQrImageFillsInputs12And15AndSendsAction17() throws Exception {
      final DigipassActivity activity = createdWithRecordingStep();
      final String text = "SN=0123456789&AC=4242";
      scan(activity, 0, new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240));
      assertEquals("[action 17]", received.toString());
      assertEquals(text, activity.lookupLabel(12));
      assertEquals("0", activity.lookupLabel(15));
   }

   @Test public void scanWithoutCodeGoesBackAndColourCodeOnlyShowsTheScannerError() throws Exception {
      final DigipassActivity activity = createdWithRecordingStep();
      scan(activity, 0, null);
      assertEquals("[action 0]", received.toString());

      scan(activity, 1, null);
      assertEquals("[action 0]", received.toString());
      assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("colour code"));
   }
}
