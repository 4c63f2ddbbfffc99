/*
 * Shows and saves the printer and receipt settings. onStart fills the widgets from a
 * ConfigurationDto taken from the entity holder or the config store, and the save button writes
 * the widgets back into that same object, stores it and closes the screen. The type label in
 * selectedPrinterType decides which fields are visible, through updateAddressField and
 * updateOptionalFields; these run from the spinner listener, onCreate and onStart. Addresses move
 * between the edit box, lastTypedAddress, lastValidatedAddress and a default SharedPreferences
 * key, so a typed address survives type switches and reopening the screen. The test button builds
 * a calibration header and byte samples on the UI thread, then hands them to a TestPrintTask on a
 * new HandlerThread; printTestPage, which takes the same arguments, sends the output and restores
 * the button through runOnUiThread.
 */
package com.synetia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

import app.reference.DataManager;
import app.printer2.BluetoothPrinter;
import app.ui.ProgressActivity;
import app.ui.TestPrintTask;

import java.util.regex.Pattern;

/**
 * Acts as the click listener for its three buttons, and onClick dispatches on the view id. The
 * widget fields are bound in onCreate after setContentView and are null before that, so neither
 * update method may run earlier.
 */
public class SetupActivity extends ProgressActivity implements View.OnClickListener
{
	public Switch enableMobilePrinterSwitch;
	public Spinner printerTypeSpinner;
	public LinearLayout printerAddressLayout;
	public EditText printerAddressEdit;
	public Button confPrinterSetupButton;
	public Button globalValuesButton;
	/**
	 * Shown only for the types that updateOptionalFields accepts. onStart and onClick read or
	 * write it only while it is visible, and a hidden field is saved as an empty string.
	 */
	public EditText lineQuantityEdit;
	public TextView lineQuantityLabel;
	public EditText titleEdit;
	public CheckBox printMixMatchBox;
	public CheckBox bigPricePrintoutBox;
	public CheckBox printUnitAndQuantityBox;
	public CheckBox selBlackBackgroundBox;
	public Button testPrintButton;
	public TextView receiptCharsPerLineLabel;
	/**
	 * Parsed as an int on save. Blank, non-numeric or non-positive input is stored as 0, and
	 * onStart shows 0 as an empty box.
	 */
	public EditText receiptCharsPerLineEdit;

	/**
	 * Display labels for the currency spinner, index-aligned with currencyCodes. The spinner
	 * position picked from these labels is used directly as an index into currencyCodes on save,
	 * so both arrays must keep the same length and order.
	 */
	public static final String[] currencyLabels = {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
            ""
	};
	/**
	 * Values saved as the currency encoding. onStart selects the first index whose code equals the
	 * stored value and leaves the spinner where it is when nothing matches.
	 */
	public static final String[] currencyCodes = {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
            ""
	};
	/**
	 * Each position in this spinner maps one-to-one onto currencyLabels and currencyCodes, through
	 * the adapter set up in onCreate.
	 */
	public Spinner currencyEncodingSpinner;

	// --- State Variables ---
	public final String[] printerTypeOptions = {
			"Epson TM-P60",
			"Epson TM-P20",
			"Bluetooth Printer",
			"Zebra (ZPL)",
			"Inner Printer",
			""
	};

	/**
	 * Holds an entry of printerTypeOptions, or null. It is saved verbatim as the device type and
	 * compared by exact string everywhere below, so renaming an option means changing each
	 * comparison. A stored label that no longer matches falls back to the first option in onStart.
	 */
	public String selectedPrinterType;
	/**
	 * Filled when a type change hides the address box, and when an address is loaded from the
	 * config. updateAddressField puts it back into an empty box before it tries
	 * lastValidatedAddress.
	 */
	public String lastTypedAddress = ""; // Stores the last address the user typed
	/**
	 * Mirrored in the default SharedPreferences under last_validated_address_preference. It is
	 * read in onCreate and rewritten whenever onStart or a save sees an address that passes
	 * addressPattern.
	 */
	public String lastValidatedAddress = ""; // Stores the last valid address (can be persisted)

	// Regex
	public static final Pattern addressPattern = Pattern.compile("");

	/**
	 * Binds the widgets and wires both spinners and the listeners. It then forces an initial type,
	 * so the visibility methods run once before onStart fills in values. lastValidatedAddress is
	 * read before the update calls because updateAddressField may copy it into an empty address
	 * box.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("PulsarMobile", "SetupActivity:onCreate: START");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		// ----------------------------------------
		// Add the back button
		// ----------------------------------------
		PulsarCompatUtils.addBackButton(this);

		// --- Find Views ---
		enableMobilePrinterSwitch = findViewById(R.id.enableMobilePrinterSwitch);
		printerTypeSpinner = findViewById(R.id.printerTypeSpinner);
		printerAddressLayout = findViewById(R.id.printerAddressLayout);
		printerAddressEdit = findViewById(R.id.printerAddressEditText);
		confPrinterSetupButton = findViewById(R.id.confPrinterSetupButton);
		globalValuesButton = findViewById(R.id.globalValuesButton);
		lineQuantityEdit = findViewById(R.id.lineQuantityOnPrinterEditText);
		lineQuantityLabel = findViewById(R.id.lineQuantityOnPrinterEditTextLabel);
		titleEdit = findViewById(R.id.titleEditText);
		printMixMatchBox = findViewById(R.id.printMixMatch);
		bigPricePrintoutBox = findViewById(R.id.bigPricePrintout);
		printUnitAndQuantityBox = findViewById(R.id.printUnitAndQuantity);
		selBlackBackgroundBox = findViewById(R.id.selBlackBackground);
		// ----------------------------------------
		//  Add our Test → Print button
		// ----------------------------------------
		testPrintButton=findViewById(R.id.testPrintButton);
		receiptCharsPerLineLabel = findViewById(R.id.receiptCharsPerLineLabel);
		receiptCharsPerLineEdit = findViewById(R.id.receiptCharsPerLineEditText);
		currencyEncodingSpinner = findViewById(R.id.currencyEncodingSpinner);
		// The adapter shows currencyLabels. Only the position is read back, in onClick, to index
		// currencyCodes.
		ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, currencyLabels);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencyEncodingSpinner.setAdapter(currencyAdapter);

		// --- Set Listeners ---
		confPrinterSetupButton.setOnClickListener(this);
		globalValuesButton.setOnClickListener(this);
		testPrintButton.setOnClickListener(this);
		// Load last validated address
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lastValidatedAddress = prefs.getString("last_validated_address_preference", "");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, printerTypeOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		printerTypeSpinner.setAdapter(adapter);
		// Fires when the user picks a type and also after programmatic setSelection calls such as
		// those in onStart. Each firing re-runs both visibility methods, which stash or restore
		// the address box.
		printerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same array the adapter was built from, so it is always in
				// range.
				selectedPrinterType = printerTypeOptions[position]; // Get value from array by position
				Log.d("PulsarMobile", "Selected Printer Type: " + selectedPrinterType);
				updateAddressField(selectedPrinterType); // Update UI fields based on type
				updateOptionalFields(selectedPrinterType);
			}

			// Resets to the first option and re-syncs the spinner. The null branch applies only if
			// printerTypeOptions were empty.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Handle case where nothing is selected (e.g., select first or clear)
				if (printerTypeOptions.length > 0) {
					selectedPrinterType = printerTypeOptions[0]; // Default to first
					printerTypeSpinner.setSelection(0); // Reflect this in the spinner
					updateAddressField(selectedPrinterType);
					updateOptionalFields(selectedPrinterType);
				} else {
					selectedPrinterType = null;
					updateAddressField(null);
					updateOptionalFields(null);
				}
			}
		});

		// Listener to clear error when user types
		printerAddressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any error set by validateAddress is dropped as soon as the text changes, so the
				// message shows only until the next edit.
				if (printerAddressEdit.getError() != null) {
					printerAddressEdit.setError(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Hide the global values button for the "print" role
		if (DataManager.instance.getEntityHolder().user.getRole().equalsIgnoreCase("print")){
			// The role comparison ignores case, so any capitalisation of the role hides the
			// button. getRole() must return non-null here, since it is dereferenced directly.
			globalValuesButton.setVisibility(View.GONE);
		}

		// Set initial value for the spinner if not already set
		if (printerTypeOptions.length > 0 && selectedPrinterType == null) {
			// On a fresh create selectedPrinterType is still null, so this picks the first option.
			// onStart later replaces it with the stored type.
			selectedPrinterType = printerTypeOptions[0];
			printerTypeSpinner.setSelection(0); // Sync visual selection
		}
		// Initial UI update based on default selection (done in spinner's onItemSelected usually)
		updateAddressField(selectedPrinterType);
		// Calling both update methods here, rather than waiting for the spinner callback, settles
		// field visibility before onStart checks it.
		updateOptionalFields(selectedPrinterType);
		Log.d("PulsarMobile", "SetupActivity:onCreate: END"); // Log completion of onCreate
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) return true;
		return super.onOptionsItemSelected(item);
	}

	// Restore saved configuration into the UI
	@Override
	public void onStart()
	{
		// Runs every time the activity becomes visible again, for example on return from
		// GlobalValuesActivity, so unsaved edits are replaced by the configuration each time.
		super.onStart();
		// Resolves the configuration in three steps: the in-memory one in the entity holder, else
		// the stored one, else a new object with defaults. In the last two cases the result is put
		// back into the entity holder, so onClick later edits this same instance.
		ConfigurationDto config = DataManager.instance.getEntityHolder().configuration;
		int index;

		if (config == null) {
			// Try to load the stored configuration
			config = DataManager.instance.getConfigStore().loadConfiguration(getApplicationContext());
			if (config != null) {
				DataManager.instance.getEntityHolder().configuration = config;
			} else {
				// Nothing cached or stored, create a new default one
				config = new ConfigurationDto();
				// Apply default values to the new config object
				config.setMobilePrinterOn(true); // Default for switch
				config.setPrintMixMatch(true);
				config.setBigPricePrintout(true);
				config.setPrintUnitAndQuantity(false);
				DataManager.instance.getEntityHolder().configuration = config; // Store the new default config
			}
		}

		// Load Mobile Printer On state
		enableMobilePrinterSwitch.setChecked(config.isMobilePrinterOn());
		Log.d("PulsarMobile", "Loaded MobilePrinterOn state: " + config.isMobilePrinterOn());

		// Load Printer Type (stored as the label from printerTypeOptions)
		String savedPrinterType = config.getPrinterDeviceType();
		// This stored label is absent from printerTypeOptions, so it is renamed to the Inner
		// Printer entry so that the search below finds it.
		if ("Sunmi Internal".equals(savedPrinterType)) savedPrinterType = "Inner Printer";

		if (savedPrinterType != null && !savedPrinterType.isEmpty()) {
			int foundIndex = -1;
			// Exact, case-sensitive label search; foundIndex stays -1 when no entry matches.
			for (index = 0; index < printerTypeOptions.length; index++) {
				if (printerTypeOptions[index].equals(savedPrinterType)) {
					foundIndex = index;
					break;
				}
			}

			if (foundIndex != -1) {
				printerTypeSpinner.setSelection(foundIndex);
				// Set directly because the spinner listener runs later, and the update calls below
				// need the type now.
				selectedPrinterType = savedPrinterType; // Keep this for your internal state
			} else {
				// Saved type not found in current options, fallback to first
				printerTypeSpinner.setSelection(0);
				if (printerTypeOptions.length > 0) {
					selectedPrinterType = printerTypeOptions[0];
				} else {
					selectedPrinterType = null;
				}
				Log.w("PulsarMobile", "Saved printer type '" + savedPrinterType + "' not found in current options. Defaulting to first available.");
			}
		} else {
			// No saved type, or it's null, so default to the first option from printerTypeOptions
			if (printerTypeOptions.length > 0) {
				printerTypeSpinner.setSelection(0);
				selectedPrinterType = printerTypeOptions[0];
			} else {
				selectedPrinterType = null;
				Log.w("PulsarMobile", "No saved printer type and no printer options available.");
			}
		}

		//selectedPrinterType is crucial here, ensure it's correctly set above before calling updateAddressField
		updateAddressField(selectedPrinterType);
		// Visibility must be settled before the address and optional fields are loaded, because
		// each of those steps checks whether its field is visible.
		updateOptionalFields(selectedPrinterType);

		String address = config.getPrinterAddress();
		// The stored address is shown only when the current type shows an address box. When it
		// fully matches addressPattern it also becomes lastValidatedAddress and is written to the
		// preference.
		if (address != null && !address.isEmpty() && printerAddressLayout.getVisibility() == View.VISIBLE) {
			printerAddressEdit.setText(address);
			lastTypedAddress = address;
			if (addressPattern.matcher(address).matches()){
				lastValidatedAddress = address;
				// Persist this if it's considered a "last valid" setting
				SharedPreferences prefsToSave = PreferenceManager.getDefaultSharedPreferences(this);
				prefsToSave.edit().putString("last_validated_address_preference", address).apply();
			}
		} else if (printerAddressLayout.getVisibility() == View.VISIBLE && !lastValidatedAddress.isEmpty()) {
			// If layout is visible but no address in config, and a last validated one exists, show it
			printerAddressEdit.setText(lastValidatedAddress);
			// With a visible box and no stored address, the remembered valid address is shown. It
			// is also recorded as typed, so a later type switch keeps it.
			lastTypedAddress = lastValidatedAddress;
		} else {
			// The box is emptied when it is hidden or there is nothing to show.
			printerAddressEdit.setText("");
		}

		// Load Optional Fields
		if (lineQuantityEdit.getVisibility() == View.VISIBLE) { // Check if relevant for current loaded printer type
			String lqop = config.getLineQuantityOnPrinter();
			if (lqop != null && !lqop.isEmpty()) {
				lineQuantityEdit.setText(lqop);
			} else {
				// 3 is the same default that updateOptionalFields puts into an empty visible box.
				lineQuantityEdit.setText("3"); // Default if not previously set and visible
			}
		} else {
			lineQuantityEdit.setText(""); // Clear if not visible
		}

		if (receiptCharsPerLineEdit != null && receiptCharsPerLineEdit.getVisibility() == View.VISIBLE) {
			int chars = config.getReceiptCharsPerLine();
			// A stored value of 0 or less means unset and shows as an empty box. The box is left
			// untouched while hidden.
			receiptCharsPerLineEdit.setText(chars > 0 ? String.valueOf(chars) : "");
		}

		// ----------------------------------------
		// Load Title & Auto Print Settings
		// ----------------------------------------
		if (config.getTitle() != null) {
			titleEdit.setText(config.getTitle());
		} else {
			titleEdit.setText("");
		}

		printMixMatchBox.setChecked(config.isPrintMixMatch());
		bigPricePrintoutBox.setChecked(config.isBigPricePrintout());
		printUnitAndQuantityBox.setChecked(config.isPrintUnitAndQuantity());
		selBlackBackgroundBox.setChecked(config.isSelBlackBackground());

		String encoding = config.getCurrencyEncoding();
		if (encoding != null) {
			// Picks the first code equal to the stored encoding. With no match the spinner keeps
			// its current position, and onClick then saves that position's code.
			for (int i = 0; i < currencyCodes.length; i++) {
				if (currencyCodes[i].equals(encoding)) {
					currencyEncodingSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Test print PLAIN-TEXT including a currency
	 * using the selected encoding.
	 */
	public void printTestPage(String header,
							   byte[] sample1, byte[] sample2, byte[] sample3, byte[] sample4,
							   byte[] sample5, byte[] sample6, byte[] sample7, byte[] sample8,
							   byte[] sample9,
							   String address, Handler handler,
							   HandlerThread handlerThread, boolean paxPrinter) {
		// Expects to run off the UI thread, since every widget change goes through runOnUiThread.
		// Each exit path schedules handlerThread.quitSafely four seconds later: either just before
		// an early return or at the bottom of the method. This stops the worker thread that
		// onClick started.
		try {
			// --------------------------------------
			//  Assemble final payload (text + feed + cut)
			// --------------------------------------
			byte[] payload = PulsarCompatUtils.concatByteArrays(
					PulsarCompatUtils.getInitPrinterCommand(),
					PulsarCompatUtils.getAlignLeftCommand(),
					PulsarCompatUtils.getResetPrintModeCommand(),
					header.getBytes(""),
					sample1, sample2,
					sample3, sample4,
					sample5, sample6,
					sample7, sample8,
					sample9,
					PulsarCompatUtils.createNewlines(3),
					PulsarCompatUtils.getCutPaperCommand()
			);

			// One of three paths runs. The label-string path runs when the type is
			// printerTypeOptions[3], the header-plus-barcode path when paxPrinter is set, and the
			// raw byte payload path otherwise. The payload above is built on every call, but only
			// the last branch sends it.
			if ("Zebra (ZPL)".equals(selectedPrinterType)) {
				// 1) Build the ZPL label
				StringBuilder z = new StringBuilder();
				z.append("")
						.append("")
						.append("");

				// 2) Column calibration text – using y cursor
				int[] widths = {};
				// Vertical cursor for the label. Each calibration line moves it down 22, and the
				// fixed gaps below add 10, 40, 35 and 60. For example, two width entries put their
				// lines at 90 and 112, and the following elements at 144, 184, 219 and 279.
				int yText = 90;
				for (int w : widths) {
					String digits = String.valueOf(w);
					// Each line is exactly w characters long: w minus the digit count of '='
					// signs, then the digits. For example, w = 32 gives 30 '=' signs followed by
					// 32.
					int numSymbols = w - digits.length();
					StringBuilder line = new StringBuilder();
					for (int s = 0; s < numSymbols; s++) line.append('=');
					line.append(digits);

					z.append("")
							.append(yText)
							.append("")
							.append(line)
							.append("");
					yText += 22;
				}

				yText += 10; // small gap
				z.append("")
						.append(yText)
						.append("");

				yText += 40; // gap
				z.append("")
						.append(yText)
						.append("");

				yText += 35; // medium gap
				z.append("")
						.append(yText)
						.append("");

				yText += 60; // another gap

				z.append("")
						.append(yText)
						.append("")
						.append("");

				// 3) Send to printer (raw ZPL)
				byte[] bytes = z.toString().getBytes("UTF-8");

				// 4) Connect
				if (!BluetoothPrinter.connect(this, address)) {
					// On a failed connect the button is restored without a toast. The worker quit
					// is scheduled here because the return skips the one at the end of the method.
					runOnUiThread(() -> {
						testPrintButton.setEnabled(true);
						testPrintButton.setText("Test Print (Calibrate Width)");
					});
					handler.postDelayed(handlerThread::quitSafely, 4000);
					return;
				}

				// 5) Send
				BluetoothPrinter.write(bytes);
			}
				else if (paxPrinter) {   // PAX BARCODE

					// Header
					PulsarCompatUtils.printText(this, header);

					// Generate and print EAN-13 barcode bitmap
					try {
						// The 13-digit string is encoded as EAN-13 with a requested size of 300 by
						// 80. The bitmap below takes its size from the resulting matrix rather
						// than assuming these numbers.
						String barcodeData = "1234567890128";
						MultiFormatWriter mfw = new MultiFormatWriter();
						BitMatrix bm = mfw.encode(barcodeData, BarcodeFormat.EAN_13, 300, 80);

						int w = bm.getWidth();
						int h = bm.getHeight();
						Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						// Copies each set module as a black pixel and each clear one as white.
						// That is one setPixel call per pixel, 24,000 calls for a 300 by 80
						// matrix.
						for (int x = 0; x < w; x++) {
							for (int y = 0; y < h; y++) {
								bmp.setPixel(x, y, bm.get(x, y) ? Color.BLACK : Color.WHITE);
							}
						}
						PulsarCompatUtils.printBitmap(this, bmp);
						// The bitmap is recycled right after printBitmap returns, so that call
						// must be finished with the pixels by then.
						bmp.recycle();
						PulsarCompatUtils.printText(this, "");
					} catch (Exception e) {
						// Barcode errors are logged and printed as text instead of reaching the
						// outer catch, so this path still ends with the success toast.
						Log.e("PulsarMobile", "PAX test barcode failed", e);
						PulsarCompatUtils.printText(this, "\nBarcode test failed: " + e.getMessage() + "\n\n");
					}
				}
				else {
					// 5) Connect
					if (!BluetoothPrinter.connect(this, address)) {
						// Same recovery as in the label branch: the button is restored and the
						// quit is scheduled before returning.
						runOnUiThread(() -> {
							testPrintButton.setEnabled(true);
							testPrintButton.setText("Test Print (Calibrate Width)");
						});
						handler.postDelayed(handlerThread::quitSafely, 4000);
						return;
					}
					// 6) Send, reconnect once on failure
					try {
						// A failed write gets one retry on a fresh connection. A failed reconnect
						// or a failed second write is thrown to the outer catch and shown as a
						// failure toast.
						BluetoothPrinter.write(payload);
					} catch (Exception e) {
						BluetoothPrinter.disconnect(this);
						if (!BluetoothPrinter.connect(this, address)) {
							throw new Exception("Could not connect to printer");
						}
						BluetoothPrinter.write(payload);
					}
				}
				// 7) UI
				runOnUiThread(() -> {
					// Reached by all three branches after sending, including the barcode branch
					// when its barcode step failed.
					testPrintButton.setEnabled(true);
					testPrintButton.setText("Test Print (Calibrate Width)");
					Toast.makeText(SetupActivity.this, "Test print sent", Toast.LENGTH_SHORT).show();
				});
		} catch (Exception e) {
			// Any exception from building the payload, connecting or writing lands here. The
			// button is re-enabled and the message shown, then execution falls through to the quit
			// below.
			Log.e("PulsarMobile", "SetupActivity: test print failed", e);
			runOnUiThread(() -> {
				testPrintButton.setEnabled(true);
				testPrintButton.setText("Test Print (Calibrate Width)");
				Toast.makeText(SetupActivity.this, "Test print failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			});
		}
		// Runs after both the success path and the catch; the early returns above post their own
		// quit instead.
		handler.postDelayed(handlerThread::quitSafely, 4000);
	}

	// --- UI Update Methods ---
	public final void updateOptionalFields(String selectedType)
	{
		// The fields are shown for the four labels listed here; any other label, null included,
		// hides the line count, the characters-per-line field and the test button. With the test
		// button hidden, those types cannot start a test print.
		boolean show = "Inner Printer".equals(selectedType)
				|| "Bluetooth Printer".equals(selectedType)
				|| "Zebra (ZPL)".equals(selectedType)
				|| "".equals(selectedType);
		if (show) {
			// The label, the characters-per-line views and the test button are null-checked, but
			// lineQuantityEdit is used directly, so it must exist in the layout.
			if (lineQuantityLabel != null) lineQuantityLabel.setVisibility(View.VISIBLE);
			lineQuantityEdit.setVisibility(View.VISIBLE);
			String currentText = lineQuantityEdit.getText().toString();
			// Switching to a type that shows the field starts an empty line count at 3 rather than
			// blank.
			if (currentText.isEmpty()) {
				lineQuantityEdit.setText("3");
			}
			if(receiptCharsPerLineLabel != null) receiptCharsPerLineLabel.setVisibility(View.VISIBLE);
			if(receiptCharsPerLineEdit != null) receiptCharsPerLineEdit.setVisibility(View.VISIBLE);

			if (testPrintButton != null) testPrintButton.setVisibility(View.VISIBLE);

		} else {
			if (lineQuantityLabel != null) lineQuantityLabel.setVisibility(View.GONE);
			lineQuantityEdit.setVisibility(View.GONE);
			if(receiptCharsPerLineLabel != null) receiptCharsPerLineLabel.setVisibility(View.GONE);
			if(receiptCharsPerLineEdit != null) receiptCharsPerLineEdit.setVisibility(View.GONE);
			if (testPrintButton != null) testPrintButton.setVisibility(View.GONE);

		}
	}


	/**
	 * Shows the address box for printerTypeOptions[0] to [3] and hides it otherwise. Showing never
	 * overwrites text already in the box; an empty box is filled from lastTypedAddress, then from
	 * lastValidatedAddress. Hiding stashes any trimmed text in lastTypedAddress and clears the box
	 * and its error. For example, an address typed for the Bluetooth type survives a switch to
	 * Inner Printer and back.
	 */
	public final void updateAddressField(String selectedType)
	{
		String currentTextInBox = printerAddressEdit.getText().toString().trim();

		boolean needsAddressField = "Epson TM-P60".equals(selectedType)
				|| "Epson TM-P20".equals(selectedType)
				|| "Bluetooth Printer".equals(selectedType)
				|| "Zebra (ZPL)".equals(selectedType);

		if (needsAddressField) {
			printerAddressLayout.setVisibility(View.VISIBLE);
			if (currentTextInBox.isEmpty()) {
				if (!lastTypedAddress.isEmpty()) {
					printerAddressEdit.setText(lastTypedAddress);
				} else if (!lastValidatedAddress.isEmpty()) {
					printerAddressEdit.setText(lastValidatedAddress);
				}
			}
		} else if ("Inner Printer".equals(selectedType)) {
			printerAddressLayout.setVisibility(View.GONE);
			if (!currentTextInBox.isEmpty()) { // If text was in box but type changed to inner
				lastTypedAddress = currentTextInBox; // Save it, just in case user switches back
			}
			printerAddressEdit.setText(""); // Clear text on GONE if user might switch back
			printerAddressEdit.setError(null);
		} else {
			printerAddressLayout.setVisibility(View.GONE);
			if (!currentTextInBox.isEmpty()) {
				lastTypedAddress = currentTextInBox; // Save it
			}
			printerAddressEdit.setText(""); // Clear text on GONE
			printerAddressEdit.setError(null);
		}
	}

	// --- Validation ---
	public final boolean validateAddress(String address) {
		// Null or blank input fails first, with its own message. Otherwise the trimmed text must
		// fully match addressPattern, since matches() is used, not find(). Either failure leaves
		// an error on the box, which the TextWatcher clears on the next edit, and returns false so
		// the caller stops.
		if (address == null || address.trim().isEmpty()) {
			printerAddressEdit.setError("Printer address address cannot be empty for this printer type.");
			return false;
		}
		if (!addressPattern.matcher(address.trim()).matches()) {
			printerAddressEdit.setError("Invalid printer address address format. Use XX:XX:XX:XX:XX:XX or XXX.XXX.XXX.XXX");
			return false;
		}
		printerAddressEdit.setError(null);
		return true;
	}


	/**
	 * Dispatches on the view id to the save, global values and test print actions.
	 */
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.confPrinterSetupButton) {
			Log.d("PulsarMobile", "SetupActivity:handleConfPrinterSetupAction: START");
			// onStart normally puts a configuration in the entity holder, so this default branch
			// runs only if it was cleared since. Its default is printer off, unlike onStart's
			// default of printer on.
			ConfigurationDto config = DataManager.instance.getEntityHolder().configuration;
			if (config == null) {
				config = new ConfigurationDto();
				// Set sensible defaults for a new config if it's brand new
				config.setMobilePrinterOn(false);
				config.setPrintMixMatch(true);
				config.setBigPricePrintout(true);
				config.setPrintUnitAndQuantity(false);
				DataManager.instance.getEntityHolder().configuration = config;
				Log.w("PulsarMobile", "handleConfPrinterSetupAction: ConfigurationDto was null. Created a new instance with defaults.");
			}

			// --------------------------------------------------------------------
			// Save "Enable Mobile Printer" Switch State
			// --------------------------------------------------------------------
			boolean isPrinterEnabled = enableMobilePrinterSwitch.isChecked();
			config.setMobilePrinterOn(isPrinterEnabled);
			Log.d("PulsarMobile", "Saving MobilePrinterOn as: " + isPrinterEnabled);

			// --------------------------------------------------------------------
			// Printer Type & UI Field Handling Logic
			// --------------------------------------------------------------------
			boolean requiresAddressEdit = true;
			String addressToSave = "";
			String printerModelToSave = "";

			// Trimmed and upper-cased before validation and saving, so a lowercase address is
			// stored in upper case. The test print path does the same.
			String currentTextInAddressBox = printerAddressEdit.getText().toString().trim().toUpperCase();
			config.setPrinterDeviceType(selectedPrinterType);
			Log.d("PulsarMobile", "Saving PrinterDeviceType as: " + selectedPrinterType);

			// selectedPrinterType must be non-null here, because a switch on a null String throws
			// NullPointerException. Labels with no case of their own keep an empty model and still
			// need a valid address.
			switch (selectedPrinterType) {
				case "Epson TM-P60":
					printerModelToSave = "";
					addressToSave = currentTextInAddressBox; // Will be validated below
					break;
				case "Epson TM-P20":
					printerModelToSave = "";
					addressToSave = currentTextInAddressBox; // Will be validated below
					break;
				case "Bluetooth Printer":
					printerModelToSave = "GENERIC_BLUETOOTH";
					addressToSave = currentTextInAddressBox; // Will be validated below
					break;
				case "Zebra (ZPL)":
					printerModelToSave = "ZEBRA_ZPL";
					addressToSave = currentTextInAddressBox; // Will be validated below
					break;
				case "Inner Printer":
					printerModelToSave = "INNER_PRINTER";
					requiresAddressEdit = false;
					addressToSave = "";
					break;
				case "PAX A920 Pro":
					requiresAddressEdit = false;
					addressToSave = "";
					break;
				default:
					Log.w("PulsarMobile", "Unknown printer type selected: " + selectedPrinterType + ". Defaulting model.");
					addressToSave = currentTextInAddressBox; // Will be validated below
					break;
			}

			config.setPrinterModel(printerModelToSave);
			Log.d("PulsarMobile", "Saving PrinterModel as: " + printerModelToSave);

			if (requiresAddressEdit) {
				// A validation failure returns before the store is written. The switch state,
				// device type and model set above are already on the shared in-memory config.
				if (!validateAddress(addressToSave)) {
					return; // Stop if the address is invalid
				}
				config.setPrinterAddress(addressToSave); // Save the validated address
				// A saved address becomes lastValidatedAddress and is written to the preference,
				// so onCreate and updateAddressField can offer it again later.
				lastValidatedAddress = addressToSave;
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("last_validated_address_preference", addressToSave).apply();
				Log.d("PulsarMobile", "Saving printer address Address: " + addressToSave);
			} else {
				config.setPrinterAddress(""); // Clear printerAddress for printer types without an address
				Log.d("PulsarMobile", "Clearing printer address for non-printerAddress printer type.");
			}

			// --------------------------------------------------------------------
			// Optional Fields: Line Quantity
			// --------------------------------------------------------------------
			if (lineQuantityEdit.getVisibility() == View.VISIBLE) {
				config.setLineQuantityOnPrinter(lineQuantityEdit.getText().toString());
			} else {
				config.setLineQuantityOnPrinter(""); // Clear if field is hidden
			}
			Log.d("PulsarMobile", "Saving LineQuantityOnPrinter: " + config.getLineQuantityOnPrinter());

			// --------------------------------------------------------------------
			// Width Calibration: Receipt Chars Per Line
			// --------------------------------------------------------------------
			if (receiptCharsPerLineEdit != null && receiptCharsPerLineEdit.getVisibility() == View.VISIBLE) {
				String charsStr = receiptCharsPerLineEdit.getText().toString().trim();
				if (!charsStr.isEmpty()) {
					try {
						int chars = Integer.parseInt(charsStr);
						// Non-positive or unparsable input is stored as 0; for example -5 and abc
						// both save 0, while 48 saves 48.
						config.setReceiptCharsPerLine(chars > 0 ? chars : 0);
					} catch (NumberFormatException e) {
						config.setReceiptCharsPerLine(0);
					}
				} else {
					config.setReceiptCharsPerLine(0);
				}
			}
			// Update PrinterDotWidth based on ReceiptCharsPerLine
			int chars = config.getReceiptCharsPerLine();
			// The dot width follows the saved character count even when the field was hidden and
			// its value left unchanged. 40 or more gives 576 dots; anything lower, including 0 for
			// unset, gives 384. For example, 42 gives 576 and 32 gives 384.
			if (chars >= 40) {
				config.setPrinterDotWidth(576); // 80mm
			} else {
				config.setPrinterDotWidth(384); // 58mm or default
			}
			Log.d("PulsarMobile", "Saving ReceiptCharsPerLine: " + chars + ", PrinterDotWidth: " + config.getPrinterDotWidth());

			// --------------------------------------------------------------------
			// Title & Auto Print Settings
			// --------------------------------------------------------------------
			config.setTitle(titleEdit.getText().toString());
			config.setPrintMixMatch(printMixMatchBox.isChecked());
			config.setBigPricePrintout(bigPricePrintoutBox.isChecked());
			config.setPrintUnitAndQuantity(printUnitAndQuantityBox.isChecked());
			config.setSelBlackBackground(selBlackBackgroundBox.isChecked());
			// getSelectedItemPosition can return -1 when nothing is selected. The range check then
			// saves the literal none instead of indexing out of bounds.
			int idx = currencyEncodingSpinner.getSelectedItemPosition();
			String selectedCurrency = "none";
			if (idx >= 0 && idx < currencyCodes.length) {
				selectedCurrency = currencyCodes[idx];
			}
			config.setCurrencyEncoding(selectedCurrency);
			Log.d("PulsarMobile", "Saving CurrencyEncoding: " + config.getCurrencyEncoding());
			Log.d("PulsarMobile", "Saving Title: " + config.getTitle());
			Log.d("PulsarMobile", "Saving PrintMixMatch: " + config.isPrintMixMatch());
			Log.d("PulsarMobile", "Saving BigPricePrintout: " + config.isBigPricePrintout());
			Log.d("PulsarMobile", "Saving PrintUnitAndQuantity: " + config.isPrintUnitAndQuantity());

			// --------------------------------------------------------------------
			// Save and Finish
			// --------------------------------------------------------------------
			DataManager.instance.getConfigStore().saveConfiguration(getApplicationContext(), config);

			// Show feedback before finishing
			try {
				// The toast is wrapped so a failure to show it cannot stop the finish below;
				// saving has already happened by then.
				Toast.makeText(getApplicationContext(), "Settings saved successfully!", Toast.LENGTH_SHORT).show();
				Log.i("PulsarMobile", "Configuration saved successfully.");
			} catch (Throwable throwable) {
				/* ignore */
			}
			finish();
		}

		else if (id == R.id.globalValuesButton) {
			Intent i = new Intent(this, GlobalValuesActivity.class);
			this.startActivity(i);
		}

		else if (id == R.id.testPrintButton) {

			// paxPrinter is true when selectedPrinterType equals this literal. In that case, or
			// for Inner Printer, no address is read or validated and address stays empty.
			boolean paxPrinter = "".equals(selectedPrinterType);

			String address = "";
			if (!"Inner Printer".equals(selectedPrinterType)
					&& !paxPrinter) {
				address = printerAddressEdit.getText().toString().trim().toUpperCase();
				if (!validateAddress(address)) return;
			}


			// Each width w becomes a line of w characters ending in its own digits, as in the
			// label branch of printTestPage. The user reads off the largest line that does not
			// wrap; for example, 48 gives 46 '=' signs followed by 48.
			int[] widths = {};

			StringBuilder calibration = new StringBuilder();
			for (int w : widths) {
				String digits = String.valueOf(w);
				int right = w - digits.length();

				StringBuilder line = new StringBuilder();
				for (int i = 0; i < right; i++) line.append('=');
				line.append(digits);

				calibration.append(line).append("\n");
			}

			// The header is used by the raw payload and the paxPrinter path, not by the label
			// branch.
			String header = "WIDTH CALIBRATION\n"
					+ "Lines that fit = no wrap.\n"
					+ "Enter the LARGEST number\n"
					+ "that fits on one line.\n\n"
					+ calibration.toString()
					+ "\n--- CURRENCY TEST ---\n";

			byte[] sample1;
			byte[] sample2;
			byte[] sample3;
			byte[] sample6;
			byte[] sample4;
			byte[] sample8;
			byte[] sample5;
			byte[] sample7;
			byte[] sample9;

			// Each sample starts as an empty array, so one whose try block throws is passed on as
			// empty rather than null, and the other samples still print.
			sample1 = new byte[]{};
			sample2 = new byte[]{};
			sample3 = new byte[]{};
			sample6 = new byte[]{};
			sample4 = new byte[]{};
			sample8 = new byte[]{};
			sample5 = new byte[]{};
			sample7 = new byte[]{};
			sample9 = new byte[]{};

			try {
				// Each sample joins a text prefix, raw bytes and the price text 9.99 with a
				// newline, in that order. The encoding name given to getBytes decides how each
				// text part becomes bytes.
				sample1 = PulsarCompatUtils.concatByteArrays(
						"".getBytes("ASCII"),
						new byte[]{},
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ }
			try {
				sample2 = PulsarCompatUtils.concatByteArrays(
						"".getBytes("ASCII"),
						new byte[]{},
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ } try {
				sample3 = "".getBytes("UTF-8");
			} catch (Exception e) { /* ignore */ }
			try {
				sample4 = PulsarCompatUtils.concatByteArrays(
						new byte[] { },
						"".getBytes("ASCII"),
						new byte[] { },
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ }
			try {
				sample5 = PulsarCompatUtils.concatByteArrays(
						new byte[] { },
						"".getBytes("ASCII"),
						new byte[] { },
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ } try {
				sample6 = PulsarCompatUtils.concatByteArrays(
						new byte[] { },
						"".getBytes("ASCII"),
						new byte[] { },
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ }
			try {
				sample7 = PulsarCompatUtils.concatByteArrays(
						new byte[] { },
						"".getBytes("ASCII"),
						new byte[] { },
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ }
			try {
				sample8 = "".getBytes("");
			} catch (Exception e) { /* ignore */ }
			try {
				sample9 = PulsarCompatUtils.concatByteArrays(
						new byte[] { },
						"".getBytes("ASCII"),
						new byte[] { },
						" 9.99\n".getBytes("ASCII")
				);
			} catch (Exception e) { /* ignore */ }


			// Prepare and send in background
			testPrintButton.setEnabled(false);
			// Disabling the button blocks a second test while this one runs; printTestPage
			// re-enables it on each of its exit paths.
			testPrintButton.setText("Printing...");
			// A new HandlerThread is started for each click. The handler and thread are passed
			// along so the work can schedule quitSafely on that same thread when it finishes.
			HandlerThread thread = new HandlerThread("TestPrint");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			handler.post(new TestPrintTask(
					this, header, sample1, sample2, sample3, sample4, sample5, sample6, sample7, sample8,
					sample9, address, handler, thread, paxPrinter));
			return;

		}

		return;
	}
	@Override
	public void onResume() {
		// Adds nothing beyond the superclass; the screen's values are loaded in onStart.
		super.onResume();
	}

}
