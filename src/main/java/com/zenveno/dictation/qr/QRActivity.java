/*
 * Scans a barcode with the camera and stores its text on a dictation. The dictation is chosen by
 * the UUID extra when the activity is created. Each resume checks camera permission. If permission
 * is held, the scanner view is built at once. If not, permission is requested, and a grant starts
 * the scanner through the permission callback, while a denial shows a toast and closes. The camera
 * is stopped on pause. The first decoded result is written to the dictation and ends the activity.
 */
package com.zenveno.dictation.qr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRActivity extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Looked up once in onCreate and written only by handleResult, so it must exist before any
     * scan completes.
     */
    private Dictation dictation;
    private ZXingScannerView mScannerView;

    /**
     * Passed to the permission request; the result callback matches on the permission name rather
     * than on this code.
     */
    private static int REQUEST_CODE = 29713;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The activity must be started with extras carrying the UUID, or the lookup below has
        // nothing to use.
        Bundle extras=getIntent().getExtras();

        // The extra key is the prefix followed by the enum name, giving
        // "com.zenveno.dictation.record_UUID".
        String uuid=extras.getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID);

        DictationManager dictationManager=new DictationManager(this);

        dictation=dictationManager.getDictation(uuid);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first entry that grants CAMERA starts the scanner. If none does, including when the
        // arrays are empty, the toast and finish below run.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                initScannerView();
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Need camera permissions to read barcode", Toast.LENGTH_LONG).show();
        finish();
    }

    private void initScannerView() {
        // A view started by the permission result before this resume gives the camera back first.
        if (mScannerView != null) mScannerView.stopCamera();
        // Programmatically initialize the scanner view
        mScannerView = new ZXingScannerView(this);

        // Decoding is limited to QR codes and three retail barcode types; other symbologies are
        // ignored.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.UPC_E);
        mScannerView.setFormats(formats);

        // Set the scanner view as the content view
        setContentView(mScannerView);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This check runs on every resume, so after a grant both the permission callback and this
        // branch may build the view.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE);
        }else{
            initScannerView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mScannerView!=null)mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // The raw decoded text is stored unchanged, and only one result is taken before the
        // activity closes.
        dictation.setBarcode(rawResult.getText());

        finish();
    }
}
