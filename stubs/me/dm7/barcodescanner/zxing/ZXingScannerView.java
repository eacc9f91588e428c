/*
 * Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (the barcodescanner ZXing library),
 * which is not served to this build. This is a replacement written from the project's calls, not
 * the library. There is no camera behind it: it shows a plain black placeholder, startCamera and
 * stopCamera do nothing, and it never decodes anything. A decoded com.google.zxing.Result reaches
 * the app only through the ResultHandler it was given (a test calls that handler).
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

public class ZXingScannerView extends FrameLayout {

    /** Receives each barcode the scanner decodes. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setBackgroundColor(Color.BLACK);
    }

    /** The formats to decode; nothing is decoded here. */
    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** No camera: nothing to start. */
    public void startCamera() {
    }

    /** No camera: nothing to stop. */
    public void stopCamera() {
    }
}
