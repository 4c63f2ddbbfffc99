/*
 * Runs the product scan screen: a barcode typed into the barcode field or read by the camera
 * scanner starts a ProductQueryTask, while department, mix-and-match, supplier and lookup-table
 * lookups load in the background. The camera path leaves through the scanner, and onActivityResult
 * relaunches this activity with the barcode as an extra; onCreate of the new instance then queries
 * it if camera mode is on. When an existing product arrives in the intent, the scan controls are
 * hidden, and the form is filled only after all four lookups have reported back. The camera-mode
 * checkbox is saved to the stored configuration on each toggle.
 */
package com.synetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;
import com.synetia.plugin.data.domain.dvo.response.FindDepartmentResponse;
import com.synetia.plugin.data.domain.dvo.response.FindMixAndMatchResponse;
import com.synetia.plugin.data.domain.dvo.response.LookupTablesResponse;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.ui.ProductActivity;
import app.reference.DataManager;
import app.reference.ConfigurationStore;
import app.async.DepartmentAsync;
import app.async.LookupTablesAsync;
import app.async.MixAndMatchAsync;
import app.async.ProductQueryTask;
import app.async.SupplierAsync;
import app.printer.ErrorReporter;
import app.ui.dialog.ErrorPresenter;
import pulsar.product.form.ProductFormHelper;

public class ScanBarcodeActivity extends ProductActivity implements View.OnKeyListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Form mapper used once the lookups finish to copy the product into the screen fields.
	 */
	public ProductFormHelper screenMapper = DataManager.instance.getSupportHelper();
	public ConfigurationStore configService;
    /**
     * Loaded in onCreate before the checkbox listener can fire; onCheckedChanged changes and saves
     * this same object.
     */
    public ConfigurationDto scannerConfiguration;

	public Button scanNextButton;
	public CheckBox cameraScannerCheckBox;

	public ScanBarcodeActivity() {
		super();
		// DataManager is initialised before the configuration store is read from it.
		DataManager.instance.initialise();
		this.configService = DataManager.instance.getConfigStore();
	} 

	/**
	 * Handles only the scanner's request code and passes every other result to the superclass
	 * alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("PulsarMobile", "BarcodeIntentHandler:onActivityResult: START ");
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			// A non-null result with null contents, such as a scan the user backed out of, does
			// nothing; only a null parse result shows the error.
			if (scanResult != null) {
				// handle scan result
				String scanContent = scanResult.getContents();
				if (scanContent != null) {
					String scanFormat = scanResult.getFormatName();
					Log.d("PulsarMobile", "Scan content " + scanContent + " scanFormat " + scanFormat);

					// Restarts this screen with the barcode and its format as extras and finishes
					// the current one, so the query runs from a fresh onCreate.
					Intent newIntent = new Intent(this, ScanBarcodeActivity.class);
					newIntent.putExtra("BARCODE_VALUE", scanContent);
					newIntent.putExtra("BARCODE_FORMAT", scanFormat);

					startActivity(newIntent);
					this.finish();
				}
			} else {
				// Handle cancel
				ErrorPresenter.forContext(this).showError("No scan data received!");
			}
		}

		Log.d("PulsarMobile", "BarcodeIntentHandler:onActivityResult: END ");
	}

	/**
	 * Reads the checkbox itself rather than the isChecked argument, and writes the configuration
	 * back on every change.
	 */
	public void onCheckedChanged(CompoundButton vw, boolean isChecked) {
		scannerConfiguration.setCameraScannerActive(cameraScannerCheckBox.isChecked());
		this.configService.saveConfiguration(getApplicationContext(), scannerConfiguration);
	}

	public void onClick(View vw) {
		Log.d("PulsarMobile", "ScanBarcodeActivity scanning starts!");
		// The superclass gets the click first; the scan-next button is then handled here.
		super.onClick(vw);

		if (vw.getId() == R.id.scanNextButton) {
			// Camera mode opens the scanner, whose answer arrives in onActivityResult; otherwise
			// the button clears the form for the next item.
			if (cameraScannerCheckBox.isChecked()) {
				// scan using camera
				Log.d("PulsarMobile", "ScanBarcodeActivity:onClick: SCAN BARCODE");
				IntentIntegrator scanIntegrator = new IntentIntegrator(this);
				scanIntegrator.initiateScan();
			} else {
				// next item
				super.resetForm(true);
			}
		}

		Log.d("PulsarMobile", "ScanBarcodeActivity scanning stops!");
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.d("PulsarMobile", "ScanBarcodeActivity:onCreate: START ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_barcode);

		try {
			// Sets up the inherited views, including barcodeField and saveAndNextButton, which are
			// used below.
			super.initViews(true);

			scanNextButton = findViewById(R.id.scanNextButton);
			cameraScannerCheckBox = findViewById(R.id.cameraScannerActive);
			cameraScannerCheckBox.setOnCheckedChangeListener(this);
			scanNextButton.setOnClickListener(this);
			barcodeField.setOnKeyListener(this);

			// This must run before setChecked, because the listener is already attached.
			// setChecked calls onCheckedChanged when the state changes, and that method
			// dereferences scannerConfiguration.
			this.scannerConfiguration = this.configService.loadConfiguration(getApplicationContext());
			cameraScannerCheckBox.setChecked(scannerConfiguration.isCameraScannerActive());

			// read product data from intent
    		product = (ProductEntity) this.getIntent().getSerializableExtra("PRODUCT");
    		if (product != null) {
    			// lookups run in background; the form is populated once all four have finished
    			final int[] remaining = {4};
    			final Runnable onAllDone = new Runnable() {
					@Override
					public void run() {
						// Each completed or cancelled lookup lowers the count, 4 to 3 to 2 to 1;
						// only the call that reaches 0 goes on to fill the form.
						if (--remaining[0] != 0) return;

						try {
							ScanBarcodeActivity.this.screenMapper.populateForm(
									ScanBarcodeActivity.this, ScanBarcodeActivity.this.product);
						} catch (Throwable ex) {
							Log.w("PulsarMobile",
									"ScanBarcodeActivity:mapToScreen failed", ex);
						}
						// Kept in its own try so the controls are re-enabled even when populating
						// the form threw.
						try {
							// final step - re-enable controls
							ScanBarcodeActivity.this.setFormEnabled(true);
						} catch (Throwable ex) {
							Log.w("PulsarMobile",
									"ScanBarcodeActivity:toggleComponents failed", ex);
						}
					}
				};

				// Each lookup calls onAllDone in a finally block, so a failing superclass callback
				// still counts toward the four.
				new DepartmentAsync(this) {
					@Override
					public void onPostExecute(FindDepartmentResponse response) {
						try {
							super.onPostExecute(response);
						} finally {
							onAllDone.run();
						}
					}

					@Override
					public void onCancelled() {
						try {
							super.onCancelled();
						} finally {
							onAllDone.run();
						}
					}
				}.execute(new String[0]);

				new MixAndMatchAsync(this) {
					@Override
					public void onPostExecute(FindMixAndMatchResponse response) {
						try {
							super.onPostExecute(response);
						} finally {
							onAllDone.run();
						}
					}

					@Override
					public void onCancelled() {
						try {
							super.onCancelled();
						} finally {
							onAllDone.run();
						}
					}
				}.execute(new String[0]);

				new SupplierAsync(this) {
					@Override
					public void onPostExecute(BaseFindResponse response) {
						try {
							super.onPostExecute(response);
						} finally {
							onAllDone.run();
						}
					}

					@Override
					public void onCancelled() {
						try {
							super.onCancelled();
						} finally {
							onAllDone.run();
						}
					}
				}.execute(new String[0]);

				new LookupTablesAsync(this, Boolean.TRUE) {
					@Override
					public void onPostExecute(LookupTablesResponse response) {
						try {
							super.onPostExecute(response);
						} finally {
							onAllDone.run();
						}
					}

					@Override
					public void onCancelled() {
						try {
							super.onCancelled();
						} finally {
							onAllDone.run();
						}
					}
				}.execute(new String[0]);

				// product already exists: hide the scan controls
			    scanNextButton.setVisibility(View.GONE);
		    	// Scanning and save-and-next are hidden because this screen shows an existing
		    	// product.
		    	cameraScannerCheckBox.setVisibility(View.GONE);
		    	saveAndNextButton.setVisibility(View.GONE);
			} else {
				// no product given, so start all lookups in background 
				new DepartmentAsync<>(this, Boolean.TRUE, Boolean.TRUE).execute(new String[0]);
				new MixAndMatchAsync<>(this, Boolean.TRUE, Boolean.TRUE).execute(new String[0]);
				new SupplierAsync<>(this).execute(new String[0]);
				new LookupTablesAsync<>(this).execute(new String[0]);

				// camera scan mode - check for barcode and scan if any exists
				if (cameraScannerCheckBox.isChecked()) {
					String barcode = this.getIntent().getStringExtra("BARCODE_VALUE");
					// A barcode is present when the camera scan relaunched this activity through
					// onActivityResult.
					if (barcode != null && !barcode.isEmpty()) {
						// loading progress bar
						this.showBusy();

						// scan if we have the data
						new ProductQueryTask<>(this, barcode).execute(new String[0]);
					}
				}
			}			
		} catch (Throwable e) {
            // Reporting the problem, otherwise it is swallowed by the OS
            // w/o any trace
            try {ErrorReporter.reportError(getApplicationContext(), e, "scan_onCreate", null);} catch (Throwable inner) {/*ignore*/}
            // Notify user after the error has been reported
        	try {ErrorPresenter.forContext(this).showError("Error opening Scan screen: " + e.getMessage());} catch (Throwable inner) {/*ignore*/}
		} 
		Log.d("PulsarMobile", "ScanBarcodeActivity:onCreate: END ");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Reacts to Enter on the barcode field for any action other than key-up, so one press starts
	 * the query only once.
	 */
	public boolean onKey(View vw, int keyCode, KeyEvent keyEvent) {
		if (vw.getId() == barcodeField.getId() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& keyEvent.getAction() != KeyEvent.ACTION_UP) {
			String barcode = barcodeField.getText().toString();
			if (barcode != null && !barcode.equals("")) {
				// Clears the form before querying, without the full reset used by the scan-next
				// button.
				super.resetForm(false);

				// loading bar here!
				showBusy();

				// scan
				new ProductQueryTask<>(this, barcode).execute(new String[0]);
			}
		}
		// Returning false leaves the key event to the field's default handling.
		return false;
	}

}
