/*
 * Adds nothing to ProgressActivity; its constructor only calls the parent's.
 */
package app.ui;

public abstract class ProgressBaseActivity extends ProgressActivity {

	public ProgressBaseActivity() {
		super();
	}

}
