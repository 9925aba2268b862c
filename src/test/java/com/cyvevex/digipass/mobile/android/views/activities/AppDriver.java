package com.cyvevex.digipass.mobile.android.views.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of running the app: starts DigipassActivity (with DPMobileApplication, from the
 * manifest) as Android would, hands it the user's input the way the platform does (clicks, typed
 * text, back, dialog answers, scanner results, sensor events, deep-link intents, leaving and coming
 * back), waits for the flow's background work and describes what the screen shows. Everything else
 * is the app's own code.
 */
public final class AppDriver {

   private ActivityController<DigipassActivity> controller;
   public DigipassActivity activity;

   /** Starts the app from the launcher, or with a deep link (the intent's data string) when uri is set. */
   public AppDriver start(final String uri) {
      final Context app = RuntimeEnvironment.getApplication();
      // The phone has a camera and an accelerometer.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      // and an Android id (unless the test gave it one)
      if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
         // The value is constant, so link(), which calls start again, keeps the same id across
         // restarts.
         Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
      }
      // A launcher start names the activity directly. A link names none and is routed by the
      // manifest lookup below, which fails with NullPointerException when no filter takes it.
      final Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).setClass(app, DigipassActivity.class)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
      // a link goes to the activity whose manifest filter takes it, as on a phone
      final ActivityInfo target = uri == null ? null : app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
      // setup() drives create, start, resume and visible before the first screen's queued work
      // runs.
      controller = Robolectric.buildActivity(DigipassActivity.class, target == null ? intent : intent.setClassName(target.packageName, target.name)).setup();
      activity = controller.get();
      // (the flow's first screen is still queued on the main looper)
      final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      // Added only when missing, so a repeated start does not add a second accelerometer.
      if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
         final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
         shadowOf(accelerometer).setName("Accelerometer"); // every real sensor has a name (ShakeDetector reads it)
         shadowOf(sensors).addSensor(accelerometer);
      }
      settle();
      return this;
   }

   /** Runs the main looper until the load task and the flow's task threads have ended. */
   public void settle() {
      // Needs three idle passes in a row. Any busy pass resets the count, so work that posts more
      // work is waited out. There is no timeout, so a task thread that never ends hangs the test.
      for (int quiet = 0; quiet < 3;) {
         shadowOf(Looper.getMainLooper()).idle();
         if (busy()) {
            quiet = 0;
            try {
               // Background threads run in real time, so the loop sleeps rather than advancing a
               // clock.
               Thread.sleep(20);
            } catch (final InterruptedException e) {
               throw new IllegalStateException(e);
            }
         } else {
            quiet++;
         }
      }
   }

   private boolean busy() {
      // Counts as busy until the app's load has finished.
      if (!activity.activityReady) {
         return true;
      }
      for (final Thread thread : Thread.getAllStackTraces().keySet()) {
         // Threads are recognised by class-name suffix. If those thread classes are renamed,
         // settle returns without waiting for them.
         final String name = thread.getClass().getName();
         if (thread.isAlive() && (name.endsWith(".AsyncTaskThread") || name.endsWith(".FlowStartThread"))) {
            return true;
         }
      }
      return false;
   }

   /** The id of the screen shown. */
   public int screen() {
      return activity.getScreenId();
   }

   /** Clicks the button or row with that action code, or else with that text. */
   public void press(final String what) {
      noDialog();
      // by action code first: a picker's number (the minute 17) is no OK button
      final View byCode = find(activity.rootLayout, what, false);
      // Text is only a fallback. Both searches return the first match in depth-first order.
      final View view = byCode != null ? byCode : find(activity.rootLayout, what, true);
      if (view == null) {
         throw new IllegalArgumentException("nothing to press: " + what);
      }
      view.performClick();
      settle();
   }

   public void press(final int code) {
      press(String.valueOf(code));
   }

   private static View find(final View view, final String what, final boolean byText) {
      // Edit fields never count as pressable. The id compared is the view id, which for buttons
      // and rows is the action code.
      if (view.hasOnClickListeners() && !(view instanceof EditText)
            && what.equals(byText ? text(view) : String.valueOf(view.getId()))) {
         return view;
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), what, byText);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** The texts a view shows, joined. */
   private static String text(final View view) {
      // A TextView's own text ends the walk. A group joins its children's non-empty texts with
      // single spaces: "Token" and "A1" give "Token A1".
      if (view instanceof TextView) {
         return ((TextView) view).getText().toString();
      }
      final List<String> texts = new ArrayList<String>();
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final String text = text(((ViewGroup) view).getChildAt(i));
            if (text.length() > 0) {
               texts.add(text);
            }
         }
      }
      return String.join(" ", texts);
   }

   /** Types the text into the input with that id, or sets the date picker: "yyyy-mm-dd hh:mm". */
   public void type(final int id, final String text) {
      noDialog();
      final View view = input(id);
      if (view instanceof EditText) {
         ((EditText) view).setText(text);
      } else if (view != null) {
         // The five parts are year, month, day, hour and minute. A month of 3 is passed as 2
         // because DatePicker months count from 0. Fewer than five parts throws
         // ArrayIndexOutOfBoundsException.
         final String[] parts = text.split("[- :]");
         // Reached only for the picker screen, so both pickers must exist. A missing one gives
         // NullPointerException.
         final DatePicker date = (DatePicker) find(view, DatePicker.class);
         date.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
         final TimePicker time = (TimePicker) find(view, TimePicker.class);
         time.setHour(Integer.parseInt(parts[3]));
         time.setMinute(Integer.parseInt(parts[4]));
      } else {
         throw new IllegalArgumentException("no input " + id);
      }
      settle();
   }

   /** The edit field with that id; for id 10 without one, the screen with the date and time pickers. */
   private View input(final int id) {
      final View field = activity.rootLayout.findViewById(id);
      if (field instanceof EditText) {
         return field;
      }
      // Only id 10 maps to the pickers, matching the "input 10" that describe() prints for them.
      return id == 10 && find(activity.rootLayout, DatePicker.class) != null ? activity.rootLayout : null;
   }

   private static View find(final View view, final Class<?> type) {
      if (type.isInstance(view)) {
         return view;
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** A dialog takes the touches while it is shown. */
   private void noDialog() {
      // Throws rather than clicking through, because on a phone a shown dialog takes the touch.
      if (dialog() != null) {
         throw new IllegalStateException("a dialog is open: back or choose");
      }
   }

   /** The dialog shown, if any. */
   public Dialog dialog() {
      // Only the latest dialog is checked, so an older one still showing behind it is not seen.
      final Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog != null && dialog.isShowing() ? dialog : null;
   }

   /** Back: to the dialog shown (it cancels it), else to the activity. */
   public void back() {
      final Dialog dialog = dialog();
      if (dialog != null) {
         dialog.cancel();
      } else {
         activity.onBackPressed();
      }
      settle();
   }

   /** Chooses the answer of the choice dialog by its text, or by its number (from 1). */
   public void choose(final String answer) {
      // getListView() is null for a message-only AlertDialog, so only list dialogs qualify.
      if (!(dialog() instanceof AlertDialog) || ((AlertDialog) dialog()).getListView() == null) {
         throw new IllegalStateException("no choice dialog");
      }
      final CharSequence[] items = shadowOf((AlertDialog) dialog()).getItems();
      int chosen = -1;
      for (int i = 0; i < items.length; i++) {
         // There is no break, so when several items match, the last one wins. Numbers count from
         // 1, as describe() prints them.
         if (items[i].toString().equals(answer) || String.valueOf(i + 1).equals(answer)) {
            chosen = i;
         }
      }
      if (chosen < 0) {
         throw new IllegalArgumentException("no answer " + answer);
      }
      shadowOf((AlertDialog) dialog()).clickOnItem(chosen);
      settle();
   }

   /**
    * The user points the camera of the scanner the app opened at the image (none: cancels it).
    * Android pauses the app while the scanner runs and resumes it with the scanner's result.
    */
   public void scan(final File image) throws IOException {
      // Consumes the pending request, so a second scan needs a new scanner request.
      final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started == null) {
         throw new IllegalStateException("no scanner open");
      }
      // The file hands the image to the scanner. A leftover from an earlier scan is replaced or
      // deleted so it cannot leak into this one.
      final File file = new File(activity.getExternalFilesDir(null), "scan.png");
      if (image == null) {
         file.delete();
      } else {
         Files.copy(image.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      // The order follows Android for a result-returning activity: pause, run the scanner, deliver
      // its result, then resume.
      controller.pause();
      final KillableQRCodeScannerSDKActivity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
      shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
      controller.resume();
      settle();
   }

   /** Shakes the phone: strong accelerometer readings 120 ms apart (ShakeDetector reads the wall clock). */
   public void shake() throws InterruptedException {
      final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      final Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      for (int i = 0; i < 10; i++) {
         // Real sleeps, because the detector compares wall-clock times. Ten readings of 40 m/s² on
         // x, about four times gravity.
         Thread.sleep(120);
         shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {40, 0, 0}).build());
      }
      settle();
   }

   /** Another app opens the deep link: the app is left and started with that intent. */
   public void link(final String uri) {
      // Stops the old activity before a new one is built. The old controller is then dropped.
      leave();
      start(uri);
   }

   /** The user leaves the app (home key). */
   public void leave() {
      controller.pause().stop();
      settle();
   }

   /** The user comes back to the app. */
   public void comeBack() {
      // restart() expects the stopped state that leave() produces, so call this only after
      // leave().
      controller.restart().resume();
      settle();
   }

   /** Waits that many seconds (the app's timers read the wall clock). */
   public void await(final int seconds) throws InterruptedException {
      // Multiplying as long keeps large waits from overflowing int.
      Thread.sleep(seconds * 1000L);
      settle();
   }

   /** What the screen shows: its id and title, texts, inputs, buttons and rows with their codes, the dialog. */
   public String describe() {
      final StringBuilder out = new StringBuilder("screen " + screen() + (activity.isFinishing() ? " (app ended)" : "") + "\n");
      describe(activity.rootLayout, out);
      final Dialog dialog = dialog();
      if (dialog instanceof ProgressDialog) {
         out.append("  wait: ").append(text(dialog.getWindow().getDecorView())).append('\n');
      } else if (dialog instanceof AlertDialog) {
         final View custom = shadowOf((AlertDialog) dialog).getCustomTitleView();
         final CharSequence title = custom instanceof TextView ? ((TextView) custom).getText() : shadowOf((AlertDialog) dialog).getTitle();
         final CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
         out.append("  dialog: ").append(title != null && title.length() > 0 ? title : message).append('\n');
         final CharSequence[] items = ((AlertDialog) dialog).getListView() == null ? null : shadowOf((AlertDialog) dialog).getItems();
         for (int i = 0; items != null && i < items.length; i++) {
            out.append("    choose ").append(i + 1).append(": ").append(items[i]).append('\n');
         }
      }
      final ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
      // Request code 0 is taken as the scanner. This only peeks, while scan() consumes the
      // request.
      if (started != null && started.requestCode == 0) {
         out.append("  scanner open (code type ").append(started.intent.getIntExtra("extra_code_type", 0)).append("): scan FILE\n");
      }
      final Intent opened = shadowOf(activity).peekNextStartedActivity();
      if (opened != null && opened.getData() != null) {
         out.append("  opened outside: ").append(opened.getData()).append('\n');
      }
      return out.toString();
   }

   private static void describe(final View view, final StringBuilder out) {
      // Hidden views are skipped together with all their children.
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      // Tested first, so the title prints as a title even if it is clickable.
      if (view.getId() == com.SoftToken_VPN_PROD_V2.R.id.ID_TITLE_TEXT) {
         out.append("  title: ").append(((TextView) view).getText()).append('\n');
      } else if (view instanceof EditText) {
         final EditText field = (EditText) view;
         out.append("  input ").append(view.getId()).append(field.getHint() != null ? " (" + field.getHint() + ")" : "")
               .append(": ").append(field.getText()).append('\n');
      } else if (view instanceof DatePicker) {
         final DatePicker date = (DatePicker) view;
         out.append(String.format("  input 10 (date): %04d-%02d-%02d%n", date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
      } else if (view instanceof TimePicker) {
         out.append(String.format("  input 10 (time): %02d:%02d%n", ((TimePicker) view).getHour(), ((TimePicker) view).getMinute()));
      } else if (view.hasOnClickListeners()) {
         // A clickable view prints as one line with its joined text, and its children are not
         // listed separately.
         out.append(view instanceof Button ? "  button " : "  row ").append(view.getId()).append(": ").append(text(view)).append('\n');
      } else if (view instanceof TextView) {
         final String text = ((TextView) view).getText().toString().trim();
         if (text.length() > 0) {
            out.append("  text: ").append(text.replace("\n", "\n        ")).append('\n');
         }
      } else if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), out);
         }
      }
   }

   /** Saves the screen (and the dialog shown, in its middle) as a PNG file. */
   public void save(final File png) throws IOException {
      final View root = activity.getWindow().getDecorView();
      // The decor view can be 0 by 0 before layout, so the canvas is at least 320 by 480.
      final int width = Math.max(root.getWidth(), 320);
      final int height = Math.max(root.getHeight(), 480);
      final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.WHITE);
      root.draw(canvas);
      final Dialog dialog = dialog();
      if (dialog != null) {
         final View window = dialog.getWindow().getDecorView();
         // The dialog is limited to 90% of the width and then centred: at 320 wide it gets at most
         // 288 pixels, so a 288-wide window starts at x 16.
         window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
               View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
         window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
         canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
         window.draw(canvas);
      }
      try (FileOutputStream out = new FileOutputStream(png)) {
         // PNG is lossless, so the quality value 100 is ignored.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
   }
}
