/*
 * Turns each click on the view it is attached to into the activity's back handling, as if back
 * were pressed.
 */
package app.printer2;

import android.app.Activity;
import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    public final Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onBackPressed();
    }
}
