/*
 * Edits the global profit margin in the stored configuration. onCreate loads the configuration and
 * shows the current value. The update button parses the entered number, saves it through
 * ConfigurationStore, copies it into the cached configuration in the entity holder, and closes the
 * screen.
 */
package com.synetia.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;
import app.reference.DataManager;
import app.ui.ProgressActivity;

/**
 * Activity allowing the operator to view and set global configuration values.
 * Currently only the global profit margin is editable.
 */
public class GlobalValuesActivity extends ProgressActivity
        implements android.view.View.OnClickListener {

    public EditText globalProfitMarginEdit;
    public Button updateButton;
    public ConfigurationDto configuration;

    public app.reference.ConfigurationStore configService =
            DataManager.instance.getConfigStore();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_values);

        PulsarCompatUtils.addBackButton(this);

        globalProfitMarginEdit = (EditText) findViewById(R.id.globalProfitMargin);
        updateButton = (Button) findViewById(R.id.updateButton);
        updateButton.setOnClickListener(this);

        // Load the current configuration to populate the existing value
        configuration = configService.loadConfiguration(getApplicationContext());
        // With no stored configuration, the field stays empty and later updates are ignored.
        if (configuration != null) {
            globalProfitMarginEdit.setText(
                    configuration.getGlobalProfitMargin().toString());
        }
    }

    @Override
    public void onClick(android.view.View v) {
        if (v.getId() == R.id.updateButton) {
            // textValidator is inherited from the superclass; blank input leaves the screen open
            // without saving.
            if (textValidator.isTextBlank(globalProfitMarginEdit)) {
                return;
            }
            if (configuration == null) {
                return;
            }
            // Integer.valueOf turns "25" into 25 and throws NumberFormatException for text that is
            // not an int.
            Integer profitMargin = Integer.valueOf(globalProfitMarginEdit.getText().toString());
            configuration.setGlobalProfitMargin(profitMargin);
            configService.saveConfiguration(getApplicationContext(), configuration);
            // The cached copy is updated too, so screens reading the entity holder see the new
            // margin without reloading from the store.
            ConfigurationDto cached = DataManager.instance.getEntityHolder().configuration;
            if (cached != null) {
                cached.setGlobalProfitMargin(profitMargin);
            }
            // Close this activity
            finish();
        }
    }
}
