/*
 * Activity base that starts a PendingReportsTask for itself when it is created, and shows any
 * stored message when it resumes.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.async.PendingReportsTask;

public abstract class AsyncLoadActivity extends ProgressBaseActivity implements View.OnClickListener {

	public PendingReportsTask<AsyncLoadActivity> loadTask;
	public TextView messageView;

	public String message;

	@Override
	public void onCreate(Bundle s) {
		super.onCreate(s);
		loadTask = new PendingReportsTask<AsyncLoadActivity>(this);
		loadTask.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Both must be set; a message stored before the view exists appears on a later resume,
			// and any failure here is ignored.
			if (messageView != null && message != null) {
				messageView.setText(message);
			}
		}
		catch(Throwable ignore) {
		}
	}
}
