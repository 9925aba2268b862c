package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoftToken_VPN_PROD_V2.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import unnamed.AbstractStaticProperties;
import unnamed.AccentColor;
import unnamed.ActivationHelper;
import unnamed.ShakeListener;
import unnamed.ButtonSlot;
import unnamed.ScreenComponent;
import unnamed.CommandGroup;
import unnamed.CalendarDatePicker;
import unnamed.ChoiceGroup;
import unnamed.DualLabel;
import unnamed.Descriptor;
import unnamed.FlowException;
import unnamed.FlowManager;
import unnamed.FormField;
import unnamed.Failure;
import unnamed.FlowUi;
import unnamed.IndexedCommand;
import unnamed.LabelPair;
import unnamed.LabeledCommand;
import unnamed.LayoutTheme;
import unnamed.ModelRequest;
import unnamed.SeparatorComponent;
import unnamed.ProgressTimer;
import unnamed.ScaledBackgroundDrawable;
import unnamed.ShakeDetector;
import unnamed.StyledText;
import unnamed.TimedCommand;
import unnamed.ViewFactory;

/**
 * Main activity of the token app. It renders each descriptor pushed by the flow manager as a
 * screen and reports user input back to it by numeric input id, keeping its own input map, dialogs
 * and timers in step with that flow.
 */
public class DigipassActivity extends Activity implements LayoutTheme, ShakeListener, FlowUi {

   /**
    * Input sources (edit fields, date picker, scanned values) keyed by input id.
    */
   private SparseArray inputValues = new SparseArray<Object>();
   /**
    * Code of the currently displayed screen.
    */
   int screenCode;

   /**
    * Stores the current navigation point via the user interface model descriptor.
    */
   Descriptor currentView;
   /**
    * Set while the code scanner activity is running.
    */
   boolean awaitingScanResult = false;
   /**
    * Flag used to indicate that a confirm dialog is being displayed.
    */
   boolean dialogShowing = false;

   /**
    * Handle to the root layout object.
    */
   LinearLayout rootLayout;

   /**
    * Read-only items that are shown in the options menu.
    */
   private ArrayList menuItems = new ArrayList();

   /**
    * Orientation requested when the activity was first created.
    */
   private static int savedOrientation = Integer.MAX_VALUE;
   /**
    * Background task that loads the model descriptors. While it runs, activityReady stays false
    * and onPause waits on that flag.
    */
   private LoadTask loadTask;

   /**
    * The collection of widgets contained in the View instances that are displayed dynamically.
    */
   ArrayList dynamicViews = new ArrayList();
   /**
    * Captured in onCreate. Its densityDpi picks the menu icon size in onPrepareOptionsMenu.
    */
   private DisplayMetrics displayMetrics;

   /**
    * Date and time picker of the current view, if any.
    */
   private CalendarDatePicker datePicker;

   /**
    * Alert dialog currently displayed, if any.
    */
   AlertDialog alertDialog;
   /**
    * Interface to a dialog displayed to tell the user that something is being done in the background.
    */
   ProgressDialog progressDialog;
   /**
    * Used to interact with the progress bar.
    */
   ProgressBar progressBar;
   /**
    * Used by the progress bar to indicate the elapsed duration of the activity.
    */
   ProgressUpdater progressUpdater = new ProgressUpdater(this);
   /**
    * Number of milliseconds before the progress updater is posted.
    */
   public int progressUpdateDelay = 50;
   /**
    * Handler used to post the progress updates.
    */
   Handler handler = new Handler();

   /**
    * False while the load task is running.
    */
   volatile boolean activityReady = true;

   /**
    * Started when the current view is locked.
    */
   ShakeDetector shakeDetector;

   /**
    * Launch the entry point activity.
    */
   protected @Override void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      try {
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_digipass);
         rootLayout = (LinearLayout) findViewById(R.id.root_layout);
         DPMobileApplication.setActivity(this);
         DPMobileApplication.updateDensity(getWindowManager().getDefaultDisplay());
         // Record the orientation prior to displaying any data.
         if (savedOrientation == Integer.MAX_VALUE) { savedOrientation = getRequestedOrientation(); }
         // The Configuration orientation constant is compared with, and passed as, a requested
         // orientation.
         if (savedOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
         }
         displayMetrics = getResources().getDisplayMetrics();
         final String image = AbstractStaticProperties.getProperty("splashscreenImage");
         ViewFactory.showSplashScreen(this, rootLayout, "images/" + image);
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Generate and initialize the model descriptors that will allow us to generate the views as the user navigates
    * through the main screen of the application.
    */
   protected @Override void onResume() {
      super.onResume();
      try {
         // Coming back from the scanner keeps the current screen. onActivityResult has already
         // handed the result to the flow.
         if (awaitingScanResult) {
            awaitingScanResult = false;
         } else {

            // Initialize the user-interface model view descriptors.
            if (currentView == null) {
               // Cleared before the task starts so that an onPause arriving during loading blocks
               // until the descriptors exist.
               activityReady = false;
               loadTask = new LoadTask(this);
               loadTask.execute(getIntent().getDataString());
            } else {
               // Rebuilds the current screen after a plain pause and resume without reloading the
               // descriptors.
               show(currentView);
            }
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * When the user leaves the application, remove any input field data, stop the shake detector, dismiss any pending
    * dialog, and clear the content of the editable fields.
    */
   protected @Override void onPause() {
      super.onPause();

      // Runs on the UI thread and sleeps in 100 ms steps until the load task sets activityReady
      // back to true.
      try {
         // Wait until the load task has finished.
         while (!activityReady) { Thread.sleep(100L); }
         // Clear all content, as we are now leaving the application.
         resetState();

         // When the scanner has just been started, this pause comes from that launch, so the flow
         // and screen are kept.
         if (!awaitingScanResult) {
            // When we launch a new instance of the QR Scanner, we don't want to go back to the splash screen. Its
            // SDK Activity will stay as the current Activity.
            returnToSplash();
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   protected @Override void onDestroy() {
      super.onDestroy();
      try {
         // Request that the garbage collector launches at the first opportunity.
         System.gc();
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Fill the options menu with the read-only menu items.
    */
   public @Override boolean onPrepareOptionsMenu(final Menu menu) {
      try {
         // Returning false with no read-only items leaves the menu hidden. Otherwise the menu is
         // rebuilt from scratch each time it is prepared.
         if (menuItems.size() == 0) { return false; }
         menu.clear();
         for (Object m : menuItems) {
            final ModelRequest request = (ModelRequest) m;
            final MenuItem item = menu.add(Menu.NONE, request.getItemId(), Menu.NONE, request.getModel().getText());
            // Rescale icons.
            final int iconDimension;
            // Square icon size in pixels for each screen density bucket. Unknown densities fall
            // back to the medium size of 40.
            switch (displayMetrics.densityDpi) {
               case DisplayMetrics.DENSITY_MEDIUM:
                  iconDimension = 40;
                  break;
               case DisplayMetrics.DENSITY_TV:
                  iconDimension = 75;
                  break;
               case DisplayMetrics.DENSITY_HIGH:
                  iconDimension = 100;
                  break;
               case DisplayMetrics.DENSITY_XHIGH:
                  iconDimension = 150;
                  break;
               case DisplayMetrics.DENSITY_XXHIGH:
                  iconDimension = 300;
                  break;
               case DisplayMetrics.DENSITY_LOW:
                  iconDimension = 25;
                  break;
               case DisplayMetrics.DENSITY_XXXHIGH:
                  iconDimension = 600;
                  break;
               default:
                  iconDimension = 40;
            }
            final Bitmap b = UiUtils.loadImage(request.getModel().getName()).getBitmap();
            final Bitmap newb = Bitmap.createScaledBitmap(b, iconDimension, iconDimension, true);
            item.setIcon(new BitmapDrawable(newb));
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
      return true;
   }

   /**
    * Forward the selected menu item to the flow manager.
    */
   public @Override boolean onOptionsItemSelected(final MenuItem item) {
      try {
         FlowManager.getInstance().handleInput(item.getItemId());
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
      return true;
   }

   /**
    * Receive the input from the QR Code Scanner activity.
    */
   protected @Override void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      try {
         // Request code 0 is the one ViewLauncher uses to start the scanner.
         if (requestCode == 0) {
            switch (resultCode) {
               // The QR Code has been successfully scanned.
               case Activity.RESULT_OK:
                  final String scanContent = data.getStringExtra("output_result");
                  // The scanned text is stored under input id 12 and the code type under id 15.
                  // The flow is then notified with input 17, so both values must be stored first.
                  inputValues.put(12, scanContent);
                  final Integer type = data.getIntExtra("output_code_type", 0);
                  Integer intType = 0;
                  // Scanner type 1 is reported as "0" and type 2 as "1". Any other type also
                  // reports "0".
                  switch (type) {
                     case 1:
                        intType = 0;
                        break;
                     case 2:
                        intType = 1;
                        break;
                  }
                  inputValues.put(15, intType.toString());
                  FlowManager.getInstance().handleInput(17);
                  break;
               case Activity.RESULT_CANCELED:
                  // A cancelled scan is sent to the flow as input 0, the same input the back key
                  // sends.
                  FlowManager.getInstance().handleInput(0);
                  break;
               case 2:
                  UiUtils.showError((com.cyvevex.digipass.sdk.utils.qrcodescanner.a) data
                        .getSerializableExtra("output_exception"));
                  break;
               case 3:
                  returnToSplash();
                  break;
               default:
                  break;
            }
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Notify the Flow Manager engine that the user has performed an action on the display.
    */
   public @Override void onUserInteraction() {
      try {
         super.onUserInteraction();
         FlowManager.resetTimeout();
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Shake input 20 is not sent while a dialog is open, so the flow does not advance underneath it.
    */
   public @Override final void onShake() {
      try {
         if (!dialogShowing) { FlowManager.getInstance().handleInput(20); }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Return the value of an input source to a state machine.
    *
    * @param inputIndex
    *           - id under which the input source is stored.
    */
   public @Override final String lookupLabel(final int inputIndex) {
      try {
         // An EditText entry is read live. A date picker entry is read once and then removed
         // together with its pending calendar. A String entry is returned as stored. A missing or
         // unknown entry gives null.
         final Object value = inputValues.get(inputIndex, null);
         if (value == null) {
            return null;
         } else if (value instanceof EditText) {
            final EditText field = (EditText) value;
            return field.getText().toString();
         } else if (value instanceof CalendarDatePicker) {
            final long time = CalendarDatePicker.getSelectedMillis();
            inputValues.remove(inputIndex);
            CalendarDatePicker.clearPendingCalendar();
            return Long.toString(time);
         } else if (value instanceof String) {
            final String stringValue = (String) value;
            return stringValue;
         }
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
      return null;
   }

   /**
    * Return the code of the currently displayed view.
    *
    */
   public @Override final int getScreenId() { return screenCode; }

   /**
    *
    * Save the code of the currently displayed view.
    *
    * @param value
    *           - code of the current view.
    */
   public @Override final void setScreenId(final int value) { screenCode = value; }

   public @Override final void reset() {
      try {
         FlowManager.getInstance().reset();
         finish();
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Generate the appropriate view the following the reception of a UIModel descriptor.
    *
    * @param t
    *           - user interface model descriptor used to generate the next window.
    */
   public @Override final void show(final Descriptor t) {
      // Stores the descriptor before posting, because ViewLauncher reads currentView when it runs
      // on the UI thread.
      currentView = t;
      runOnUiThread(new ViewLauncher(this));
   }

   /**
    * Show a progress or alert dialog for the given message on the UI thread.
    *
    * @param t
    *           - information about the action that is about to take place.
    */
   public @Override final void show(final Failure t) {
      runOnUiThread(new DialogRunnable(this, t));
   }

   /**
    * Handle the given choice group on the UI thread.
    *
    */
   public @Override final void show(final ChoiceGroup group) {
      runOnUiThread(new ChoiceDialogRunnable(this, group));
   }

   /**
    * Remove any status dialog visible on the screen as the activity has completed.
    */
   public @Override final void flush() {
      // Posted like the dialog it dismisses, so a task that ends at once cannot flush before it shows.
      runOnUiThread(new Runnable() {
         @Override public void run() {
            try {
               // Only progress dialogs are dismissed here. An alert dialog stays open and keeps
               // dialogShowing set.
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
                  dialogShowing = false;
               }
            } catch (final Exception e) {
               UiUtils.showError(e);
            }
         }
      });
   }

   /**
    * Cancel the current flow.
    */
   public @Override void onBackPressed() {
      try {
         // On screen code 22, the date entry screen, the pending calendar is dropped so a later
         // picker does not restore it.
         if (screenCode == 22) { CalendarDatePicker.clearPendingCalendar(); }
         FlowManager.getInstance().handleInput(0);
      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Finishing ends the whole process, so no static state such as savedOrientation or the flow
    * manager survives to a next launch.
    */
   public @Override void finish() {
      super.finish();
      try {
         // Kill the process once the activity is finished.
         android.os.Process.killProcess(android.os.Process.myPid());

      } catch (final Exception e) {
         UiUtils.showError(e);
      }
   }

   /**
    * Display the EULA descriptor.
    *
    * @param descriptor
    *           - descriptor of the EULA screen.
    * @param textComponent
    *           - stores the EULA information.
    * @throws FlowException
    */
   final void showEula(final Descriptor descriptor, final StyledText textComponent) throws FlowException {
      try {
         final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final RelativeLayout eulaLayout = (RelativeLayout) inflater.inflate(R.layout.eula, null);
         rootLayout.addView(eulaLayout);

         if (descriptor.getBorder() != null) { UiUtils.applyBackgroundColor(descriptor.getBorder(), eulaLayout); }
         final BitmapDrawable bmd = UiUtils.loadImage(descriptor.getLabel());
         eulaLayout.setBackgroundDrawable(new ScaledBackgroundDrawable(eulaLayout, bmd, descriptor.getTooltip()));
         final TextView eulaTextView = (TextView) eulaLayout.findViewById(R.id.ID_EULA_TEXT_VIEW);
         // The file text is appended in pieces of at most 4096 characters instead of in one call.
         String fileContent = readEulaFile(textComponent.getName());
         // Append the text in chunks of at most 4096 characters.
         final int chunkSize = 4096;
         while (fileContent.length() > 0) {
            String chunk;
            int backSlashIndex = -1;
            // A full-size piece is cut at its last newline, and that newline is skipped when
            // advancing. Example: if the last newline sits at index 4000, 4000 characters are
            // appended and 4001 are consumed. A piece with no newline is taken whole at 4096.
            if (fileContent.length() >= chunkSize) {
               chunk = fileContent.substring(0, chunkSize);
               backSlashIndex = chunk.lastIndexOf('\n');
               // Cut the chunk at its last line break.
               if (backSlashIndex != -1) {
                  chunk = chunk.substring(0, backSlashIndex);
               }
            } else {
               chunk = fileContent.substring(0, fileContent.length());
            }
            eulaTextView.append(chunk.toString());
            fileContent = fileContent.substring(chunk.length() + ((backSlashIndex != -1) ? 1 : 0));
         }

         // Apply any style specific to this text.
         ViewFactory.applyTextStyle(eulaTextView, textComponent.getStyle(), null);

         // Paint the buttons.
         int index = 0;
         Button button;
         // found before the loop gives the buttons the commands' ids
         final Button decline = (Button) eulaLayout.findViewById(R.id.ID_EULA_BUTTON_DECLINE);
         for (Object command : descriptor.getCommands()) {
            final ButtonSlot btn = (ButtonSlot) command;
            // The first command fills the accept button. Every later command fills the decline
            // button, and a later one overwrites the one before.
            button = index == 0 ? (Button) eulaLayout.findViewById(R.id.ID_EULA_BUTTON_ACCEPT) : decline;
            button.setText(btn.getButton().getText());
            // The id identifies the command when the button is clicked.
            button.setId(btn.getPosition());
            // Add the default listener that forwards the commands to the FlowManager active instance.
            button.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
            index++;
         }
      } catch (final Exception e) {
         throw new FlowException("Error while displaying EULA content.", e);
      }

   }

   /**
    * Read a EULA file from the assets.
    *
    * @param fileName
    *           - file to be loaded in memory.
    * @return the content of the file
    * @throws FlowException
    */
   private static String readEulaFile(final String fileName) throws IOException, FlowException {
      String result;
      InputStream inputStream = null;
      try {
         inputStream = DPMobileApplication.getAssetManager().open("eula/" + fileName);
         int nextCharacter;
         final ByteArrayOutputStream answer = new ByteArrayOutputStream();
         nextCharacter = inputStream.read();
         while (nextCharacter != -1) {
            answer.write(nextCharacter);
            nextCharacter = inputStream.read();
         }
         result = answer.toString();
      } catch (final Resources.NotFoundException rnf) {
         throw new FlowException("The specified EULA file was not found.", rnf);
      } catch (final IOException e) {
         throw new FlowException("Unable to read EULA file. Process has been stopped.", e);
      } finally {
         if (inputStream != null) {
            inputStream.close();
         }
      }
      return result;
   }

   /**
    * Builds one widget per child descriptor into viewPort. It also registers input sources in
    * inputValues, sends read-only requests to the options menu, and collects widgets into
    * dynamicViews when useInputFilter is set.
    */
   final void buildViews(final Vector view, final boolean useInputFilter, final LinearLayout viewPort) {
      if (view != null) {
         // Iterates over a copy so the loop does not depend on the descriptor's Vector staying
         // unchanged.
         final ArrayList components = new ArrayList(view.size());
         for (final ScreenComponent c : (Vector<ScreenComponent>) view) {
            components.add(c);
         }
         for (final ScreenComponent component : (ArrayList<ScreenComponent>) components) {
            if (component instanceof FormField) {
               final FormField inputField = (FormField) component;
               final EditText ef = ViewFactory.createEditField(this, inputField, viewPort, useInputFilter, dynamicViews);
               inputValues.put(inputField.getIndex(), ef);
            } else if (component instanceof DualLabel) {
               final DualLabel multiRecord = (DualLabel) component;
               TextView labelPairView = ViewFactory.createStyledTextView(this, multiRecord.getPrimary()
                     .getText(), multiRecord.getPrimary().getValues(), null);
               viewPort.addView(labelPairView);
               labelPairView = ViewFactory.createStyledTextView(this, multiRecord.getSecondary().getText(),
                     multiRecord.getSecondary().getValues(), null);
               viewPort.addView(labelPairView);
               final LayoutInflater inflater = LayoutInflater.from(this);
               final LinearLayout separator = (LinearLayout) inflater.inflate(R.layout.separator_digipass_info, null);
               separator.setBackgroundColor(Color.TRANSPARENT);
               viewPort.addView(separator);
            } else if (component instanceof ModelRequest) {
               // Read-only items go to the options menu.
               if (((ModelRequest) component).isReadOnly()) {
                  // Read-only items skip the layout entirely and appear only after the next
                  // options menu preparation.
                  menuItems.add(component);
                  continue;
               } else {
                  ViewFactory.addRowView(((ModelRequest) component), viewPort, displayMetrics,
                        currentView.isLocked(), useInputFilter, dynamicViews);
               }
            } else if (component instanceof LabelPair) {
               ViewFactory.addSplitRow(this, (LabelPair) component, viewPort);
            } else if (component instanceof CommandGroup) {
               final CommandGroup section = (CommandGroup) component;
               ViewFactory.createSectionLayout(this, section, viewPort, useInputFilter, dynamicViews);
            } else if (component instanceof IndexedCommand) {
               // Set up the progress bar.
               final IndexedCommand timedComposite = (IndexedCommand) component;
               ProgressTimer.getInstance().reset();
               // The index is a number of seconds, scaled to the milliseconds used as the timer
               // and bar maximum. For example, 30 gives 30000.
               final int progressMax = timedComposite.getIndex() * 1000;
               ProgressTimer.getInstance().start(progressMax);
               final LayoutInflater inflater = LayoutInflater.from(this);
               progressBar = (ProgressBar) inflater.inflate(R.layout.progressbar, null);

               final LinearLayout ll = new LinearLayout(DPMobileApplication.getActivity());
               ll.setOrientation(LinearLayout.VERTICAL);
               ll.setLayoutParams(matchWrapParams);
               progressBar.setMax(progressMax);
               // Use a separate style for the fill bar (progress).
               final int red = timedComposite.getColors().getRed();
               final int green = timedComposite.getColors().getGreen();
               final int blue = timedComposite.getColors().getBlue();
               // Each channel is zero-padded to two hex digits. For example, red 10, green 0 and
               // blue 255 give "#0a00ff" for Color.parseColor.
               String redHex = Integer.toHexString(red);
               String greenHex = Integer.toHexString(green);
               String blueHex = Integer.toHexString(blue);
               if (redHex.length() == 1) {
                  redHex = "0" + redHex;
               }
               if (greenHex.length() == 1) {
                  greenHex = "0" + greenHex;
               }
               if (blueHex.length() == 1) {
                  blueHex = "0" + blueHex;
               }
               final String colorCode = "#" + redHex + greenHex + blueHex;
               final RoundRectShape rectShape = new RoundRectShape(
                     new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null);
               final ShapeDrawable pgDrawable = new ShapeDrawable(rectShape);
               pgDrawable.getPaint().setColor(Color.parseColor(colorCode));
               // The clip drawable shows only the filled fraction of the rounded bar, measured
               // from the left.
               final ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                     ClipDrawable.HORIZONTAL);
               progressBar.setProgressDrawable(progress);
               progressBar
                     .setBackgroundDrawable(DPMobileApplication.getActivity().getResources()
                           .getDrawable(android.R.drawable.progress_horizontal));
               // Add the progress animation bar to the layout.
               ll.addView(progressBar);
               if (!ActivationHelper.isNullOrEmpty(timedComposite.getComponent().getText())) {
                  final TextView tv = ViewFactory.createStyledTextView(DPMobileApplication.getActivity(), timedComposite
                        .getComponent().getText(), timedComposite.getComponent().getValues(), null);
                  ll.addView(tv);
               }
               viewPort.addView(ll);
               // Add a private view into the dynamic collection to track it through the application lifecycle.
               if (useInputFilter) {
                  dynamicViews.add(ll);
               }

            } else if (component instanceof TimedCommand) {
               final TimedCommand calendarInput = (TimedCommand) component;
               if (CalendarDatePicker.getPendingCalendar() != null) {
                  // Reuse the pending calendar value when there is one.
                  datePicker = CalendarDatePicker.createPicker(calendarInput, CalendarDatePicker.getPendingCalendar(), viewPort);
               }else {
                  datePicker = CalendarDatePicker.createPicker(calendarInput, null, viewPort);
               }
               
               CalendarDatePicker.getDatePicker().init(CalendarDatePicker.getDatePicker().getYear(), CalendarDatePicker.getDatePicker().getMonth(), CalendarDatePicker.getDatePicker().getDayOfMonth(), new DateChangeListener(this));
               CalendarDatePicker.getTimePicker().setOnTimeChangedListener(new TimeChangeListener(this));
              
               // The date picker is always stored under input id 10, whatever the field's own
               // index.
               inputValues.put(10,  datePicker);
            } else if (component instanceof LabeledCommand) {
               final TextView tv = ViewFactory.createCopyableTextView(((LabeledCommand) component));
               if (useInputFilter) {
                  dynamicViews.add(tv);
               }
               viewPort.addView(tv);
            } else if (component instanceof SeparatorComponent) {
               final SeparatorComponent separator = (SeparatorComponent) component;

               final AccentColor color = separator.getColor();
               ViewFactory.addSeparator(color, viewPort, currentView.isLocked(), useInputFilter, dynamicViews);
            }
         }
      }
   }

   final void buildButtons(final Vector buttons, final boolean useInputFilter, final LinearLayout viewPort) {
      if (buttons != null) {
         final LinearLayout ll = ViewFactory.createHorizontalLayout(this);
         viewPort.addView(ll);
         for (final Object button : buttons) {
            final ButtonSlot commandSet = (ButtonSlot) button;
            // Primary commands and null slots get no button in this row.
            if ((commandSet != null) && !commandSet.isPrimary()) {
               final Button jb = ViewFactory.createButton(this, commandSet.getPosition(),
                     commandSet.getButton().getText(), fillWeightParams);
               ll.addView(jb);
               // Add the default listener that forwards the commands to the FlowManager active instance.
               jb.setOnClickListener((View.OnClickListener) FlowManager.getInstance());
               if (useInputFilter) {
                  dynamicViews.add(jb);
               }
            }
         }
      }
   }

   /**
    * Erase all the content that has been tied to the current running activity. Stop any active progress timers, remove
    * any running dialog.
    */
   final void resetState() {
      final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (getCurrentFocus() != null) {
         imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
      // Typed text is cleared from each edit field before the map is dropped, so field contents do
      // not persist after leaving.
      for (int j = 0; j < inputValues.size(); j++) {
         Object value = inputValues.get(inputValues.keyAt(j));
         if (value instanceof EditText) {
            final EditText box = (EditText) value;
            box.getText().clear();
         }
      }
      inputValues.clear();
      menuItems.clear();

      if (shakeDetector != null) {
         shakeDetector.stop();
         shakeDetector = null;
      }
      if (progressBar != null) {
         handler.removeCallbacks(progressUpdater);
         ProgressTimer.getInstance().cancel();
         progressBar = null;
      }
      if ((alertDialog != null) && alertDialog.isShowing()) {
         alertDialog.dismiss();
      }
      if ((progressDialog != null) && progressDialog.isShowing()) {
         progressDialog.dismiss();
      }
   }

   /**
    * Bring back the splashscreen once the process is completed.
    */
   private void returnToSplash() throws FlowException {
      // A finished flow ends the process. Otherwise the splash screen is shown again and the flow
      // restarts from its initial state.
      if (FlowManager.getActiveFlow().getDevice().isExitEnabled()) {
         finish();
      } else {
         rootLayout.removeAllViews();
         final String image = AbstractStaticProperties.getProperty("splashscreenImage");
         ViewFactory.showSplashScreen(this, rootLayout, "images/" + image);
         FlowManager.getInstance().reset();
         currentView = null;
         awaitingScanResult = false;
      }
   }
}
