/*
 * Stands in for the Bluetooth barcode screen by showing only a fixed message in a TextView and
 * offering no scanning.
 */
package com.synetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ScanBarcodeBlueActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText("ScanBarcodeBlueActivity placeholder. Feature not available in this build.");
        setContentView(tv);
    }

}
