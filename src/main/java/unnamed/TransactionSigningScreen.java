/*
 * Builds the transaction data signing screen. It registers fourteen labels for the launch choice,
 * waiting, results and clipboard notices, five empty dynamic slots, one Action button and fourteen
 * keyed errors for the pending list and its data fields. It also stores a message, a pending
 * count, a selected index, a launch-check flag and two separate ServerSettings objects, request
 * and settings. Of these two, the constructor changes only settings.
 */
package unnamed;

/**
 * Transaction data signing settings.
 */
public final class TransactionSigningScreen extends Screen {

    /**
     * null until setMessage is called; there is no default text.
     */
    private String message;

    /**
     * pendingCount and selectedIndex start at Java's default 0, and their setters take any int
     * with no link between them. For example, pendingCount 3 with selectedIndex 5 is stored as is.
     */
    private int  pendingCount;
    private int  selectedIndex;

    /**
     * Starts false and changes only through setLaunchCheck.
     */
    private boolean launchCheck = false;

    /**
     * A ServerSettings object of its own, separate from settings. It keeps the ServerSettings
     * defaults: displayed true, timeout 60 and internal validation false.
     */
    private ServerSettings request = new ServerSettings();

    private ServerSettings settings = new ServerSettings();


    /**
     * Marks the embedded settings as internally validated before any label is added, so callers
     * always see internal validation on here.
     */
    public TransactionSigningScreen() {
        super("Transaction Data Signing", "Transaction Data Signing");

        // Only settings is switched on; request keeps the false default. getSettings returns this
        // same object, so a later setInternalValidation call on it changes the value.
        this.settings.setInternalValidation(true);

        this.addLabel("TDSChoiceMessage", "Do you want to check your pending transactions at launch?");
        this.addLabel("TDSChoiceAlways", "Always");
        this.addLabel("TDSChoiceNever", "Never");
        this.addLabel("TDSChoiceLater", "Choose later");

        this.addLabel("GetTDSListWaitMessage", "Retrieving pending transactions, please wait...");

        // ResultResponse, ResultHostCode and SerialNumber are registered both as labels here and,
        // below, as empty dynamic slots under the same keys.
        this.addLabel("ResultResponse", "Generated response:");
        this.addLabel("ResultHostCode", "Server response:");
        this.addLabel("SerialNumber", "Serial number: ");
        this.addLabel("ResultRemainingTime", "Remaining time");

        this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        this.addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        this.addLabel("ClipboardCopySerial", "Serial copied to clipboard");

        this.addLabel("TransactionValidationtWaitMessage", "Validating the transaction, please wait...");

        this.addLabel("ReceivedHostCode", "Server response: ");

        // Five empty dynamic slots; the last three reuse label keys from above.
        this.addEmptyDynamic("TDSList");
        this.addEmptyDynamic("TDSDetails");
        this.addEmptyDynamic("ResultResponse");
        this.addEmptyDynamic("ResultHostCode");
        this.addEmptyDynamic("SerialNumber");

        this.addButton("Action", "Go Online!");

        this.addError("TDSListEmpty", "No transaction pending.");

        this.addError("TDSInvalidDataFields", "The data fields contained in the transaction are invalid.");
        this.addError("TDSInvalidDataFieldsNumber", "The number of data fields in the transaction is invalid.");
        // There are eight per-field length errors, one for each of data fields 1 to 8, each with a
        // %_MinLength_% token; ResponseContext builds the same number of LengthRange entries.
        this.addError("DataField1TooShort", "The minimal length for first data field is %_MinLength_%.");
        this.addError("DataField2TooShort", "The minimal length for second data field is %_MinLength_%.");
        this.addError("DataField3TooShort", "The minimal length for third data field is %_MinLength_%.");
        this.addError("DataField4TooShort", "The minimal length for fourth data field is %_MinLength_%.");
        this.addError("DataField5TooShort", "The minimal length for fifth data field is %_MinLength_%.");
        this.addError("DataField6TooShort", "The minimal length for sixth data field is %_MinLength_%.");
        this.addError("DataField7TooShort", "The minimal length for seventh data field is %_MinLength_%.");
        this.addError("DataField8TooShort", "The minimal length for eighth data field is %_MinLength_%.");
        // Covers a gap in the fields, for example fields 1 and 3 filled with field 2 empty.
        this.addError("DataFieldsNotContiguous", "One of the data fields is empty between two non empty data fields.");
        this.addError("DataFieldsCharactersInvalid", "One of the data fields contains invalid characters.");
        // Same key and text as PasswordScreen's InternalValidationError.
        this.addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isLaunchCheck() {
        return this.launchCheck;
    }

    public void setLaunchCheck(boolean launchCheck) {
        this.launchCheck = launchCheck;
    }

    /**
     * Returns the held object itself, not a copy, so callers configure it in place.
     */
    public ServerSettings getRequest() {
        return this.request;
    }

    public ServerSettings getSettings() {
        return this.settings;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
