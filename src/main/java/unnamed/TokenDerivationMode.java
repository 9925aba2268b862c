package unnamed;

/**
 * Token derivation screen.
 *
 */
public final class TokenDerivationMode extends DialogScreen
{
   /**
    * Challenge requirement flag.
    */
   private boolean challengeRequired;

   /**
    * Challenge enabled flag.
    */
   private boolean challengeEnabled;

   /**
    * Crypto application index.
    */
   private int cryptoAppIndex;

   /**
    * Challenge set flag.
    */
   private boolean challengeSet;

   /**
    * Response text.
    */
   private String responseText;

   /**
    * Response set flag.
    */
   private boolean responseSet;

   /**
    * Server code.
    */
   private String hostCodeText;

   /**
    * Server code set flag.
    */
   private boolean hostCodeSet;

   /**
    * Serial data request.
    */
   private HttpRequest serialData;

   /**
    * Whether the server's message is shown on success.
    */
   private boolean successMessageDisplayed;

   /**
    * Confirmation requirement status.
    */
   private boolean confirmRequired;

   /**
    * Serial number is not shown if false.
    */
   private boolean serialVisible;

   /**
    * Default constructor.
    */
   public TokenDerivationMode()
   {
      // This is the only screen here built on DialogScreen; the false argument comes before the
      // title.
      super(false, "Token derivation");
      this.challengeRequired = false;
      this.challengeEnabled = false;
      this.challengeSet = false;
      this.responseSet = false;
      this.hostCodeSet = false;
      this.serialData = new HttpRequest();
      this.successMessageDisplayed = false;
      this.confirmRequired = false;
      // The serial number is shown by default; only setSerialVisible(false) hides it.
      this.serialVisible = true;

      this.addField("Challenge",
            "Challenge",
            "Enter the challenge.");

      this.addLabel("OnlineServerActivationWaitMessage",
            "Activation confirmation, please wait...");

      this.addLabel("ResultResponse",
            "Generated response:");

      // ResultMessageTask puts this label's text directly in front of the server code, so spacing
      // belongs in the label.
      this.addLabel("ResultHostCode",
            "Server response: ");

      this.addLabel("ClipboardCopyResponse",
            "Response copied to clipboard");

      this.addLabel("ClipboardCopyHostCode",
            "Server response copied to clipboard");

      this.addLabel("SerialNumber",
            "Serial number: ");

      // The dynamic entries share their keys with the labels; the label gives the caption and the
      // dynamic entry the value filled at run time.
      this.addEmptyDynamic("ResultResponse");
      this.addEmptyDynamic("ResultHostCode");
      this.addEmptyDynamic("SerialNumber");

      this.addError("ChallengeEmpty",
            "The activation response does not include a challenge.");

      // The %_MinLength_% and %_MaxLength_% placeholders must be replaced before display.
      this.addError("ChallengeTooShort",
            "The minimal length for the challenge is %_MinLength_%.");

      this.addError("ChallengeTooLong",
            "The maximal length for the challenge is %_MaxLength_%.");

      this.addError("TokenDerivationNotSupported",
            "Token derivation is not supported.");
   }

   /**
    * Challenge requirement status.
    *
    * @return challenge requirement status
    */
   public final boolean isChallengeRequired()
   {
      return this.challengeRequired;
   }

   /**
    * Sets the challenge requirement status.
    *
    * @param b challenge requirement status
    */
   public final void setChallengeRequired(final boolean b)
   {
      this.challengeRequired = b;
   }

   /**
    * Challenge enabled flag.
    *
    * @return enabled flag
    */
   public final boolean isChallengeEnabled()
   {
      return this.challengeEnabled;
   }

   /**
    * Sets the challenge enabled flag.
    *
    * @param b enabled flag
    */
   public final void setChallengeEnabled(final boolean b)
   {
      this.challengeEnabled = b;
   }

   /**
    * Crypto application index.
    *
    * @return crypto application index
    */
   public final int getCryptoAppIndex()
   {
      // The index is never initialised, so it stays 0 until set.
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
    * Challenge readiness.
    *
    * @return readiness flag
    */
   public final boolean isChallengeSet()
   {
      return this.challengeSet;
   }

   /**
    * Flags the challenge as set; the argument is not used.
    *
    * @param b ignored
    */
   public final void markChallengeSet(final boolean b)
   {
      // The argument is ignored; the flag can only become true.
      this.challengeSet = true;
   }

   /**
    * Response text.
    *
    * @return response
    */
   public final String getResponseText()
   {
      return this.responseText;
   }

   /**
    * Sets the response text.
    *
    * @param s response
    */
   public final void setResponseText(final String s)
   {
      this.responseText = s;
   }

   /**
    * Response readiness.
    *
    * @return readiness flag
    */
   public final boolean isResponseSet()
   {
      return this.responseSet;
   }

   /**
    * Flags the response as set; the argument is not used.
    *
    * @param b ignored
    */
   public final void markResponseSet(final boolean b)
   {
      // The argument is ignored; the response flag can only become true.
      this.responseSet = true;
   }

   /**
    * Server code.
    *
    * @return server code
    */
   public final String getHostCodeText()
   {
      return this.hostCodeText;
   }

   /**
    * Sets the server code.
    *
    * @param s server code
    */
   public final void setHostCodeText(final String s)
   {
      this.hostCodeText = s;
   }

   /**
    * Server code readiness.
    *
    * @return readiness flag
    */
   public final boolean isHostCodeSet()
   {
      return this.hostCodeSet;
   }

   /**
    * Sets the server code readiness.
    *
    * @param b readiness flag
    */
   public final void setHostCodeSet(final boolean b)
   {
      this.hostCodeSet = b;
   }

   /**
    * Serial data request.
    *
    * @return serial data
    */
   public final HttpRequest getSerialData()
   {
      return this.serialData;
   }

   /**
    * Whether the server's message is shown on success.
    *
    * @return true to show it
    */
   public final boolean isSuccessMessageDisplayed()
   {
      return this.successMessageDisplayed;
   }

   /**
    * Sets whether the server's message is shown on success.
    *
    * @param b true to show it
    */
   public final void setSuccessMessageDisplayed(final boolean b)
   {
      this.successMessageDisplayed = b;
   }

   /**
    * Confirmation requirement flag.
    *
    * @return user confirmation requirement
    */
   public final boolean isConfirmRequired()
   {
      return this.confirmRequired;
   }

   /**
    * Sets the confirmation flag.
    *
    * @param b confirmation flag
    */
   public final void setConfirmRequired(final boolean b)
   {
      this.confirmRequired = b;
   }

   /**
    * Serial number status.
    *
    * @return display flag
    */
   public final boolean isSerialVisible()
   {
      return this.serialVisible;
   }

   /**
    * Sets the serial number status.
    *
    * @param b display flag
    */
   public final void setSerialVisible(final boolean b)
   {
      this.serialVisible = b;
   }
}
