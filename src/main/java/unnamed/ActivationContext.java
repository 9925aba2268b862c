package unnamed;

/**
 * Holds the screens used by the activation flow.
 *
 */
public final class ActivationContext
{
   /**
    * Root detection screen.
    */
   private RootDetectionScreen general;

   /**
    * EULA screen.
    */
   private EulaScreen transactions;

   /**
    * Instance selection screen.
    */
   private InstanceSelectionScreen connection;

   /**
    * Activation screens.
    */
   private ActivationModes activation;

   /**
    * Token derivation screen.
    */
   private TokenDerivationMode tokenDerivation;

   /**
    * Applications screen.
    */
   private ApplicationList applications;

   /**
    * Settings screen.
    */
   private SettingsScreen server;

   /**
    * Password screen.
    */
   private PasswordScreen device;

   /**
    * Response context.
    */
   private ResponseContext actions;

   /**
    * Default constructor.
    */
   public ActivationContext()
   {
      // Every screen is created up front, so no getter ever returns null.
      this.general = new RootDetectionScreen();
      this.transactions = new EulaScreen();
      this.connection = new InstanceSelectionScreen();
      this.activation = new ActivationModes();
      this.tokenDerivation = new TokenDerivationMode();
      this.applications = new ApplicationList();
      this.server = new SettingsScreen();
      // The password screen also serves as a key-value store; the task classes keep the pending
      // transaction list in it.
      this.device = new PasswordScreen();
      this.actions = new ResponseContext();
   }

   /**
    * Root detection screen.
    *
    * @return general screen
    */
   public final RootDetectionScreen getGeneral()
   {
      return this.general;
   }

   /**
    * EULA screen.
    *
    * @return EULA screen
    */
   public final EulaScreen getTransactions()
   {
      return this.transactions;
   }

   /**
    * Instance selection screen.
    *
    * @return connection screen
    */
   public final InstanceSelectionScreen getConnection()
   {
      return this.connection;
   }

   /**
    * Activation screens.
    *
    * @return activation modes
    */
   public final ActivationModes getActivation()
   {
      return this.activation;
   }

   /**
    * Token derivation screen.
    *
    * @return token screen
    */
   public final TokenDerivationMode getTokenDerivation()
   {
      return this.tokenDerivation;
   }

   /**
    * Applications screen.
    *
    * @return applications
    */
   public final ApplicationList getApplications()
   {
      return this.applications;
   }

   /**
    * Settings screen.
    *
    * @return server screen
    */
   public final SettingsScreen getServer()
   {
      return this.server;
   }

   /**
    * Password screen.
    *
    * @return password screen
    */
   public final PasswordScreen getDevice()
   {
      return this.device;
   }

   /**
    * Response context.
    *
    * @return response context
    */
   public final ResponseContext getActions()
   {
      return this.actions;
   }
}
