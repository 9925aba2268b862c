package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;

/**
 * The SDK's code scanner, ended when the user leaves the app during a scan: it then answers 3, and
 * DigipassActivity goes back to its splash screen and restarts the flow.
 */
public class KillableQRCodeScannerSDKActivity extends QRCodeScannerSDKActivity {

   @Override protected void onUserLeaveHint() {
      super.onUserLeaveHint();
      // DigipassActivity reads result 3 as a scan ended by leaving the app.
      setResult(3);
      finish();
   }
}
