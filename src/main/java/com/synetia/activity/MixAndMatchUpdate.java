/*
 * Shows a single line of text saying the feature is unavailable; it has no other behaviour.
 */
package com.synetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Placeholder activity for MixAndMatch update functionality.
 */
public class MixAndMatchUpdate extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setText("MixAndMatchUpdate placeholder. Feature not available in this build.");
        setContentView(tv);
    }
}
