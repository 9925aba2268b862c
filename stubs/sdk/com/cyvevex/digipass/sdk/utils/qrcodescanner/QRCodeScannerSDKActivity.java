/*
 * STAND-IN for the scanner SDK (com.cyvevex.digipass.sdk.utils.qrcodescanner), which is not
 * available: its scanner activity, with the extras and result codes the app uses. In place of the
 * camera it reads the image file "scan.png" in the app's external files directory
 * (getExternalFilesDir(null)) and decodes a QR code in it with zxing.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Collections;

/**
 * In: int extra "extra_code_type", 1 = QR code, 2 = colour code, 3 = either. Out: RESULT_OK with
 * "output_result" (the text) and "output_code_type" (1 = QR code); RESULT_CANCELED when there is
 * no image or no QR code in it; 2 with the error "output_exception" when only a colour code is
 * asked for, since this stand-in cannot decode that format.
 */
public class QRCodeScannerSDKActivity extends Activity {

   public static final String EXTRA_CODE_TYPE = "extra_code_type";
   public static final String OUTPUT_RESULT = "output_result";
   public static final String OUTPUT_CODE_TYPE = "output_code_type";
   public static final String OUTPUT_EXCEPTION = "output_exception";
   public static final String IMAGE_FILE = "scan.png";

   @Override protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final Intent result = new Intent();
      if (getIntent().getIntExtra(EXTRA_CODE_TYPE, 3) == 2) {
         result.putExtra(OUTPUT_EXCEPTION, new a("The colour code format cannot be decoded."));
         setResult(2, result);
         finish();
         return;
      }
      final Bitmap bitmap = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), IMAGE_FILE).getPath());
      if (bitmap == null) {
         setResult(RESULT_CANCELED);
         finish();
         return;
      }
      final int width = bitmap.getWidth();
      final int height = bitmap.getHeight();
      final int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      try {
         final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
         String text;
         try {
            text = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
         } catch (final ReaderException e) {
            // zxing's finder misses about one clean code in a hundred; an image of the code alone
            // (as the stand-in server's qr command writes it) is then read whole
            text = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
         }
         result.putExtra(OUTPUT_RESULT, text);
         result.putExtra(OUTPUT_CODE_TYPE, 1);
         setResult(RESULT_OK, result);
      } catch (final ReaderException e) {
         setResult(RESULT_CANCELED);
      }
      finish();
   }
}
