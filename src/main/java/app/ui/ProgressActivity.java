/*
 * Base activity that holds a shared TextValidator and cross-fades between a form view and a status
 * view while work is in progress. bindViews must run before showProgress or showBusy, because both
 * use the bound views. onStop and onDestroy close any error dialog for this activity.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

import app.reference.DataManager;
import app.reference.TextValidator;

import app.ui.dialog.ErrorPresenter;

public abstract class ProgressActivity extends Activity {

	public TextValidator textValidator;
	

	// UI references.
	public TextView statusMessageView;
	public View formView;
	public View statusView;

	public ProgressActivity() {
		// The validator is read at construction, so DataManager.instance must already be set.
		textValidator = DataManager.instance.getTextValidator();
	}

	public void bindViews() {
		formView = findViewById(R.id.mFormView);
		statusView = findViewById(R.id.mStatusView);
		statusMessageView = findViewById(R.id.mStatusMessageView);
		PulsarCompatUtils.addBackButton(this);
	}

	/**
	 * Shows or hides the progress UI, fading it against the form.
	 */
	public final void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Both views are made visible before fading, so the one going out stays visible during its
		// fade; the end listeners then hide it. With show true, the status view fades to full
		// opacity and the form fades out and becomes GONE.
		statusView.setVisibility(View.VISIBLE);
		statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				statusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

		formView.setVisibility(View.VISIBLE);
		formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				formView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

    public void showBusy() {
        statusMessageView.setText("Operation In Progress...");
		showProgress(true);
    }

    /**
     * Starts the given activity with an explicit intent that carries no extras.
     */
    public void openActivity(Class<? extends Activity> activityToBeOpened){
        Intent intent= new Intent(this,activityToBeOpened);
        startActivity(intent);
    }
	
	@Override
	public void onDestroy() {
		// Errors from dismissing are ignored, so super.onDestroy is still reached, which Activity
		// requires.
		try {
			ErrorPresenter.dismissDialog(this);
		}
		catch(Throwable ignore) {
		}

		super.onDestroy();
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		try {
			ErrorPresenter.dismissDialog(this);
		}
		catch(Throwable ignore) {
		}
	}
}
