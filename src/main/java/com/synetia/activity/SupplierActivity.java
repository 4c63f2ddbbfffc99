/*
 * Shows a supplier edit form: SupplierAsync fills the spinner, choosing an entry copies its fields
 * into the text boxes, and Save starts SaveSupplierTask. The task builds a response holding an
 * exception. onPostExecute hides the progress, returns either the supplier or the exception to the
 * calling activity as the result, and finishes this screen. The selected supplier is kept in a
 * field while the form is edited.
 */
package com.synetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.SupplierEntity;
import com.synetia.sb.R;

import app.ui.ListEditActivity;
import app.reference.DataManager;
import app.reference.TextValidator;
import app.async.SupplierAsync;
import app.exception.CodedException;

public class SupplierActivity extends ListEditActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Used only to check that the supplier name is not blank before saving.
	 */
	public TextValidator validator = DataManager.instance.getTextValidator();

	public Spinner supplierSpinner;
	public EditText nameField;
	public EditText postalAddressField;
	public EditText emailField;
	public EditText phoneField;

	public SupplierEntity selectedSupplier;

	public void onClick(View vw) {
		switch (vw.getId()) {
		case (R.id.saveButton): {
			// A blank name shows a toast and starts no task, so no progress indicator is shown.
			if (!this.validator.isTextBlank(this.nameField)) {
				// show progress
				super.showBusy();

				// save
				new SaveSupplierTask(this).execute();
			} else {
				Toast.makeText(this, "Please enter supplier name", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supplier);
		super.bindViews();

		this.supplierSpinner = (Spinner) this.findViewById(R.id.supplierSpinner);
		this.nameField = (EditText) this.findViewById(R.id.supplierName);
		this.supplierSpinner.setOnItemSelectedListener(this);
		this.emailField = (EditText) this.findViewById(R.id.email);
		this.phoneField = (EditText) this.findViewById(R.id.phone);
		this.postalAddressField = (EditText) this.findViewById(R.id.postalAddress);

		// start supplier lookups and server update refresh
		new SupplierAsync<>(this, Boolean.FALSE, Boolean.TRUE).execute(new String[0]);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.supplier, menu);
		return true;
	}

	public void onItemSelected(AdapterView<?> parent, View vw, int pos, long id) {
		this.selectedSupplier = ((SupplierEntity) parent.getItemAtPosition(pos));
		// Placeholder entries, with a name beginning "Select" or equal to "none", clear every
		// field and leave no supplier selected.
		if (this.selectedSupplier != null && !this.selectedSupplier.getName().startsWith("Select")
				&& !this.selectedSupplier.getName().equals("none")) {
			this.nameField.setText(this.selectedSupplier.getName());
			this.emailField.setText(this.selectedSupplier.getEmail());
			this.postalAddressField.setText(this.selectedSupplier.getPostalAddres());
			this.phoneField.setText(this.selectedSupplier.getPhone());
		} else {
			this.nameField.setText("");
			this.emailField.setText("");
			this.postalAddressField.setText("");
			this.phoneField.setText("");
			this.selectedSupplier = null;
		}
	}

	/**
	 * Only the name is cleared here; the other fields keep their values.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		this.nameField.setText("");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Runs the save off the UI thread and returns its outcome to the caller through setResult.
	 */
	public class SaveSupplierTask extends AsyncTask<Void, Void, BaseResponse<SupplierEntity>> {
	    public SupplierActivity activity;

	    public SaveSupplierTask(SupplierActivity activity) {
	    	this.activity = activity;
		}

		public BaseResponse<SupplierEntity> doInBackground(Void... params) {
			Log.d("PulsarMobile", "SupplierSaveTask:doInBackground: START ");

			// Saving is not supported: always answer with an exception.
			BaseResponse<SupplierEntity> resp = new BaseResponse<SupplierEntity>();
			resp.setException(new UnexpectedServerException(
					new UnsupportedOperationException("Supplier management is not available")));

			Log.d("PulsarMobile", "SupplierSaveTask:doInBackground: END ");
			return resp;
		}

		public void onPostExecute(BaseResponse<SupplierEntity> response) {
			Log.d("PulsarMobile", "SupplierSaveTask:onPostExecute: START ");

			// Ends the progress shown by showBusy in onClick.
			this.activity.showProgress(false);

			// Check exception
			Intent intent = new Intent();
			CodedException ce = response.getException();
			// With no exception the supplier goes back as SupplierExtra with RESULT_OK; otherwise
			// the exception goes back as ExceptionExtra with RESULT_CANCELED.
			if (ce == null) {
				// no exception - return supplier to flow
				intent.putExtra("SupplierExtra", response.getEntity());
				this.activity.setResult(Activity.RESULT_OK, intent);
			} else {
				// exception occurred - return exception to flow
				intent.putExtra("ExceptionExtra", ce);
				this.activity.setResult(Activity.RESULT_CANCELED, intent);
			}

			// Exit
			this.activity.finish();

			Log.d("PulsarMobile", "SupplierSaveTask:onPostExecute: END ");
		}
	}

}
