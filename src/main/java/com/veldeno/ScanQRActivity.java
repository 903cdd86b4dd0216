package com.veldeno;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Takes a picture with the camera, reads the QR code in it and hands its text on as the scan_qr_number broadcast
 * (extra "number") that the voucher and coupon screens listen for.
 */
public class ScanQRActivity extends BaseActivity {

    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            String number = decode((Bitmap) data.getExtras().get("data"));
            if (number != null) {
                Intent intent = new Intent("scan_qr_number");
                intent.putExtra("number", number);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Toast.makeText(this, R.string.invalid_qr, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    /** The QR code's text, or null when the picture holds none. */
    static String decode(Bitmap picture) {
        if (picture == null) return null;
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
