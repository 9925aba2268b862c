/*
 * Holds the local password entry screen's texts and settings. The constructor registers one
 * password field, four buttons and sixteen keyed error messages. Alongside them the class keeps
 * option flags, a timeout setting, a list of attempts, theme colors and a nested enable prompt.
 * The flags are plain getters and setters, with no checks or links between them.
 */
package unnamed;

import java.util.Vector;

/**
 * Local password entry screen.
 */
public final class PasswordScreen extends Screen {

    /**
     * Only copyPasteAuthorized starts true; the other flags start false.
     */
    private boolean copyPasteAuthorized    = true;
    private boolean passwordConfirmation   = false;
    private boolean passwordAlphanumerical = false;
    private boolean exitEnabled            = false;
    private boolean locked                 = false;

    /**
     * TimeoutConfig starts disabled, with a timeout value of 60.
     */
    private TimeoutConfig timeoutConfig = new TimeoutConfig();

    /**
     * Raw Vector with no element type, and nothing in this class adds to it; getAttempts returns
     * this same list, so callers change it in place.
     */
    private Vector attempts = new Vector();

    /**
     * ThemeColors holds the defaults: white background and foreground, AccentColor header and
     * accent colors, a grey item border and a (0, 85, 150) progress bar.
     */
    private ThemeColors style = new ThemeColors();

    /**
     * A separate EnableScreen is built with every PasswordScreen; its name and title are null.
     */
    private EnableScreen enableScreen = new EnableScreen();

    /**
     * Creates a new local password entry screen.
     */
    public PasswordScreen() {
        // No explicit super call is made, so Screen's no-argument constructor runs before these
        // fields are registered.
        this.addField("Password", "Local password", "Please enter your DIGIPASS\u00ae local password.");

        // The Exit button is always registered; the exitEnabled flag is kept separately and starts
        // false.
        this.addButton("OK", "OK");
        this.addButton("Back", "Back");
        this.addButton("Cancel", "Cancel");
        this.addButton("Exit", "Exit");

        this.addError("PasswordEmpty", "You must enter a local password.");
        // %_MinLength_% is left in the message as a token.
        this.addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
        // %_RemainingTries_% is a token; no count of remaining tries is held in this class.
        this.addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
        this.addError("PasswordCharactersInvalid", "The password must be alphanumerical.");
        // This message exists apart from the locked flag, which changes only through setLocked.
        this.addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
        this.addError("NetworkNotReachable",
                "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
        this.addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
        this.addError("CouldNotInitializeServerTime", "Invalid server time format");
        this.addError("AutoLaunchError", "An error occurred during the auto-launch process.");
        this.addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
        // %_ErrorCode_% is a token; it also appears in InternalValidationError below.
        this.addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
        this.addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
        this.addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        this.addError("SVModified", "The settings of your application have been modified. You must re-activate your DIGIPASS.");
        this.addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
        this.addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
    }

    /**
     * The accessors below store and return values as given, with no validation and no coupling
     * between flags.
     */
    public boolean isCopyPasteAuthorized() {
        return this.copyPasteAuthorized;
    }

    public void setCopyPasteAuthorized(boolean copyPasteAuthorized) {
        this.copyPasteAuthorized = copyPasteAuthorized;
    }

    public TimeoutConfig getTimeoutConfig() {
        return this.timeoutConfig;
    }

    public Vector getAttempts() {
        return this.attempts;
    }

    /**
     * Returns the held ThemeColors object itself, so changes made through it affect this screen.
     */
    public ThemeColors getStyle() {
        return this.style;
    }

    public EnableScreen getEnableScreen() {
        return this.enableScreen;
    }

    public boolean isPasswordConfirmation() {
        return this.passwordConfirmation;
    }

    public void setPasswordConfirmation(boolean passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public boolean isPasswordAlphanumerical() {
        return this.passwordAlphanumerical;
    }

    public void setPasswordAlphanumerical(boolean passwordAlphanumerical) {
        this.passwordAlphanumerical = passwordAlphanumerical;
    }

    public boolean isExitEnabled() {
        return this.exitEnabled;
    }

    public void setExitEnabled(boolean exitEnabled) {
        this.exitEnabled = exitEnabled;
    }

    /**
     * locked starts false and changes only through setLocked.
     */
    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
