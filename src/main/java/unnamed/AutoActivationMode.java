package unnamed;

/**
 * Models the automatic activation screen.
 *
 */
public final class AutoActivationMode extends Screen
{
   /**
    * Advanced mode (secure registration) status.
    */
   private boolean advancedMode;

   /**
    * Registration identifier status.
    */
   private boolean registrationIdentifierSet;

   /**
    * Activation password status.
    */
   private boolean activationPasswordSet;

   /**
    * Activation password checksum status (checksumOnActivationPassword).
    */
   private boolean activationPasswordValidated;

   /**
    * Authorization code status.
    */
   private boolean authorizationCodeSet;

   /**
    * User identifier status.
    */
   private boolean userIdentifierSet;

   /**
    * The password is asked on a screen of its own.
    */
   private boolean splitPasswordInput;

   /**
    * Authorization code checksum status (checksumOnAuthorizationCode).
    */
   private boolean authorizationCodeValidated;

   /**
    * Activation data.
    */
   private HttpRequest activationData;

   /**
    * Default constructor.
    */
   public AutoActivationMode()
   {
      // The first argument is the title and the second the short mode name, matching the other
      // activation modes.
      super("Activation (Auto)", "Automatic");
      this.advancedMode = false;
      this.registrationIdentifierSet = false;
      this.activationPasswordSet = false;
      this.activationPasswordValidated = false;
      this.authorizationCodeSet = false;
      this.userIdentifierSet = false;
      this.splitPasswordInput = false;
      // The request starts empty rather than null, so getActivationData never returns null.
      this.activationData = new HttpRequest();

      this.addField("Identifier",
            "Identifier",
            "Enter your identifier.");

      this.addField("AuthorizationCode",
            "Authorization code",
            "Enter your authorization code.");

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

      this.addLabel("GetActivationDataWaitMessage",
            "Retrieving activation data, please wait...");

      this.addError("IdentifierEmpty",
            "You must enter an identifier.");

      this.addError("AuthorizationCodeEmpty",
            "You must enter an authorization code.");

      this.addError("AuthorizationCodeInvalid",
            "The authorization code is invalid.");

      this.addError("ActivationDataMissing",
            "The network response does not include the activation data.");

      // This key covers a static vector found in the activation data that disagrees with the one
      // expected.
      this.addError("ActivationDataInconsistent",
            "Inconsistent static vector in XFAD.");

      this.addError("ActivationDataIncorrectFormat",
            "The activation data format is incorrect.");

      this.addError("ActivationDataIncorrectLength",
            "The activation data length is incorrect.");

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
    * Advanced mode status.
    *
    * @return advanced mode status
    */
   public final boolean isAdvancedMode()
   {
      return this.advancedMode;
   }

   /**
    * Sets the advanced mode status.
    *
    * @param b advanced mode status
    */
   public final void setAdvancedMode(final boolean b)
   {
      this.advancedMode = b;
   }

   /**
    * Registration identifier status.
    *
    * @return registration identifier status
    */
   public final boolean isRegistrationIdentifierSet()
   {
      return this.registrationIdentifierSet;
   }

   /**
    * Sets the registration identifier status.
    *
    * @param b registration identifier status
    */
   public final void setRegistrationIdentifierSet(final boolean b)
   {
      this.registrationIdentifierSet = b;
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
    * Authorization code status.
    *
    * @return authorization code status
    */
   public final boolean isAuthorizationCodeSet()
   {
      return this.authorizationCodeSet;
   }

   /**
    * Sets the authorization code status.
    *
    * @param b authorization code status
    */
   public final void setAuthorizationCodeSet(final boolean b)
   {
      this.authorizationCodeSet = b;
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

   /**
    * Activation data.
    *
    * @return activation data
    */
   public final HttpRequest getActivationData()
   {
      return this.activationData;
   }

   /**
    * Authorization code checksum status.
    *
    * @return checksum status
    */
   public final boolean isAuthorizationCodeValidated()
   {
      return this.authorizationCodeValidated;
   }

   /**
    * Sets the authorization code checksum status.
    *
    * @param b checksum status
    */
   public final void setAuthorizationCodeValidated(final boolean b)
   {
      this.authorizationCodeValidated = b;
   }
}
