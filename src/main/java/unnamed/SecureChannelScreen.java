/*
 * Builds the secure-channel screen: five message labels, Yes and No buttons, four colored dynamic
 * slots, one empty slot, and nine keyed errors for transaction and deactivation messages. It also
 * stores per-screen settings: an identifier, a response pattern, an image format, a started flag
 * and a timeout. The setters store values unchecked, and started can only move from false to true.
 */
package unnamed;

/**
 * Secure channel (SecureChannelAction) settings.
 */
public final class SecureChannelScreen extends Screen {

    /**
     * null until setId is called; there is no default identifier.
     */
    private String  id              = null;
    /**
     * null until setResponsePattern is called; nothing here checks its format.
     */
    private String  responsePattern = null;
    /**
     * Starts at 2 (neither QR code nor Cronto); the setter accepts any int without a range check.
     */
    private int     imageFormat     = 2;
    private boolean started         = false;
    /**
     * Starts at 60; setTimeout stores any int, including zero or negative values.
     */
    private int     timeout         = 60;

    public SecureChannelScreen() {
        super("Secure Transaction", "Secure Transaction");

        this.addLabel("WarningMessage", "Please read carefully the transaction before validating");
        this.addLabel("DeleteInstanceConfirmationMessage",
                "You are about to definitely destroy your DIGIPASS \u2018%_InstanceName_%\u2019. Do you confirm?");

        this.addLabel("PressOkMessage", "Press Ok to confirm");
        this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        this.addLabel("ResultRemainingTime", "Remaining time");

        this.addButton("Yes", "Yes");
        this.addButton("No", "No");

        // Each colored slot gets a key plus a color read from a static ColorPalette field when
        // this constructor runs; for example, FreeText takes highlightColor.
        this.addDynamic("Title", ColorPalette.infoColor);
        this.addDynamic("Keys", ColorPalette.linkColor);
        this.addDynamic("Values", ColorPalette.textColor);
        this.addDynamic("FreeText", ColorPalette.highlightColor);
        // ResultResponse is registered with no color, unlike the four slots above.
        this.addEmptyDynamic("ResultResponse");

        this.addError("TransactionMessageImageNotValid", "This image is not a relevant transaction message image.");
        this.addError("TransactionMessageLicenseIncorrect", "This transaction is not dedicated to your DIGIPASS.");
        this.addError("TransactionMessageSignatureNotValid", "The message you are scanning has been altered.");
        this.addError("TransactionMessageNotValid", "The message you are scanning is not valid.");
        this.addError("TransactionMessageCryptoApplicationIndexIncorrect",
                "The message you are scanning uses an incorrect crypto application.");
        this.addError("DeactivateMessageLicenseIncorrect", "The DIGIPASS instance to deactivate is not in this DIGIPASS.");
        this.addError("DeactivateMessageSignatureNotValid", "The deactivation message signature has been altered.");
        this.addError("DeactivateMessageInstanceIncorrect", "The DIGIPASS instance you want to delete is not on this device.");
        // This text is the same as TransactionMessageSignatureNotValid's, so only the key tells
        // the two apart.
        this.addError("DeactivateMessageNotValid", "The message you are scanning has been altered.");
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getImageFormat() {
        return this.imageFormat;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public boolean isStarted() {
        return this.started;
    }

    // The argument is ignored: calling this always sets the flag.
    public void start(boolean started) {
        // Nothing resets started to false, so once start is called the flag stays set for this
        // object's life.
        this.started = true;
    }

    public String getResponsePattern() {
        return this.responsePattern;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }
}
