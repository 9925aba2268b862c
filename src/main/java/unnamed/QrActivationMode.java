package unnamed;

/**
 * QR code activation screen.
 *
 */
public final class QrActivationMode extends Screen
{
   /**
    * Activation password status.
    */
   private boolean activationPasswordSet;

   /**
    * Activation password checksum status (checksumOnActivationPassword).
    */
   private boolean activationPasswordValidated;

   /**
    * Event reactivation counter status.
    */
   private boolean ercSet;

   /**
    * User identifier status.
    */
   private boolean userIdentifierSet;

   /**
    * Serial number status.
    */
   private boolean serialNumberSet;

   /**
    * The password is asked on a screen of its own.
    */
   private boolean splitPasswordInput;

   /**
    * Image format: 0 QR code, 1 Cronto, 2 other.
    */
   private int imageFormat;

   /**
    * Default constructor.
    */
   public QrActivationMode()
   {
      super("Activation (QR code)", "QR code");
      this.activationPasswordSet = false;
      this.activationPasswordValidated = false;
      this.ercSet = false;
      this.userIdentifierSet = false;
      this.serialNumberSet = false;
      this.splitPasswordInput = false;
      // The image format starts at 2 (neither QR code nor Cronto), as in MultiDeviceActivationMode.
      this.imageFormat = 2;

      this.addField("ActivationPassword",
            "Activation password",
            "Enter your activation password.");

      this.addField("Password",
            "Local password",
            "Create your DIGIPASS\u00AE local password.");

      this.addField("ConfirmationPassword",
            "Confirmation password",
            "Enter your confirmation password.");

      this.addField("UserIdentifier",
            "User identifier",
            "Enter your user identifier.");

      // The serial number field follows the same 7-digit rule as the manual mode.
      this.addField("SerialNumberSuffix",
            "Serial number",
            "Enter your serial number (7 digits).");

      this.addField("ActivationCode",
            "Activation code",
            "Enter your activation code.");

      this.addField("EventReactivationCounter",
            "Reactivation password",
            "Required only if your application provider sent it to you.");

      // This is the error for a scanned image that could not be used.
      this.addError("ImageInvalid",
            "The flashed image is invalid.");

      this.addError("StaticVectorIncorrectLength",
            "The static vector length is incorrect.");

      this.addError("StaticVectorIncorrectFormat",
            "The static vector format is incorrect.");

      this.addError("SerialNumberSuffixEmpty",
            "You must enter a serial number.");

      this.addError("SerialNumberSuffixIncorrectLength",
            "The serial number has an invalid length (it should be 7).");

      this.addError("ActivationCodeEmpty",
            "You must enter an activation code.");

      this.addError("ActivationCodeIncorrectLength",
            "The activation code has an invalid length.");

      this.addError("ActivationCodeIncorrectFormat",
            "The activation code format is incorrect.");

      this.addError("ActivationCodeInvalid",
            "The activation code is invalid.");

      this.addError("EventReactivationCounterIncorrectLength",
            "The reactivation password length is incorrect.");

      this.addError("EventReactivationCounterIncorrectFormat",
            "The reactivation password format is incorrect.");

      this.addError("EventReactivationCounterInvalid",
            "The reactivation password is invalid.");

      this.addError("ActivationPasswordEmpty",
            "You must enter an activation password.");

      this.addError("ActivationPasswordInvalid",
            "The activation password is invalid.");

      this.addError("PasswordWeak",
            "The new local password is weak.");

      this.addError("ConfirmationPasswordIncorrect",
            "The confirmation password does not match to the password.");

      this.addError("UserIdentifierEmpty",
            "You must enter a user identifier.");

      this.addError("SerialNumberAlreadyActivated",
            "The Serial number is already activated.");
   }

   /**
    * Activation password status.
    *
    * @return activation password status
    */
   public final boolean isActivationPasswordSet()
   {
      return this.activationPasswordSet;
   }

   /**
    * Sets activation password status.
    *
    * @param b activation password status
    */
   public final void setActivationPasswordSet(final boolean b)
   {
      this.activationPasswordSet = b;
   }

   /**
    * Activation password checksum status.
    *
    * @return checksum status
    */
   public final boolean isActivationPasswordValidated()
   {
      return this.activationPasswordValidated;
   }

   /**
    * Sets the activation password checksum status.
    *
    * @param b checksum status
    */
   public final void setActivationPasswordValidated(final boolean b)
   {
      this.activationPasswordValidated = b;
   }

   /**
    * Event reactivation counter status.
    *
    * @return event reactivation counter status
    */
   public final boolean isErcSet()
   {
      return this.ercSet;
   }

   /**
    * Sets the event reactivation counter status.
    *
    * @param b event reactivation counter status
    */
   public final void setErcSet(final boolean b)
   {
      this.ercSet = b;
   }

   /**
    * User identifier status.
    *
    * @return user identifier status
    */
   public final boolean isUserIdentifierSet()
   {
      return this.userIdentifierSet;
   }

   /**
    * Sets the user identifier status.
    *
    * @param b user identifier status
    */
   public final void setUserIdentifierSet(final boolean b)
   {
      this.userIdentifierSet = b;
   }

   /**
    * Serial number status.
    *
    * @return serial number status
    */
   public final boolean isSerialNumberSet()
   {
      return this.serialNumberSet;
   }

   /**
    * Sets the serial number status.
    *
    * @param b serial number status
    */
   public final void setSerialNumberSet(final boolean b)
   {
      this.serialNumberSet = b;
   }

   /**
    * Split password input status.
    *
    * @return split password input status
    */
   public final boolean isSplitPasswordInput()
   {
      return this.splitPasswordInput;
   }

   /**
    * Sets the split password input status.
    *
    * @param b split password input status
    */
   public final void setSplitPasswordInput(final boolean b)
   {
      this.splitPasswordInput = b;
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
