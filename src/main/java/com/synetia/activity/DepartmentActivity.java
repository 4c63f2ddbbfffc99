/*
 * Create-or-edit screen for departments. Picking an existing department in the spinner fills in
 * the name and tax table and marks that department as the one to update. A placeholder entry
 * clears the form, so a save creates a new department. Saving runs SaveDepartmentTask, which
 * builds the entity from the form and sends it through MobileApiHelper off the main thread. The
 * task then returns either the saved entity or the error to the caller as the activity result, and
 * finishes.
 */
package com.synetia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.SaveDepartmentResponse;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.TextValidator;
import app.ui.ListEditActivity;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public class DepartmentActivity extends ListEditActivity implements AdapterView.OnItemSelectedListener {
	public DepartmentEntity selectedDepartment;
	public EditText departmentNameEdit;
	public Spinner departmentSpinner;
	public Spinner taxTableSpinner;

	/**
	 * Holds the cached departments, the tax tables and the current user, which the spinners and
	 * the save task use.
	 */
	public ReferenceEntityHolder dataManager = DataManager.instance.getEntityHolder();
	public TextValidator validator = DataManager.instance.getTextValidator();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d("PulsarMobile", "DepartmentActivity:onCreate: START ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department);
		super.bindViews();
		departmentSpinner = (Spinner) findViewById(R.id.departmentSpinner);
		departmentNameEdit = (EditText) findViewById(R.id.departmentNameEdit);
		taxTableSpinner = (Spinner) findViewById(R.id.taxTableSpinner);
		departmentSpinner.setOnItemSelectedListener(this);
		dataManager.populateDepartmentSpinnner(this, departmentSpinner, false);
		dataManager.populateTaxTableSpinnner(this, taxTableSpinner, false);
		android.util.Log.d("PulsarMobile", "DepartmentActivity:onCreate: END ");
	}

	/**
	 * Inner task: besides the activity passed in, it reads the outer activity's
	 * selectedDepartment, its form views and dataManager, so it only works with the instance that
	 * created it.
	 */
	public class SaveDepartmentTask extends AsyncTask<Void, Void, SaveDepartmentResponse> {
		public DepartmentActivity activity;

		public SaveDepartmentTask(DepartmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public SaveDepartmentResponse doInBackground(Void... params) {
		    android.util.Log.d("PulsarMobile", "DepartmentSaveTask:doInBackground: START ");
		    MobileV10Api pulsarApi = MobileApiFactory.createApi(activity.getApplicationContext());
			ReferenceEntityHolder entityHolder = DataManager.instance.getEntityHolder();
			// A null selection means create, so the create user and time are set; otherwise the
			// picked entity is changed in place with the update user and time.
			DepartmentEntity department = selectedDepartment;
			if(department == null) {
				department = new DepartmentEntity();
				department.setCreateUser(entityHolder.user);
				department.setCreateDate(new Timestamp(new java.util.Date().getTime()));
			} else {
				department.setUpdateUser(entityHolder.user);
				department.setUpdateDate(new Timestamp(new java.util.Date().getTime()));
			}
			department.setName(departmentNameEdit.getText().toString());
			TaxTableEntity taxTable = (TaxTableEntity)taxTableSpinner.getSelectedItem();
			department.setTaxTable(taxTable);
			SaveDepartmentResponse response = new SaveDepartmentResponse();
			// The current user id from MobileApiHelper goes along with the entity, and the
			// returned entity, not the local one, becomes the response payload.
			try {
				DepartmentEntity result = MobileApiHelper.saveDepartment(pulsarApi,
						department, MobileApiHelper.getCurrentUserId(activity.getApplicationContext()));
				response.setDepartmentEntity(result);
			} catch(Exception ex) {
				try {
					ErrorReporter.reportError(activity.getApplicationContext(), ex, "department_save", null);
				} catch (Throwable ignored) {}
				response.setException(new UnexpectedServerException(ex));
			}
			boolean departmentSaved = response.getException() == null;
			// Only a successful save of an entity that reports itself new flags the returned copy
			// as a new instance.
			if(departmentSaved && department.isNewEntity()){
				response.getDepartmentEntity().setNewInstance(true);
			    boolean fromDbActivity = DepartmentActivity.this.getIntent().getBooleanExtra("FROM_DB_OP_ACTIVITY", false);
			    if(fromDbActivity == true) {
					DepartmentEntity newDepartment = response.getDepartmentEntity();
					List<DepartmentEntity> list = entityHolder.departments;
					// Index 1 leaves the list's first entry in place: [X, A, B] becomes [X, New,
					// A, B]. This only happens when the screen was opened from
					// DbOperationsActivity.
					if(list != null && newDepartment != null) {
						// insert just after the first entry of the list
						list.add(1, newDepartment);
					}
				}
			}
			android.util.Log.d("PulsarMobile", "DepartmentSaveTask:doInBackground: END ");
			return response;
		} 

		@Override
		public void onPostExecute(final SaveDepartmentResponse response) {
			android.util.Log.d("PulsarMobile", "DepartmentSaveTask:onPostExecute: START ");
			activity.showProgress(false);
			Intent intent = new Intent();
			CodedException exception = response.getException();
			if(exception == null) {
				// An edited department may have been renamed, so the cached list is sorted by name
				// again; a failure to get the list is ignored and the result is still returned.
				if(!response.getDepartmentEntity().isNewEntity()) {
					try {
						Collections.sort(dataManager.getDepartmentList(activity, false) , new app.ui.DepartmentNameComparator(this));
					} catch (CodedException e) {
					}
				}
				// DbOperationsActivity reads ExceptionExtra on RESULT_CANCELED; finish() delivers
				// whichever result was set.
				intent.putExtra("DepartmentExtra", response.getDepartmentEntity());
				activity.setResult(RESULT_OK, intent);
			} else {
				intent.putExtra("ExceptionExtra", exception);
				activity.setResult(RESULT_CANCELED, intent);
			} 
			activity.finish();
			android.util.Log.d("PulsarMobile", "DepartmentSaveTask:onPostExecute: END ");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.saveButton:
			// A blank name stops the save with a toast; otherwise the busy indicator is shown
			// before the task starts, and onPostExecute hides it with showProgress(false).
			if(validator.isTextBlank(departmentNameEdit)) {
				Toast.makeText(this, "Please enter department name", Toast.LENGTH_SHORT).show();
				return;
			} else { // calling async task
				SaveDepartmentTask task = new SaveDepartmentTask(this);
				super.showBusy();
				task.execute();
			}
			break;
		}
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		selectedDepartment = (DepartmentEntity)parent.getItemAtPosition(position);
		// A null item, or an entry whose name starts with "Select" or equals "none", clears the
		// form and the selection, so the next save creates a new department.
		if(selectedDepartment == null || selectedDepartment.getName().startsWith("Select") == true ||
				selectedDepartment.getName().equals("none") == true) {
			onNothingSelected(null);
			// set department object to null in case of action none selected
			selectedDepartment = null;
			return;
		}
		departmentNameEdit.setText(selectedDepartment.getName());
		// indexOfTaxTable turns the department's tax table into its position in the spinner.
		taxTableSpinner.setSelection(dataManager.indexOfTaxTable(selectedDepartment.getTaxTable()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		departmentNameEdit.setText("");
		int index = 2;  // default tax table
		taxTableSpinner.setSelection(index);
	}
}
