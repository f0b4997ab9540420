/*
 * Stand-in for the camera QR scanner of com.blikoon:QRCodeScanner, which no registry here serves
 * (the camera is a device). A plain screen takes the text that the camera would read and returns
 * it under the result extra that the library's callers read; Cancel returns RESULT_CANCELED.
 */
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class QrCodeActivity extends Activity {
    public static final String GOT_QR_SCAN_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_relult";

    public EditText scannedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scannedText = new EditText(this);
        scannedText.setHint("Text of the QR code");
        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(GOT_QR_SCAN_RESULT, scannedText.getText().toString()));
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(scannedText);
        layout.addView(scan);
        layout.addView(cancel);
        setContentView(layout);
    }
}
