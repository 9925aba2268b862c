/*
 * Renders the activity's current descriptor on the UI thread after
 * DigipassActivity.show(Descriptor) stores it in currentView. Each run first calls resetState, so
 * the previous screen's input sources, menu items, progress bar, shake detector and dialogs are
 * cleared before anything is built. A visible descriptor hands control to the code scanner
 * activity. Any other descriptor replaces the root layout with a title bar and then either a EULA
 * screen or the views and buttons from buildViews and buildButtons.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoftToken_VPN_PROD_V2.R;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.ActivationHelper;
import unnamed.Descriptor;
import unnamed.ScaledBackgroundDrawable;
import unnamed.ShakeDetector;
import unnamed.StyledText;

final class ViewLauncher implements Runnable{

   private DigipassActivity activity;
   ViewLauncher(DigipassActivity digipassActivity) {
      activity = digipassActivity;
   }

   @Override public final void run() {
      try {
         if (activity.currentView != null) {
            activity.resetState();
            final Descriptor model = activity.currentView;
            // Set the type of the current screen.
            activity.screenCode = model.getLevel();
            // A visible descriptor launches the code scanner.
            if (model.isVisible()) {

               final Intent scanIntent = new Intent(activity, KillableQRCodeScannerSDKActivity.class);
               // Weight 0 requests scanner code type 1, weight 1 requests type 2, and any other
               // weight requests type 3; onActivityResult maps returned types 1 and 2 back to 0
               // and 1.
               switch (model.getWeight()) {
                  case 0:
                     scanIntent.putExtra("extra_code_type", 1);
                     break;
                  case 1:
                     scanIntent.putExtra("extra_code_type", 2);
                     break;
                  default:
                     scanIntent.putExtra("extra_code_type", 3);
               }
               activity.startActivityForResult(scanIntent, 0);
               // Set so the pause caused by the scanner skips returnToSplash, and the following
               // resume clears the flag instead of reloading or redrawing the flow.
               activity.awaitingScanResult = true;
            } else {

               // New view is being built. Clear the old one.
               activity.rootLayout.removeAllViews();

               // isEnabled reaches buildViews and buildButtons as useInputFilter, which decides
               // whether created widgets are added to dynamicViews; level 42 alone selects
               // fillScreen.
               final boolean centered = model.isEnabled();
               final boolean fillScreen = model.getLevel() == 42;

               final LayoutInflater inflater = (LayoutInflater) activity
                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               inflater.inflate(R.layout.header, activity.rootLayout);
               final TextView tv = (TextView) activity.findViewById(R.id.ID_TITLE_TEXT);
               final LinearLayout lv = (LinearLayout) activity.findViewById(R.id.ID_TITLE_BAR);
               tv.setTypeface(Typeface.DEFAULT_BOLD);
               float currentSize = tv.getTextSize();
               // Shrinks the title by one pixel per pass until the name is no wider than the
               // display. For example, a 30px title that still overflows at 30 and 29 ends at 28.
               do {
                  tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                  currentSize = currentSize - 1;
               } while (tv.getPaint().measureText(model.getName()) > activity.getWindowManager()
                     .getDefaultDisplay().getWidth());

               tv.setText(model.getName());
               tv.setGravity(Gravity.CENTER_HORIZONTAL);
               tv.setTextColor(Color.rgb(model.getForeground().getRed(), model.getForeground()
                     .getGreen(), model.getForeground().getBlue()));
               lv.setBackgroundColor(Color.rgb(model.getBackground().getRed(), model.getBackground()
                     .getGreen(), model.getBackground().getBlue()));

               // In landscape, use the landscape background image when it is set.
               final int readingOrientation = activity.getResources().getConfiguration().orientation;
               // The hint image is used only when it is non-empty and the device is in landscape;
               // otherwise the label image is used.
               final String backgroundImage = !ActivationHelper.isNullOrEmpty(model.getHint())
                     && (readingOrientation == Configuration.ORIENTATION_LANDSCAPE) ? model.getHint() : model
                     .getLabel();
               // A styled text as first child means an EULA screen.
               if ((model.getChildren() != null)
                     && (model.getChildren().firstElement() instanceof StyledText)) {
                  activity.showEula(model, (StyledText) model.getChildren().firstElement());
               } else {
                  final LinearLayout dynamicLayout = UiUtils.createScreenLayout(activity.rootLayout, backgroundImage,
                        model.getBorder(), model.getTooltip(), centered, fillScreen);
                  // Cleared before building so ScaledBackgroundDrawable receives only the widgets
                  // tracked for this screen.
                  activity.dynamicViews.clear();
                  activity.buildViews(model.getChildren(), centered, dynamicLayout);
                  activity.buildButtons(model.getCommands(), centered, dynamicLayout);
                  ScaledBackgroundDrawable.setChildren(activity.dynamicViews);
               }
            }
            // resetState nulled progressBar, so it is non-null here only when buildViews has just
            // created one for an IndexedCommand.
            if (activity.progressBar != null) {
               // Start the progress bar updates.
               activity.handler.postDelayed(activity.progressUpdater, activity.progressUpdateDelay);
            }
            // Shake detection runs only on locked screens; onShake then sends input 20 unless a
            // dialog is showing.
            if (activity.currentView.isLocked()) {
               activity.shakeDetector = new ShakeDetector(activity, activity);
               activity.shakeDetector.start();
            }
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

}
