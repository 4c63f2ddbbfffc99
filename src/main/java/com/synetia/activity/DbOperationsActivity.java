/*
 * Menu screen for editing reference data: each button opens a list or edit screen, and the
 * department, mix-and-match and supplier screens are started for a result. Those child screens
 * receive FROM_DB_OP_ACTIVITY=true, which DepartmentActivity reads to add a newly saved department
 * to its cached list. Results come back to onActivityResult. It shows the error carried in
 * ExceptionExtra on cancel, or a success toast on OK, without telling the request codes apart.
 */
package com.synetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.sb.R;

import app.exception.CodedException;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.ui.ProgressActivity;
import app.ui.dialog.ErrorPresenter;

public class DbOperationsActivity extends ProgressActivity implements View.OnClickListener {
	public Button departmentButton;
	public Button listProductButton;
	public Button mixAndMatchButton;
	public Button supplierButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_db_operations);
		super.bindViews();
		//bind views
		listProductButton = (Button)findViewById(R.id.listProductButton);
		listProductButton.setOnClickListener(this);
		mixAndMatchButton = (Button)findViewById(R.id.mixAndMatchButton);
		mixAndMatchButton.setOnClickListener(this);
		departmentButton = (Button)findViewById(R.id.departmentButton);
		departmentButton.setOnClickListener(this);
		supplierButton = (Button)findViewById(R.id.supplierButton);
		supplierButton.setOnClickListener(this);

		// Hide Sync DB and Receive Sales buttons
		Button syncDBButton = (Button)findViewById(R.id.syncDBButton);
		if (syncDBButton != null) syncDBButton.setVisibility(View.GONE);
		Button receiveSalesButton = (Button)findViewById(R.id.receiveSalesButton);
		if (receiveSalesButton != null) receiveSalesButton.setVisibility(View.GONE);

		// Hide supplier button for the synetia server
		DataManager dataManager = DataManager.instance;
		ConfigurationStore configService = dataManager.getConfigStore();
		ConfigurationDto configuration = configService.loadConfiguration(getApplicationContext());
		// The supplier button stays visible when no configuration is stored.
		if (configuration != null) {
			if (configuration.getServer().equals("synetia")) {
				supplierButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.db_operations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child closed with the back key returns RESULT_CANCELED and null data, so only a cancel
		// that carries an Intent shows an error; DepartmentActivity puts its CodedException under
		// "ExceptionExtra".
		if (resultCode == RESULT_CANCELED) {
			android.util.Log.d("PulsarMobile", "DbOperationsActivity:onActivityResult: RESULT CANCELLED ");
			if(data != null) {
                CodedException exception = (CodedException)data.getSerializableExtra("ExceptionExtra");
                ErrorPresenter.forContext(this).showError(exception.getExceptionMessage());
            }
		}
		if (resultCode == RESULT_OK) {
			Toast.makeText(getApplicationContext(), "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.listProductButton:
			// The product list opens through the inherited openActivity, not through
			// startActivityForResult like the other three.
			openActivity(ProductListActivity.class);
			break;
		case R.id.mixAndMatchButton:
			intent = new Intent(this,MixAndMatchActivity.class);
			intent.putExtra("FROM_DB_OP_ACTIVITY", true);
			// The request codes 1000, 2000 and 3000 differ per screen, but onActivityResult does
			// not look at them.
			this.startActivityForResult(intent, 2000);
			break;
		case R.id.departmentButton:
			intent = new Intent(this,DepartmentActivity.class);
			intent.putExtra("FROM_DB_OP_ACTIVITY", true);
			this.startActivityForResult(intent, 1000);
			break;
		case R.id.supplierButton:
			intent = new Intent(this,SupplierActivity.class);
			intent.putExtra("FROM_DB_OP_ACTIVITY", true);
			this.startActivityForResult(intent, 3000);
			break;

		default:
			break;
		}	
	}
}
