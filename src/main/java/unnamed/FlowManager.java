/*
 * Drives the app's screen flow from one shared instance. The entry points handleInput,
 * handleEvent, resume and handleStart send each action or event to the current FlowStep when one
 * is set; otherwise they switch on the id of the screen the ui shows. Steps are installed through
 * assignState, started with onEnter, and cleared by reset or setUiAndReset. initFlows parses the
 * language's config from assets into the static activeFlow that nearly every branch reads, and
 * verifyIntegrity reloads storage and config and runs the device checks when screen 0 is handled.
 * An idle WaitTimeoutThread sends handleInput(0) after the configured time, and any handled input
 * stops it. Subclasses supply the platform parts: refresh, root detection, camera, transport and
 * the active flag.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base for the platform flow: one shared instance routes screen events, actions and lifecycle
 * calls either to the current step or, when no step is active, to a switch on the screen id
 * returned by ui.getScreenId().
 */
public abstract class FlowManager
{
    /**
     * Set when the TDS choice group is shown or when a signing app is launched at startup, and
     * cleared only by reset(). It keeps the LATER/ALWAYS/NEVER question from appearing twice
     * before a reset.
     */
    private static boolean choiceShown = false;
    /**
     * Assigned outside this class; getInstance() throws while it is still null.
     */
    protected static FlowManager instance = null;
    private static boolean legacyMode = false;

    protected FlowUi ui;
    /**
     * When non-null, this step receives every action, event and cancel. When null, the screen-id
     * switches below handle input, and setUi/getUi use this.ui instead of the step's navigator.
     */
    private FlowStep currentState;
    private WaitTimeoutThread timeoutThread;
    /**
     * Records which dialog was last opened from handleInput (8 for the TDS choice, 20 for
     * enable/disable). handleEvent reads it to interpret the next event while no step is active.
     */
    private int flowId;
    /**
     * The stored item the user works with; null means none is selected. Its state drives the TDS
     * choice and ALWAYS shortcut, and its built-in flag picks which server-time value is read or
     * written.
     */
    private Upload currentItem;

    private Hashtable entries = new Hashtable();

    /**
     * Set true by handleStart and reset. While true, NetworkManager.sendAndParse swallows errors
     * and returns null.
     */
    private boolean paused = false;
    public boolean active = false;
    private boolean running = false;
    /**
     * -1 means not yet detected. getRootStatus fills it lazily, and verifyIntegrity re-detects it
     * on every call.
     */
    private byte rootStatus = -1;

    /**
     * Package-level so FlowStartThread can install a step from its own thread. It returns the step
     * so callers can assign and chain in one expression.
     */
    static FlowStep assignState(FlowManager flow, FlowStep state) {
        flow.currentState = state;
        return state;
    }


    public static FlowManager getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException("FlowManager not initialized");
        }
        return instance;
    }

    /**
     * Volatile so the timer and start threads see the config most recently parsed. It is replaced
     * as a whole by each initFlows, for example after a language change.
     */
    private static volatile ActivationContext activeFlow = null;
    /**
     * Rows follow the sorted asset file order, so row i matches files[i] and the language action
     * 400 + i.
     */
    private static String[][] languages;

    /**
     * The config loaded by the last initFlows(); null before the first load.
     */
    public static ActivationContext getActiveFlow()
    {
        return activeFlow;
    }

    /**
     * Lists the shipped configs (one per language; the Header gives its locale and name), then
     * parses the one of the stored language.
     */
    public ActivationContext initFlows() throws FlowException
    {
        try {
            String[] files = DPMobileApplication.getAssetManager().list("conf/flows");
            // Sorting fixes the row order, so the language actions keep pointing at the same file
            // between loads.
            Arrays.sort(files);
            languages = new String[files.length][2];
            for (int i = 0; i < files.length; i++) {
                InputStream header = DPMobileApplication.getAssetManager().open("conf/flows/" + files[i]);
                XmlReader reader = new XmlReader();
                reader.setInput(header, "UTF-8");
                // the Header is the second start tag, right after the root
                for (int starts = 0; starts < 2; ) {
                    starts += reader.nextEvent() == XmlPullParser.START_TAG ? 1 : 0;
                }
                // Only the locale and name attributes are read. If either is absent, that cell of
                // the row stays null.
                for (int j = 0; j < reader.getAttributeCount(); j++) {
                    if ("locale".equals(reader.getAttributeName(j))) {
                        languages[i][0] = reader.getAttributeValue(j);
                    } else if ("name".equals(reader.getAttributeName(j))) {
                        languages[i][1] = reader.getAttributeValue(j);
                    }
                }
                header.close();
            }
            // a stored language that ships (a legacy store may hold another) or else the first
            int language = 0;
            // The last row whose locale equals the stored label wins, and no match keeps index 0.
            // For example, with rows de, en, fr and a stored label "en", index 1 is chosen and
            // files[1] is parsed.
            for (int i = 0; i < languages.length; i++) {
                if (languages[i][0].equals(StorageManager.getInstance().getDeviceStore().getLabel())) {
                    language = i;
                }
            }
            // The chosen file is opened again and parsed in full, and the stream is closed even
            // when parsing throws.
            InputStream stream = DPMobileApplication.getAssetManager().open("conf/flows/" + files[language]);
            try {
                activeFlow = ActivationConfigParser.parse(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // Any IOException from listing, header reading or parsing surfaces as one
            // FlowException with the cause attached.
            throw new FlowException("Unable to read the configuration file", e);
        }
        return activeFlow;
    }

    /**
     * The languages found by initFlows(): [i][0] the locale stored as the device store's label,
     * [i][1] the name shown.
     */
    public String[][] getLanguages()
    {
        return languages;
    }

    /**
     * Pushes back the idle deadline when a timer thread exists, and always touches the password
     * cache. Requires an initialized instance.
     */
    public static void resetTimeout()
    {
        if (FlowManager.getInstance().timeoutThread != null) {
            FlowManager.getInstance().timeoutThread.resetStartTime();
        }
        PasswordCache.touch();
    }


    /**
     * Placeholders are filled before transmit, so the subclass sends the request with its common
     * parameters already set.
     */
    public final void prepareRequest(HttpRequest request) throws FlowException {
        NetworkManager.addCommonParams(request);
        transmit(request);
    }

    public static String getVersion() {
        return "4.3.9";
    }

    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * While a step is active, the handler goes to the step's navigator and this.ui keeps its old
     * value. getUi mirrors the same choice.
     */
    public final void setUi(FlowUi handler) {
        if (this.currentState == null) {
            this.ui = handler;
        }
        else {
            this.currentState.setNavigator(handler);
        }
    }

    public final FlowUi getUi()
    {
        if (this.currentState == null) {
            return this.ui;
        }
        return this.currentState.getNavigator();
    }


    /**
     * Entry Points
     * ============
     */
    public final void handleEvent(int event)
    {
        // isActive is decided by the subclass. While it is false, events are dropped and no
        // refresh happens.
        if (isActive()) {
            try {
                if (this.currentState != null) {
                    this.currentState.onResult(event);
                }
                else if (this.flowId == 8) { // TDS_CHOICE
                    // Choice ids 5, 6 and 7 come from the group built in handleInput. Ids 7 and 6
                    // persist NEVER or ALWAYS on the selected item, while 5 or any other event
                    // keeps the stored state. In every case TransactionSigningStep is entered
                    // next.
                    if (event == 7) { // TDSNever
                        this.currentItem.setState("NEVER");
                        StorageManager.getInstance().save();
                    }
                    else if (event == 6) { // TDSAlways
                        this.currentItem.setState("ALWAYS");
                        StorageManager.getInstance().save();
                    }
                    // continue normal flow
                    this.currentState = assignState(this, new TransactionSigningStep(this.ui));
                    this.currentState.onEnter();
                }
                else if (this.flowId == 20) { // Enable/Disable App
                    // Only event 17 acts: it drops the cached password, selects the default device
                    // and starts a login. Any other event leaves the dialog's outcome unhandled.
                    if (event == 17) {
                        PasswordCache.clear();
                        this.currentItem = StorageManager.getInstance().getDefaultDevice();
                        this.currentState = assignState(this, new LoginRequest(this.ui));
                        this.currentState.onEnter();
                    }
                }
            }
            catch (FlowException failure) {
                // Failures here are wrapped directly in a Failure screen, unlike the other entry
                // points, which use ActivationHelper.createErrorResult.
                this.ui.show(new Failure(failure));
            }
            // Runs after both success and a shown failure, so the view reflects whichever screen
            // was set last.
            onRefresh();
        }
    }

    public final void resume()
    {
        if (isActive()) {
            handleStart();
            onRefresh();
        }
    }

    public final void handleStart()
    {
        try {
            // From here on, NetworkManager discards responses and errors until setPaused(false) is
            // called.
            this.paused = true;

            if (this.currentState == null) {
                // Without a step, only screens 0, 3, 6, 7, 8, 18 and 35 are acted on; any other
                // screen id is left untouched.
                switch (this.ui.getScreenId()) {
                case 0:
                    this.ui.reset();
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                case 18:
                    // These screens need an active app. Without one, the stored items are cleaned
                    // up (unless the instance is kept on failure) and registration restarts.
                    if (!ActivationHelper.hasActiveApp()) {
                        // the current instance is kept when destroyOnFailure is off
                        if (!ActivationHelper.keepsInstanceOnFailure()) {
                            boolean foundValid = false;
                            Vector devices = StorageManager.getInstance().getDeviceStore().getQueue();
                            // The scan stops at the first stored item that converts to a valid
                            // device.
                            for (int i = 0; i < devices.size() && !foundValid; i++) {
                                ActivationKey device = StorageManager.toDevice((Upload) devices.elementAt(i));
                                if (device != null && device.isValid()) {
                                    foundValid = true;
                                }
                            }
                            // If any stored device is valid, the whole queue is emptied; otherwise
                            // only the current item is finished. Both paths persist and drop the
                            // selection.
                            if (foundValid) {
                                StorageManager.getInstance().getDeviceStore().getQueue().removeAllElements();
                            } else {
                                StorageManager.getInstance().getDeviceStore().finish(this.currentItem);
                            }
                            StorageManager.getInstance().save();
                            FlowManager.getInstance().setSelectedItem(null);
                            this.currentItem = null;
                        }

                        startRegistration();
                    }
                    break;
                // Screen 35 is set by verifyIntegrity when the stored vector differs from the
                // config. Here all stored items and the current one are wiped, and continueFlow
                // then sees an empty queue.
                case 35:
                    this.ui.setScreenId(0);
                    DeviceStore deviceStore = StorageManager.getInstance().getDeviceStore();
                    deviceStore.getQueue().removeAllElements();
                    deviceStore.setCurrent(null);
                    StorageManager.getInstance().save();
                    continueFlow();
                    break;
                }
            }
            else {
                // With a step active, start cancels it through onCancel; the step itself stays
                // installed.
                this.currentState.onCancel();
            }
        }
        catch (FlowException failure) {
            this.ui.show(ActivationHelper.createErrorResult(failure, false));
        }
    }

    public final void refreshView() {
        if (this.currentState != null) {
            this.currentState.getNavigator().flush();
        }
        else {
            this.ui.flush();
        }
    }


    public final void handleInput(int action)
    {
        if (isActive()) {
            // Any input while active stops the idle timer. Nothing in this method starts it again.
            stopTimeoutThread();
            try {
                if (this.currentState == null)
                {
                    switch (this.ui.getScreenId())
                    {
                    case 0:
                        // verifyIntegrity rethrows every Throwable unchecked, so a FlowException
                        // from it still reaches the catch at the end of this method. Other
                        // throwables leave handleInput.
                        verifyIntegrity();
                        // When the config disables signing, the store's flag is forced on, so the
                        // decision screen (5) is skipped. When signing is enabled and the store is
                        // not, screen 5 asks first.
                        if (!FlowManager.getActiveFlow().getTransactions().isEnabled() && !StorageManager.getInstance().getDeviceStore().isEnabled()) {
                            StorageManager.getInstance().getDeviceStore().setEnabled(true);
                            StorageManager.getInstance().save();
                        }
                        if (FlowManager.getActiveFlow().getTransactions().isEnabled() && !StorageManager.getInstance().getDeviceStore().isEnabled()) {
                            this.ui.show(ActivationHelper.buildDecisionScreen());
                        }
                        else {
                            continueFlow();
                        }
                        break;
                    case 1:
                        if (action == 0) { // back
                            // With instance selection, back clears the selection and returns to
                            // the instance list; otherwise the ui resets.
                            if (ActivationHelper.isInstanceSelectionEnabled()) {
                                this.currentItem = null;
                                this.ui.show(ActivationHelper.buildInstanceScreen());
                            }
                            else {
                                this.ui.reset();
                            }
                        }
                        else if (action == 8) {  // transaction signing
                            // The entry at getApplicationIndex() must be a
                            // TransactionSigningScreen, or the cast throws ClassCastException.
                            TransactionSigningScreen tsl = (TransactionSigningScreen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(FlowManager.getActiveFlow().getApplications().getApplicationIndex());

                            // The choice group appears once per reset, and only for an item in
                            // state LATER with the launch check on. Setting flowId 8 routes the
                            // chosen id (5, 6 or 7) through handleEvent.
                            if (!choiceShown && this.currentItem != null && this.currentItem.getState().equals("LATER") && tsl.isLaunchCheck()) {
                                choiceShown = true;
                                this.flowId = 8;
                                ChoiceGroup group = new ChoiceGroup(tsl.getLabel("TDSChoiceMessage").getText());
                                group.addChoice(tsl.getLabel("TDSChoiceLater").getText(), 5);
                                group.addChoice(tsl.getLabel("TDSChoiceAlways").getText(), 6);
                                group.addChoice(tsl.getLabel("TDSChoiceNever").getText(), 7);
                                this.ui.show(group);
                            }
                            else {
                                this.currentState = assignState(this, new TransactionSigningStep(this.ui));
                                this.currentState.onEnter();
                            }
                        }
                        else if (action == 28) {
                            this.currentState = assignState(this, new SecureChannelStep(this.ui));
                            this.currentState.onEnter();
                        }
                        else if (action == 9) {
                            this.ui.show(ActivationHelper.buildSettingsScreen());
                        }
                        else if (action == 20) {
                            this.flowId = 20;
                            this.ui.show(ActivationHelper.buildEnableDialog());
                        }
                        else if (action >= 100 && action < 200) {
                            // Actions 100–199 open the OTP step for application index action -
                            // 100; for example, 103 opens index 3.
                            this.currentState = assignState(this, new OtpStep(this.ui, action - 100));
                            this.currentState.onEnter();
                        }
                        else if (action >= 600 && action < 700) {
                            // Actions 600–699 show the help list of application action - 600 as
                            // screen 44. That entry must be an OfflineHelpScreen.
                            this.ui.show(ActivationHelper.buildListScreen((OfflineHelpScreen) FlowManager.getActiveFlow().getApplications().getApplications().elementAt(action - 600), 44));
                        }
                        break;
                    case 2:
                        switch (action) {
                        case 0:
                            // Back from settings (screen 2) re-enters the selection logic with go
                            // = true.
                            checkAndProceed(true);
                            break;
                        case 11:
                            this.ui.show(ActivationHelper.buildPasswordScreen());
                            break;
                        case 12:
                            Vector out = new Vector();
                            // With an activated instance, the info screen gets one map per stored
                            // item; otherwise it gets only the current status.
                            if (ActivationHelper.hasActivatedInstance()) {
                                Vector applications = StorageManager.getInstance().getDeviceStore().getQueue();
                                for (int j = 0; j < applications.size(); j++) {
                                    out.addElement(ActivationHelper.buildDeviceMap((Upload) applications.elementAt(j)));
                                }
                            }
                            else {
                                out.addElement(ActivationHelper.getCurrentStatus());
                            }
                            this.ui.show(ActivationHelper.buildInstanceInfoScreen(out));
                            break;
                        case 13:
                            this.ui.show(ActivationHelper.buildProviderScreen());
                            break;
                        case 14:
                            this.currentState = assignState(this, new LoginRequest(this.ui));
                            this.currentState.onEnter();
                            break;
                        case 15:
                            this.ui.show(ActivationHelper.buildTimeScreen());
                            break;
                        case 16:
                            new ServerMessageTask(this.ui).start(FlowManager.getActiveFlow().getServer().getOnlineTimeSyncScreen().getLabel("GetServerTimeWaitMessage").getText());
                            break;
                        case 19:
                            this.currentState = assignState(this, new InstanceNameStep(this.ui));
                            this.currentState.onEnter();
                            break;
                        case 26:
                            this.currentState = assignState(this, new DeleteInstanceStep(this.ui));
                            this.currentState.onEnter();
                            break;
                        case 27:
                            this.currentState = assignState(this, new DerivationCodeStep(this.ui));
                            this.currentState.onEnter();
                            break;
                        case 400:
                            this.ui.show(ActivationHelper.buildLanguageScreen());
                            break;
                        default:
                            // Actions 700-799 index the settings list's help pages: 702 opens entry
                            // 2 as list screen 45.
                            if (action >= 700 && action < 800) {
                                this.ui.show(ActivationHelper.buildListScreen((OfflineHelpScreen) FlowManager.getActiveFlow().getServer().getScreens().elementAt(action - 700), 45));
                            }
                            break;
                        }
                        break;
                    case 3:
                        // Any action other than 0 submits the three values read from the ui. Both
                        // paths then return to settings.
                        if (action != 0) { // OK
                            ActivationHelper.changePassword(this.ui.lookupLabel(0), this.ui.lookupLabel(1), this.ui.lookupLabel(14));
                        }
                        this.ui.show(ActivationHelper.buildSettingsScreen());
                        break;
                    case 4:
                        this.ui.show(ActivationHelper.buildSettingsScreen());
                        break;
                    case 5: // TDS_DECISION
                        if (action == 0) { // cancel
                            this.ui.reset();
                        }
                        else { // process as enabled
                            StorageManager.getInstance().getDeviceStore().setEnabled(true);
                            StorageManager.getInstance().save();
                            continueFlow();
                        }
                        break;
                    case 13:
                        this.ui.show(ActivationHelper.buildSettingsScreen());
                        break;
                    case 22:
                        if (action != 0) { // save
                            // The entered value is parsed as milliseconds and cut to seconds; for
                            // example, "90500" gives 90. secondsUntil turns that into the offset
                            // stored for the selected item's kind. A non-numeric entry throws
                            // NumberFormatException, which the catch below does not handle.
                            long secNow = Long.parseLong(this.ui.lookupLabel(10));
                            long secGMT = secNow / 1000;
                            long diffTimestamp = ActivationHelper.secondsUntil(secGMT);
                            // Writing timestamp of manually entered time.
                            FlowManager.getInstance().setServerTime(diffTimestamp);
                            StorageManager.getInstance().save();
                        }
                        this.ui.show(ActivationHelper.buildSettingsScreen());
                        break;
                    case 29: // DEVICES - Device Context Menu
                        // Every action on the device menu first clears the cached password.
                        PasswordCache.clear();
                        if (action == 0) {
                            this.ui.reset();
                        }
                        else if (action == 25) {
                            this.currentItem = null;
                            if (ActivationHelper.hasMultiDeviceActivation()) {
                                this.currentState = assignState(this, new LicenseActivationStep(this.ui));
                            }
                            else {
                                this.currentState = assignState(this, new LoginRequest(this.ui));
                            }
                            this.currentState.onEnter();
                        }
                        else if (action == 20) {
                            this.flowId = 20;
                            this.ui.show(ActivationHelper.buildEnableDialog());
                        }
                        else if (action == 21) {
                            // Action 21 takes the store's current item and applies the
                            // launch-at-startup check.
                            this.currentItem = StorageManager.getInstance().getDeviceStore().getCurrent();
                            handleSelection(true);
                        }
                        else {
                            // Any other action is 300 plus a queue index; for example, 302 selects
                            // the third stored item, without the startup check. An index outside
                            // the queue makes elementAt throw.
                            this.currentItem = (Upload) StorageManager.getInstance().getDeviceStore().getQueue().elementAt(action - 300);
                            handleSelection(false);
                        }
                        break;
                    case 31: // LANGUAGE_SETTINGS
                        if (action == 0) { // back
                            this.ui.show(ActivationHelper.buildSettingsScreen());
                        }
                        else {
                            // Action 400 + i picks languages row i. The label is saved before
                            // initFlows because initFlows reads it back to choose the file, so
                            // later screens use the new language.
                            String language = FlowManager.getInstance().getLanguages()[action - 400][0];
                            StorageManager.getInstance().getDeviceStore().setLabel(language);
                            StorageManager.getInstance().save();
                            FlowManager.getInstance().initFlows();
                            this.ui.show(ActivationHelper.buildSettingsScreen());
                        }
                        break;
                    case 44:
                        checkAndProceed(true);
                        break;
                    case 45:
                        this.ui.show(ActivationHelper.buildSettingsScreen());
                        break;
                    }
                }
                else {
                    this.currentState.onAction(action);
                }
            }
            catch (FlowException failure) {
                this.ui.show(ActivationHelper.createErrorResult(failure, false));
            }
            onRefresh();
        }
    }


    /**
     * System Checks
     * =============
     */
    /**
     * Loads the stored state and checks root status, camera, crypto application index and stored data.
     */
    final void verifyIntegrity()
    {
        try {
            // Storage is loaded first because initFlows reads the stored language label.
            StorageManager.instance.load();
            FlowManager.getInstance().initFlows();

            this.rootStatus = detectRootStatus();
            // 2 means the device is rooted
            if (this.rootStatus == 2 && "block".equals(FlowManager.getActiveFlow().getGeneral().getPolicy())) {
                throw new FlowException("RootDetection", FlowManager.getActiveFlow().getGeneral().getError("RootDetection").getText());
            }

            if (ActivationHelper.hasMultiDeviceActivation()) {
                if (!hasCamera()) {
                    throw new FlowException("CameraMandatory", FlowManager.getActiveFlow().getActivation().getMultiDevice().getError("CameraMandatory").getText());
                }
                // For multi-device activation, the configured static vector is decoded from hex
                // and must yield a post-activation app.
                byte[] bytes = ActivationHelper.hexToBytes(FlowManager.getActiveFlow().getActivation().getStaticVector());
                if (!ActivationHelper.hasPostActivationApp(new ActivationKey(bytes))) {
                    throw new FlowException("MultiDeviceActivationCryptoApplicationIndexIncorrect", FlowManager.getActiveFlow().getActivation().getMultiDevice().getError("MultiDeviceActivationCryptoApplicationIndexIncorrect").getText());
                }
            }

            AbstractDeviceIdentifierManager.getInstance().computeIdentifier();
            StorageManager.getInstance().removeAllDevices();
            // On a locked device, the first stored item's data as hex must equal the configured
            // static vector. On a mismatch, screen 35 is set before the throw so the next
            // handleStart wipes the stored items.
            if (FlowManager.getActiveFlow().getDevice().isLocked()) {
                Vector vec = StorageManager.getInstance().getDeviceStore().getQueue();
                if (vec.size() > 0) {
                    byte[] bytes = ((Upload) vec.firstElement()).getData();
                    if (!ActivationHelper.toHexString(bytes).equals(FlowManager.getActiveFlow().getActivation().getStaticVector())) {
                        this.ui.setScreenId(35);
                        throw new FlowException("SVModified", FlowManager.getActiveFlow().getDevice().getError("SVModified").getText());
                    }
                }
            }

        } catch (Throwable thrown) {
            // The throwable leaves with its own type and without a throws clause.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * With instance selection, a non-empty queue shows the list and an empty one starts
     * registration. Without it, exactly one stored item is auto-selected (with two or more,
     * currentItem is left as it was) before handleSelection(true).
     */
    private void continueFlow() {
        Vector queue = StorageManager.getInstance().getDeviceStore().getQueue();
        if (ActivationHelper.isInstanceSelectionEnabled()) {
            if (queue.size() > 0) {
                this.ui.show(ActivationHelper.buildInstanceScreen());
            }
            else {
                startRegistration();
            }
        }
        else {
            if (queue.size() == 1) {
                this.currentItem = (Upload) queue.elementAt(0);
            }
            handleSelection(true);
        }
    }


    /**
     * Without a usable device in mode one or three, registration starts. An "ALWAYS" item with no
     * multi-device activation and no multi-app selection goes straight to TransactionSigningStep
     * and skips confirmation.
     */
    private void handleSelection(boolean checkState) {
        // Usability is judged on storage's current device, while the ALWAYS check reads
        // currentItem. currentItem must therefore be set whenever that device is usable.
        ActivationKey device = StorageManager.getCurrentDevice();
        if (device == null || !device.isModeOneOrThree()) {
            startRegistration();
        }
        else if (!ActivationHelper.hasMultiDeviceActivation() && !ActivationHelper.hasMultiAppSelection() && "ALWAYS".equals(this.currentItem.getState())) {
            this.currentState = assignState(this, new TransactionSigningStep(this.ui));
            this.currentState.onEnter();
        }
        else selectCurrentItem(checkState);
    }


    public final void showIntro()
    {
        this.ui.show(ActivationHelper.buildInstanceScreen());
    }


    public final void proceedWithoutChoice()
    {
        selectCurrentItem(false);
    }


    /**
     * The launch-at-startup value is matched against each ActionMode's text,
     * TransactionSigningScreen's message or SecureChannelScreen's id. The first match that is also
     * enabled, ready or multi-app-selectable wins.
     */
    private void selectCurrentItem(boolean checkState)
    {
        Vector applications = FlowManager.getActiveFlow().getApplications().getApplications();
        String selectedItem = FlowManager.getActiveFlow().getApplications().getLaunchAtStartup();
        int index = -1;
        if (!ActivationHelper.isNullOrEmpty(selectedItem)) {
            for (int i = 0; i < applications.size(); i++) {
                Object x1 = applications.elementAt(i);
                if (x1 instanceof ActionMode) {
                    ActionMode app = (ActionMode) x1;
                    if (selectedItem.equals(app.getActionText()) && ActivationHelper.isFieldEnabled(app)) {
                        index = i;
                        break;
                    }
                }
                else if (x1 instanceof TransactionSigningScreen) {
                    TransactionSigningScreen tsl = (TransactionSigningScreen) x1;
                    if (selectedItem.equals(tsl.getMessage()) && ActivationHelper.isApplicationReady(tsl)) {
                        index = i;
                        break;
                    }
                }
                else if (x1 instanceof SecureChannelScreen) {
                    if (selectedItem.equals(((SecureChannelScreen) x1).getId()) && ActivationHelper.hasMultiAppSelection()) {
                        index = i;
                        break;
                    }
                }
            }
        }
        // Only a match with checkState true skips the plain path. An ActionMode opens its OTP
        // step, a secure channel opens SecureChannelStep, and anything else is treated as signing.
        // A miss, or checkState false, shows the confirm screen.
        if (checkState && index != -1) {
            Object o1 = FlowManager.getActiveFlow().getApplications().getApplications().elementAt(index);
            if (o1 instanceof ActionMode) {
                this.currentState = assignState(this, new OtpStep(this.ui, index));
                this.currentState.onEnter();
            }
            else if (o1 instanceof SecureChannelScreen) {
                this.currentState = assignState(this, new SecureChannelStep(this.ui));
                this.currentState.onEnter();
            }
            else {
                // Signing apps mark the choice as shown, then start TransactionSigningStep
                // on a separate thread right after the confirmation screen is queued.
                choiceShown = true;
                this.checkAndProceed(false);
                new FlowStartThread(this).start();
            }
        }
        else {
            this.checkAndProceed(false);
        }
    }

    public final void retry()
    {
        this.checkAndProceed(true);
    }


    /**
     * With go false, the confirm screen is always shown, as on the paths from selectCurrentItem.
     * retry and settings-back pass true and skip the screen only when every listed condition
     * allows it.
     */
    public final void checkAndProceed(boolean go)
    {
        // the confirmation screen is shown unless the current field can be used directly
        if (!go || !ActivationHelper.isCurrentFieldEnabled() || ActivationHelper.hasMultipleItems() || ActivationHelper.isCurrentField() || ActivationHelper.isInstanceSelectionEnabled() || ActivationHelper.hasHelpPage()) {
            this.ui.show(ActivationHelper.buildConfirmScreen());
        }
        else {
            handleSelection(true);
        }
    }


    /**
     * Multi-device activation selects LicenseActivationStep, otherwise LoginRequest. The step is
     * entered immediately, and any step that was active before is replaced.
     */
    public final void startRegistration()
    {
        if (ActivationHelper.hasMultiDeviceActivation()) {
            this.currentState = assignState(this, new LicenseActivationStep(this.ui));
        }
        else {
            this.currentState = assignState(this, new LoginRequest(this.ui));
        }

        this.currentState.onEnter();
    }

    public final void showSettings()
    {
        this.ui.show(ActivationHelper.buildSettingsScreen());
    }

    public final void beginWithView(ActivationMessage activationMessage, FlowUi ui) throws FlowException {
        entries.clear();
        // Clears any active step, so the license step below becomes the only one.
        setUiAndReset(ui);

        currentState = assignState(this, new LicenseActivationStep(this.ui));
        ((LicenseActivationStep) getInstance().currentState).activateLicense(activationMessage);
    }

    public final void startTimeoutThread()
    {
        try {
            // The timer runs only with a cached password, the timeout enabled in the config and a
            // permanent current device. An existing thread is kept rather than restarted.
            if (PasswordCache.isPasswordSet() && FlowManager.getActiveFlow().getDevice().getTimeoutConfig().isEnabled() && StorageManager.getCurrentDevice().isPermanent()) {
                if (this.timeoutThread == null) {
                    this.timeoutThread = new WaitTimeoutThread(this);
                    this.timeoutThread.start();
                }
            }
        }
        catch (FlowException failure) {
            this.ui.show(ActivationHelper.createErrorResult(failure, false));
        }
    }


    private void stopTimeoutThread()
    {
        if (this.timeoutThread != null) {
            // WaitTimeoutThread.interrupt only sets its cancel flag, so that thread ends at its
            // next one-second check without calling handleInput. Clearing the field lets
            // startTimeoutThread create a fresh one.
            this.timeoutThread.interrupt();
            this.timeoutThread = null;
        }
    }

    public abstract void onRefresh();

    public abstract void updateView();

    public abstract void saveState();

    public final void setUiAndReset(FlowUi ui) {
        // With the step cleared, the next input goes to the screen-id switch on this ui.
        this.ui = ui;
        this.currentState = null;
    }

    /**
     * Getters and Setters
     * ===================
     */
    public final FlowStep getCurrentState() {
        return this.currentState;
    }

    public final void setCurrentState(FlowStep currentState) {
        this.currentState = currentState;
    }

    public final void setVerbose(boolean verbose) {
        // does nothing
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean state) {
        this.paused = state;
    }

    public final void ignoreFlag(boolean state) {
        this.running = state;
    }

    public final Upload getSelectedItem() {
        return this.currentItem;
    }

    /**
     * The stored time depends on whether the selected item is built in; with no selection the ordinary
     * value is used.
     */
    public final long getServerTimeOffset() {
        boolean conditional = this.currentItem != null ? this.currentItem.isBuiltIn() : false;
        DeviceStore deviceStore = StorageManager.getInstance().getDeviceStore();
        // The store keeps the value under a flag that is true only when a built-in item is
        // selected.
        return deviceStore.getTime(conditional);
    }

    public final void setServerTime(long timestamp) {
        DeviceStore d = StorageManager.getInstance().getDeviceStore();
        // The slot is chosen by the same built-in rule as getServerTimeOffset.
        boolean conditional = this.currentItem != null ? this.currentItem.isBuiltIn() : false;
        d.setTime(timestamp, conditional);
    }

    public final void setSelectedItem(Upload currentItem) {
        this.currentItem = currentItem;
    }

    public final byte getRootStatus() throws FlowException
    {
        // The first call runs detection; later calls reuse the cached byte until verifyIntegrity
        // refreshes it.
        if (this.rootStatus == -1) {
            this.rootStatus = detectRootStatus();
        }
        return this.rootStatus;
    }


    public final void reset()
    {
        // Running tasks are cancelled, and state is saved while the selection and step still
        // exist. Timers and the cached password are then cleared, and choiceShown is reset so the
        // TDS question can appear again. this.ui ends null, so setUi or setUiAndReset must run
        // before the next entry point.
        AsyncTask.cancelAll();
        saveState();
        PasswordCache.clear();
        PasswordCache.stopTimer();
        stopTimeoutThread();
        this.paused = true;
        choiceShown = false;
        this.currentItem = null;
        this.currentState = null;
        this.ui = null;
    }

    public abstract String getDefaultPostd();

    public abstract String getPlatformName();

    public abstract String getDefaultPause();

    public abstract byte detectRootStatus() throws FlowException;

    public abstract boolean hasCamera();

    /**
     * Gates handleEvent, resume and handleInput.
     */
    public abstract boolean isActive();

    public abstract void transmit(HttpRequest request) throws FlowException;

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
