/*
 * Dialog button listener whose onClick does nothing, so pressing that button changes no
 * mix-and-match data.
 */
package app.ui;

import android.content.DialogInterface;

import com.synetia.activity.MixAndMatchActivity;

public class MixAndMatchCancelListener implements DialogInterface.OnClickListener {

    public MixAndMatchCancelListener(MixAndMatchActivity mixAndMatchActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
