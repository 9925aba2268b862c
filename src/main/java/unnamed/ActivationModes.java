package unnamed;

import java.util.Vector;

/**
 * Holds the activation modes.
 *
 */
public final class ActivationModes extends Screen
{
   /**
    * The static vector (SV), in hex.
    */
   private String staticVector;

   /**
    * Automatic activation index.
    */
   private int autoIndex;

   /**
    * Manual activation index.
    */
   private int manualIndex;

   /**
    * QR activation index.
    */
   private int qrIndex;

   /**
    * Multi-device activation index.
    */
   private int multiDeviceIndex;

   /**
    * Custom activation index.
    */
   private int customIndex;

   /**
    * List of supported activation modes.
    */
   private Vector modes;

   /**
    * Creates a new instance.
    */
   public ActivationModes()
   {
      super("Activation");
      // An index of -1 means the mode is absent; its getter would then fail inside elementAt
      // instead of returning null.
      this.autoIndex = -1;
      this.manualIndex = -1;
      this.qrIndex = -1;
      this.multiDeviceIndex = -1;
      this.customIndex = -1;
      this.modes = new Vector();
   }

   /**
    * The static vector (SV), in hex.
    *
    * @return the static vector
    */
   public final String getStaticVector()
   {
      return this.staticVector;
   }

   /**
    * Sets the static vector (SV), in hex.
    *
    * @param staticVector the static vector
    */
   public final void setStaticVector(final String staticVector)
   {
      this.staticVector = staticVector;
   }

   /**
    * Returns the activation mode at the given index.
    *
    * @param i index
    *
    * @return activation mode
    */
   private Object getMode(final int i)
   {
      // Each index must point into modes at an object of the type the matching getter casts to, or
      // a ClassCastException follows.
      return this.modes.elementAt(i);
   }

   /**
    * Automatic activation data.
    *
    * @return activation screen
    */
   public final AutoActivationMode getAuto()
   {
      return (AutoActivationMode) this.getMode(this.autoIndex);
   }

   /**
    * Manual activation data.
    *
    * @return activation screen
    */
   public final ManualActivationMode getManual()
   {
      return (ManualActivationMode) this.getMode(this.manualIndex);
   }

   /**
    * QR activation data.
    *
    * @return activation screen
    */
   public final QrActivationMode getQr()
   {
      return (QrActivationMode) this.getMode(this.qrIndex);
   }

   /**
    * Custom activation screens.
    *
    * @return activation holder
    */
   public final OnlineHelpHolder getCustom()
   {
      return (OnlineHelpHolder) this.getMode(this.customIndex);
   }

   /**
    * Multi-device activation.
    *
    * @return activation screen
    */
   public final MultiDeviceActivationMode getMultiDevice()
   {
      return (MultiDeviceActivationMode)
            this.getMode(this.multiDeviceIndex);
   }

   /**
    * Automatic activation index.
    *
    * @return -1 or index
    */
   public final int getAutoIndex()
   {
      return this.autoIndex;
   }

   /**
    * Sets the activation index.
    *
    * @param n activation index
    */
   public final void setAutoIndex(final int n)
   {
      this.autoIndex = n;
   }

   /**
    * Manual activation index.
    *
    * @return -1 or index
    */
   public final int getManualIndex()
   {
      return this.manualIndex;
   }

   /**
    * Sets the manual index.
    *
    * @param n manual index
    */
   public final void setManualIndex(final int n)
   {
      this.manualIndex = n;
   }

   /**
    * QR activation index.
    *
    * @return -1 or index
    */
   public final int getQrIndex()
   {
      return this.qrIndex;
   }

   /**
    * Sets activation index.
    *
    * @param n QR index
    */
   public final void setQrIndex(final int n)
   {
      this.qrIndex = n;
   }

   /**
    * Multi-device activation index.
    *
    * @return -1 or index
    */
   public final int getMultiDeviceIndex()
   {
      return this.multiDeviceIndex;
   }

   /**
    * Sets the multi-device activation index.
    *
    * @param n multi-device activation index
    */
   public final void setMultiDeviceIndex(final int n)
   {
      this.multiDeviceIndex = n;
   }

   /**
    * Custom activation index.
    *
    * @return -1 or index
    */
   public final int getCustomIndex()
   {
      return this.customIndex;
   }

   /**
    * Sets the custom activation index.
    *
    * @param n index
    */
   public final void setCustomIndex(final int n)
   {
      this.customIndex = n;
   }

   /**
    * List of activation modes.
    *
    * @return activation modes
    */
   public final Vector getModes()
   {
      // The live Vector is returned, so callers that add or remove entries shift the stored
      // indexes.
      return this.modes;
   }
}
