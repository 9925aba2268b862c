package unnamed;

/**
 * Manual activation screen.
 *
 */
public final class ManualActivationMode extends Screen
{
   /**
    * Event reactivation counter status.
    */
   private boolean ercSet;

   /**
    * User identifier status.
    */
   private boolean userIdentifierSet;

   /**
    * The password is asked on a screen of its own.
    */
   private boolean splitPasswordInput;

   /**
    * Default constructor.
    */
   public ManualActivationMode()
   {
      super("Activation (Manual)", "Manual");
      this.ercSet = false;
      this.userIdentifierSet = false;
      this.splitPasswordInput = false;

      // The hint asks for 7 digits, matching the SerialNumberSuffixIncorrectLength error text.
      this.addField("SerialNumberSuffix",
            "Serial number",
            "Enter your serial number (7 digits).");

      this.addField("ActivationCode",
            "Activation code",
            "Enter your activation code.");

      this.addField("Password",
            "Local password",
            "Create your DIGIPASS\u00AE local password.");

      this.addField("ConfirmationPassword",
            "Confirmation password",
            "Enter your confirmation password.");

      // The reactivation field is optional per its hint; its errors apply only when it is filled.
      this.addField("EventReactivationCounter",
            "Reactivation password",
            "Required only if your application provider sent it to you.");

      this.addField("UserIdentifier",
            "User identifier",
            "Enter your user identifier.");

      // Error keys are looked up by name, so a renamed key must also be renamed wherever it is
      // raised.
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

      this.addError("PasswordWeak",
            "The local password is weak.");

      this.addError("ConfirmationPasswordIncorrect",
            "The confirmation password does not match to the password.");

      this.addError("EventReactivationCounterIncorrectLength",
            "The reactivation password length is incorrect.");

      this.addError("EventReactivationCounterIncorrectFormat",
            "The reactivation password format is incorrect.");

      this.addError("EventReactivationCounterInvalid",
            "The reactivation password is invalid.");

      this.addError("UserIdentifierEmpty",
            "You must enter a user identifier.");

      this.addError("SerialNumberAlreadyActivated",
            "The Serial number is already activated.");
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
}
