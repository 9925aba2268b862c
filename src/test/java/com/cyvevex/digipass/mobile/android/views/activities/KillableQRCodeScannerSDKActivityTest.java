package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scanner the app starts reads scan.png from the external files directory (stand-in for the
 * camera) and answers with the extras and result codes DigipassActivity.onActivityResult reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KillableQRCodeScannerSDKActivityTest {

   private static ShadowActivity scan(final Bitmap image, final int codeType) throws Exception {
      final Application app = RuntimeEnvironment.getApplication();
      try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "scan.png"))) {
         image.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      final Intent intent = new Intent(app, KillableQRCodeScannerSDKActivity.class).putExtra("extra_code_type", codeType);
      return shadowOf(Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, intent).create().get());
   }

   private static Bitmap image(final BitMatrix matrix, final int size) {
      final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      for (int y = 0; y < size; y++) {
         for (int x = 0; x < size; x++) {
            bitmap.setPixel(x, y, matrix != null && matrix.get(x, y) ? Color.BLACK : Color.WHITE);
         }
      }
      return bitmap;
   }

   @Test public void qrImageComesBackAsItsTextAndType() throws Exception {
      final String text = "dp://offlineactivation?sn=0123456789&ac=42";
      final ShadowActivity scanner = scan(image(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240), 240), 3);
      assertEquals(Activity.RESULT_OK, scanner.getResultCode());
      assertEquals(text, scanner.getResultIntent().getStringExtra("output_result"));
      assertEquals(1, scanner.getResultIntent().getIntExtra("output_code_type", 0));
   }

   @Test public void imageWithoutCodeCancelsAndColourCodeOnlyIsAnError() throws Exception {
      assertEquals(Activity.RESULT_CANCELED, scan(image(null, 120), 1).getResultCode());
      final ShadowActivity colour = scan(image(null, 120), 2);
      assertEquals(2, colour.getResultCode());
      assertTrue(colour.getResultIntent().getSerializableExtra("output_exception")
            instanceof com.cyvevex.digipass.sdk.utils.qrcodescanner.a);
   }
}
