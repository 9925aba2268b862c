package unnamed;

/**
 * Action screen.
 *
 */
public final class ActionMode extends Screen
{
   /**
    * Action label.
    */
   private String actionText;

   /**
    * Whether a crypto application index is set.
    */
   private boolean cryptoAppIndexSet;

   /**
    * Crypto application index.
    */
   private int cryptoAppIndex;

   /**
    * Action index.
    */
   private int index;

   /**
    * Image format: 0 QR code, 1 Cronto, 2 other.
    */
   private int imageFormat;

   /**
    * Action mode flag.
    */
   private boolean enabled;

   /**
    * Labels and data.
    */
   private ServerSettings dataModel;

   /**
    * Creates a new instance.
    */
   public ActionMode()
   {
      super("Action", "Action");
      this.cryptoAppIndexSet = false;
      // The crypto application index is never initialised, so it stays 0; the image format starts
      // at 2 (neither QR code nor Cronto).
      this.index = 0;
      this.imageFormat = 2;
      // Action mode starts disabled until setEnabled(true).
      this.enabled = false;
      this.dataModel = new ServerSettings();

      this.addField("DataField1",
            "Data Field 1",
            "Enter the first data field value.");

      this.addField("DataField2",
            "Data Field 2",
            "Enter the second data field value.");

      this.addField("DataField3",
            "Data Field 3",
            "Enter the third data field value.");

      this.addField("DataField4",
            "Data Field 4",
            "Enter the fourth data field value.");

      this.addField("DataField5",
            "Data Field 5",
            "Enter the fifth data field value.");

      this.addField("DataField6",
            "Data Field 6",
            "Enter the sixth data field value.");

      this.addField("DataField7",
            "Data Field 7",
            "Enter the seventh data field value.");

      this.addField("DataField8",
            "Data Field 8",
            "Enter the eighth data field value.");

      this.addLabel("ResultResponse",
            "Generated response:");

      this.addLabel("ResultHostCode",
            "Server response: ");

      this.addLabel("SerialNumber",
            "Serial number: ");

      this.addLabel("ResultRemainingTime",
            "Remaining time");

      this.addLabel("ClipboardCopyResponse",
            "Response copied to clipboard");

      this.addLabel("ClipboardCopyHostCode",
            "Server response copied to clipboard");

      this.addLabel("ClipboardCopySerial",
            "Serial copied to clipboard");

      this.addLabel("InternalValidationWaitMessage",
            "Validating the OTP, please wait...");

      this.addButton("Action",
            "Go Online!");

      // Each field has its own too-short error with the %_MinLength_% placeholder, to be replaced
      // before display.
      this.addError("DataField1TooShort",
            "The minimal length for first data field is %_MinLength_%.");

      this.addError("DataField2TooShort",
            "The minimal length for second data field is %_MinLength_%.");

      this.addError("DataField3TooShort",
            "The minimal length for third data field is %_MinLength_%.");

      this.addError("DataField4TooShort",
            "The minimal length for fourth data field is %_MinLength_%.");

      this.addError("DataField5TooShort",
            "The minimal length for fifth data field is %_MinLength_%.");

      this.addError("DataField6TooShort",
            "The minimal length for sixth data field is %_MinLength_%.");

      this.addError("DataField7TooShort",
            "The minimal length for seventh data field is %_MinLength_%.");

      this.addError("DataField8TooShort",
            "The minimal length for eighth data field is %_MinLength_%.");

      // Filled data fields must be contiguous; a blank field between two filled ones is rejected.
      this.addError("DataFieldsNotContiguous",
            "One of the data fields is empty between two non empty data fields.");

      this.addError("DataFieldsCharactersInvalid",
            "One of the data fields contains invalid characters.");

      this.addError("ImageInvalid",
            "The flashed image is invalid.");

      this.addEmptyDynamic("ResultResponse");
      this.addEmptyDynamic("ResultHostCode");
      this.addEmptyDynamic("SerialNumber");
   }

   /**
    * Execution text.
    *
    * @return action label
    */
   public final String getActionText()
   {
      return this.actionText;
   }

   /**
    * Sets the execution text.
    *
    * @param s execution text
    */
   public final void setActionText(final String s)
   {
      this.actionText = s;
   }

   /**
    * Whether a crypto application index is set.
    *
    * @return true once set
    */
   public final boolean isCryptoAppIndexSet()
   {
      return this.cryptoAppIndexSet;
   }

   /**
    * Marks the crypto application index as set; the argument is not used.
    *
    * @param b ignored
    */
   public final void markCryptoAppIndexSet(final boolean b)
   {
      // The argument is ignored; the flag can only be set, never cleared.
      this.cryptoAppIndexSet = true;
   }

   /**
    * Crypto application index.
    *
    * @return crypto application index
    */
   public final int getCryptoAppIndex()
   {
      return this.cryptoAppIndex;
   }

   /**
    * Sets the crypto application index.
    *
    * @param n crypto application index
    */
   public final void setCryptoAppIndex(final int n)
   {
      this.cryptoAppIndex = n;
   }

   /**
    * Action index.
    *
    * @return action index
    */
   public final int getIndex()
   {
      return this.index;
   }

   /**
    * Sets the action index.
    *
    * @param n action index
    */
   public final void setIndex(final int n)
   {
      this.index = n;
   }

   /**
    * Action mode status.
    *
    * @return action mode status
    */
   public final boolean isEnabled()
   {
      return this.enabled;
   }

   /**
    * Sets the action mode status.
    *
    * @param b action mode status
    */
   public final void setEnabled(final boolean b)
   {
      this.enabled = b;
   }

   /**
    * Labels and data fields.
    *
    * @return data model
    */
   public final ServerSettings getDataModel()
   {
      return this.dataModel;
   }

   /**
    * Image format: 0 QR code, 1 Cronto, 2 other.
    *
    * @return image format
    */
   public final int getImageFormat()
   {
      return this.imageFormat;
   }

   /**
    * Sets the image format.
    *
    * @param n image format
    */
   public final void setImageFormat(final int n)
   {
      this.imageFormat = n;
   }
}
