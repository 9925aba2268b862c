/*
 * STAND-IN for the scanner SDK (com.cyvevex.digipass.sdk.utils.qrcodescanner), which is not
 * available: its error, which the scanner returns in the "output_exception" extra with result 2.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

public class a extends Exception {

   public a(final String message) {
      super(message);
   }
}
