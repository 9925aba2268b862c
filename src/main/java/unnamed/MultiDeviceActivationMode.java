package unnamed;

/**
 * Models the multi-device activation screens.
 *
 */
public final class MultiDeviceActivationMode extends Screen
{
   /**
    * Local password hint.
    */
   private String hint;

   /**
    * Password confirmation flag.
    */
   private boolean confirmed;

   /**
    * Image format: 0 QR code, 1 Cronto, 2 other.
    */
   private int imageFormat;

   /**
    * Sent flag.
    */
   private boolean sent;

   /**
    * Mode flag.
    */
   private boolean enabled;

   /**
    * Default constructor.
    */
   public MultiDeviceActivationMode()
   {
      // Both the title and the second constructor string are "Activation".
      super("Activation", "Activation");
      this.confirmed = false;
      // The image format starts at 2 (neither QR code nor Cronto).
      this.imageFormat = 2;
      this.sent = false;
      // The multi-device mode starts enabled, unlike ActionMode, which starts disabled.
      this.enabled = true;

      // For each addField, addLabel, addButton and addError call, the first string is the lookup
      // key and the following strings are its default texts.
      this.addField("CreatePassword",
            "Create local password",
            "Create your DIGIPASS\u00AE local password.");

      this.addField("CreatePasswordConfirmation",
            "Confirmation password",
            "Enter your confirmation password.");

      this.addField("VerifyPassword",
            "Local password",
            "Enter your DIGIPASS\u00AE local password.");

      // This label tells the user to press Scan, which matches the text of the Next button
      // registered below.
      this.addLabel("MultiDeviceLicenseActivationSuccess",
            "You have preactivated your license. Please find below your device code. "
                  + "Once entered on server side, please press Scan to continue.");

      this.addLabel("MultiDeviceLicenseActivationScanImageMessage",
            "Press the button below to scan your online image.");

      // This confirmation and the Yes and No buttons serve the overwrite question.
      // ReplaceInstanceNotPermitted and MultiInstanceNotPermitted are the errors for the refused
      // cases.
      this.addLabel("ReplaceInstanceConfirmationMessage",
            "Do you want to overwrite your DIGIPASS instance?");

      // SecureChannelScreen registers the same key with the same text.
      this.addLabel("ClipboardCopyResponse",
            "Response copied to clipboard");

      // The device code has no fixed text; it is filled at run time under the key DeviceCode.
      this.addEmptyDynamic("DeviceCode");
      // The Next key is labelled as a scan, not as a generic next step.
      this.addButton("Next", "Scan online image");
      this.addButton("Yes", "Yes");
      this.addButton("No", "No");

      // Password errors come before image errors. Order matters only if the base class keeps
      // insertion order.
      this.addError("PasswordWeak",
            "The local password is weak.");

      this.addError("ConfirmationPasswordIncorrect",
            "The confirmation password does not match to the password.");

      this.addError("MultiDeviceActivationCryptoApplicationIndexIncorrect",
            "The crypto application used for the multi-device activation is not valid.");

      this.addError("MultiDeviceLicenseActivationMessageImageNotValid",
            "Image is not a correct activation image.");

      this.addError("MultiDeviceLicenseActivationMessageSignatureNotValid",
            "This image is not a relevant image to start your DIGIPASS activation.");

      this.addError("MultiDeviceLicenseActivationMessageGroupIncorrect",
            "This activation image cannot be used with this device.");

      this.addError("MultiDeviceInstanceActivationMessageImageNotValid",
            "This image is not a relevant image to finalize your DIGIPASS activation.");

      this.addError("MultiDeviceInstanceActivationMessageLicenseIncorrect",
            "This activation image cannot be used to activate this DIGIPASS.");

      this.addError("MultiDeviceInstanceActivationMessageSignatureNotValid",
            "The message signature has been altered.");

      this.addError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect",
            "This message is not dedicated to this device.");

      this.addError("ReplaceInstanceNotPermitted",
            "You cannot replace the DIGIPASS instance");

      this.addError("MultiInstanceNotPermitted",
            "You cannot load another DIGIPASS instance.");

      this.addError("CameraMandatory",
            "A camera is mandatory to run this application.");
   }

   /**
    * Confirmation status.
    *
    * @return confirmation status
    */
   public final boolean isConfirmed()
   {
      // False until setConfirmed(true) is called, because the constructor clears it.
      return this.confirmed;
   }

   /**
    * Sets the confirmation status.
    *
    * @param b confirmation status
    */
   public final void setConfirmed(final boolean b)
   {
      this.confirmed = b;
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
      // The value is not range-checked, so anything other than 0, 1 or 2 is stored as given.
      this.imageFormat = n;
   }

   /**
    * Sent status.
    *
    * @return sent status
    */
   public final boolean isSent()
   {
      return this.sent;
   }

   /**
    * Marks as sent; the argument is not used.
    *
    * @param b ignored
    */
   public final void markSent(final boolean b)
   {
      // The argument is ignored, so this can only set the flag; a new instance is the only way
      // back to unsent.
      this.sent = true;
   }

   /**
    * Password hint.
    *
    * @return password hint
    */
   public final String getHint()
   {
      // Null until setHint is called, because the constructor sets no hint.
      return this.hint;
   }

   /**
    * Sets the password hint.
    *
    * @param s password hint
    */
   public final void setHint(final String s)
   {
      // Null is accepted and stored as given.
      this.hint = s;
   }

   /**
    * Activation mode status.
    *
    * @return activation mode status
    */
   public final boolean isEnabled()
   {
      return this.enabled;
   }

   /**
    * Sets the activation mode status.
    *
    * @param b activation mode status
    */
   public final void setEnabled(final boolean b)
   {
      // Unlike markSent, this setter can clear its flag.
      this.enabled = b;
   }
}
