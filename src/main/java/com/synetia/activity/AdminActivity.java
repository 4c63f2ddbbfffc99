/*
 * Admin settings screen that edits the server connection stored through ConfigurationStore, and
 * can clear the cached offline login. onStart reads the stored configuration into the fields every
 * time the screen becomes visible; onClick writes them back and closes the screen. When no
 * configuration exists, one is created on the first save with a random UUID as its imei. That
 * value is reused on every later save, so the identifier stays the same across edits.
 */
package com.synetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;

import java.util.UUID;

public class AdminActivity extends Activity implements View.OnClickListener {
	public Button configureButton;
	public Button resetOfflineLoginButton;
	public EditText ipEditText;
	public EditText portEditText;
	public Spinner serverSpinner;
	public CheckBox showBackButtonCheckBox;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d("PulsarMobile", "AdminActivity:onCreate: START ");
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_admin);
		configureButton = findViewById(R.id.configureButton);
		configureButton.setOnClickListener(this);
		resetOfflineLoginButton = findViewById(R.id.resetOfflineLoginButton);
		resetOfflineLoginButton.setOnClickListener(this);

		ipEditText = findViewById(R.id.ipEditText);
		portEditText = findViewById(R.id.portEditText);
		serverSpinner = findViewById(R.id.serverSpinner);
		showBackButtonCheckBox = findViewById(R.id.showBackButtonCheckBox);
		PulsarCompatUtils.addBackButton(this);
		android.util.Log.d("PulsarMobile", "AdminActivity:onCreate: END ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the view id decides the action; the reset branch
		// returns before any configuration is touched.
		if (v.getId() == R.id.resetOfflineLoginButton) {
			// Clear cached local credential to force online login next time
			getApplicationContext().getApplicationContext()
				.getSharedPreferences("local_credential", MODE_PRIVATE)
				.edit().clear().apply();
			android.widget.Toast.makeText(this, "Offline login reset", android.widget.Toast.LENGTH_SHORT).show();
			return;
		}
		if (v.getId() != R.id.configureButton) {
			return;
		}
		String imei = null;
		DataManager dataManager = DataManager.instance;
		ConfigurationStore configService = dataManager.getConfigStore();
		ConfigurationDto configuration = configService
				.loadConfiguration(getApplicationContext());
		// With no stored configuration yet, the new object is also placed in the shared entity
		// holder, so other screens see it before anything reloads from the store.
		if (configuration == null) {
			configuration = new ConfigurationDto();
			ReferenceEntityHolder entityHolder = dataManager.getEntityHolder();
			entityHolder.configuration = configuration;
			// new record. set imei
			UUID uuid = UUID.randomUUID();
			imei = uuid.toString();
		} else {
			// Existing records keep their imei; only a first save generates one.
			imei = configuration.getImei();
		}
		String ip = ipEditText.getText().toString();
		String port = portEditText.getText().toString();
		// The selected item is cast to String, so the spinner adapter must hold String entries.
		String server = (String) serverSpinner.getSelectedItem();
		configuration.setImei(imei);
		configuration.setIp(ip);
		configuration.setPort(port);
		configuration.setServer(server);
		configuration.setShowBackButton(showBackButtonCheckBox.isChecked());
		// The store receives the same object that was created or loaded above, now holding every
		// field from the form.
		configService.saveConfiguration(getApplicationContext(), configuration);
		this.finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		DataManager dataManager = DataManager.instance;
		ConfigurationStore configService = dataManager.getConfigStore();
		ConfigurationDto configuration = configService
				.loadConfiguration(getApplicationContext());
		if (configuration != null) {
			ipEditText.setText(configuration.getIp());
			portEditText.setText(configuration.getPort());
			// The server name maps to a spinner position: null or "synetia" gives 0, and any other
			// name, such as "other", gives 1.
			int index = 0;
			if (configuration.getServer() != null) {
				if (configuration.getServer().equals("synetia")) {
					index = 0;
				} else {
					index = 1;
				}
			}
			serverSpinner.setSelection(index);
			showBackButtonCheckBox.setChecked(configuration.isShowBackButton());
		}
	}
}
