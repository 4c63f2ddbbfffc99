/*
 * Runs the product entry screen: it binds the form's fields, spinners and buttons, keeps the price
 * fields in a fixed two-decimal form, and recomputes the per-unit retail price and the actual
 * margin whenever cost, box quantity, price, margin, department or tax table change. initViews
 * must run first, since every other method uses the view fields it sets. After that, resetForm and
 * setFormEnabled switch the screen between barcode entry and editing. Save clicks build the shared
 * product model and hand it to ProductSaveTask, and the department, mix-and-match and supplier
 * screens feed their results back through onActivityResult. BarcodeGenerateTask fetches a barcode
 * off the UI thread and writes it into the barcode field.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.activity.DepartmentActivity;
import com.synetia.activity.MixAndMatchActivity;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.dvo.response.GenerateBarcodeResponse;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.plugin.data.domain.entity.ProductSupplierEntity;
import com.synetia.plugin.data.domain.entity.SupplierEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;
import com.synetia.sb.R;

import app.adapter.ProductSupplierAdapter;
import app.async.ProductSaveTask;
import app.exception.CodedException;
import app.exception.IncompleteFormException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.printer.ErrorReporter;
import app.printer.RangeInputFilter;
import app.printer2.DecimalUtils;
import app.pulsar.compat.PulsarCompatUtils;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.text.Strings;
import app.ui.dialog.ErrorPresenter;
import pulsar.product.form.ProductFormHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProductActivity extends AsyncLoadActivity implements AdapterView.OnItemSelectedListener, TextWatcher {
	/**
	 * The product being edited, or null for a new barcode. resetForm sets it to null; the save
	 * buttons replace it with the model built from the form; the supplier button creates one if it
	 * is null.
	 */
	public ProductEntity product;
	/**
	 * Shared reference data taken in the constructor. Its user role drives setFormEnabled, and it
	 * adds new departments and suppliers to their spinners and finds a department's index after an
	 * edit.
	 */
	public ReferenceEntityHolder session;
	public EditText nameField, priceField, stockField, minStockField, barcodeField, quotationField,
			quantityField, quotationPersonField, personPhoneField, productCodeField,
			retailPriceField, boxQuantityField, profitMarginField, actualMarginField, quantityUnitField,
			secondPriceField, costPriceField;
	public Spinner unitSpinner, taxTableSpinner, departmentSpinner, countryOfOriginSpinner, productClassSpinner,
			mixAndMatchSpinner, supplierSpinner;
	public Button newDepartmentButton, newMixAndMatchButton, newSupplierButton, saveAndCloseButton, saveAndNextButton,
			barcodeGenerateButton;
	public CheckBox weighTableCheckBox;
	/**
	 * Set in initViews from the loaded configuration's server name. When true, the name is entered
	 * in an auto-complete field that stays enabled even while the rest of the form is disabled.
	 */
	public boolean isCentralServer = false;
	/** The department selected when the department screen was opened. */
	public DepartmentEntity departmentBeforeEdit;
	/**
	 * Set only by resetForm from the configuration store, so it stays null until the first reset.
	 */
	public ConfigurationDto configuration;
	/**
	 * Divisor that turns a tax table's percentage rate into a fraction in updatePrices, for
	 * example 20 into 0.2.
	 */
	public BigDecimal hundred = new BigDecimal(100);

	public ConfigurationStore configurationService;

	/**
	 * The holder and configuration store are taken from the DataManager singleton at construction,
	 * before any view exists. The support helper's return value is not kept here; onClick fetches
	 * it again.
	 */
	public ProductActivity() {
		super();
		DataManager.instance.getSupportHelper();
		session = DataManager.instance.getEntityHolder();
		configurationService = DataManager.instance.getConfigStore();
	}

	/**
	 * Builds a one-line log summary of a product. Each getter runs in its own try block, so a
	 * throwing getter only leaves its own value as "null" and the rest still print, for example
	 * "id=5, barcode=null, name=Tea, price=2.50, weighable=false, dep=Drinks, mixMatch=null". A
	 * null product gives "<null>".
	 */
	public static String describeProduct(ProductEntity product) {
		if (product == null) {
			return "<null>";
		}
		String id = null;
		try {
			id = String.valueOf(product.getId());
		} catch (Throwable ignored) {
		}
		String barcode = null;
		try {
			barcode = product.getBarcode();
		} catch (Throwable ignored) {
		}
		String name = null;
		try {
			name = product.getName();
		} catch (Throwable ignored) {
		}
		String price = null;
		try {
			price = product.getPrice() != null ? product.getPrice().toString() : null;
		} catch (Throwable ignored) {
		}
		String weighTable = null;
		try {
			weighTable = String.valueOf(Boolean.TRUE.equals(product.getWeighTable()));
		} catch (Throwable ignored) {
		}
		String department = null;
		try {
			department = product.getDepartment() != null ? product.getDepartment().getName() : null;
		} catch (Throwable ignored) {
		}
		String mixAndMatch = null;
		try {
			mixAndMatch = product.getMixMatchTypeOneEntity() != null ? product.getMixMatchTypeOneEntity().getName() : null;
		} catch (Throwable ignored) {
		}
		// The builder starts with room for 128 characters, and String.valueOf turns any missing
		// value into the text "null".
		StringBuilder summary = new StringBuilder(128);
		try {
			summary.append("id=").append(String.valueOf(id));
			summary.append(", barcode=").append(String.valueOf(barcode));
			summary.append(", name=").append(String.valueOf(name));
			summary.append(", price=").append(String.valueOf(price));
			summary.append(", weighable=").append(String.valueOf(weighTable));
			summary.append(", dep=").append(String.valueOf(department));
			summary.append(", mixMatch=").append(String.valueOf(mixAndMatch));
			return summary.toString();
		} catch (Throwable ignored) {
			return "<summary-error>";
		}
	}

	/**
	 * Finds every view, installs the listeners and fills the starting values. It must run before
	 * any other method that touches the fields. A false flag clears the whole form through
	 * resetForm(true). A true flag keeps the field contents and only disables the form. Both paths
	 * end with the form disabled and the barcode field focused.
	 */
	public void initViews(boolean dontFindBarcode) {
		// The parent's views are bound first; setFormEnabled later casts the parent's formView to
		// a ScrollView.
		super.bindViews();

		newDepartmentButton = (Button) findViewById(R.id.newDepartmentButton);
		newMixAndMatchButton = (Button) findViewById(R.id.newMixAndMatchButton);
		newSupplierButton = (Button) findViewById(R.id.newSupplierButton);
		saveAndCloseButton = (Button) findViewById(R.id.saveAndCloseButton);
		saveAndNextButton = (Button) findViewById(R.id.saveAndNextButton);
		barcodeGenerateButton = (Button) findViewById(R.id.barcodeGenerateButton);
		barcodeGenerateButton.setOnClickListener(this);

		newDepartmentButton.setOnClickListener(this);
		newMixAndMatchButton.setOnClickListener(this);
		newSupplierButton.setOnClickListener(this);
		saveAndCloseButton.setOnClickListener(this);
		saveAndNextButton.setOnClickListener(this);
		departmentSpinner = (Spinner) findViewById(R.id.departmentSpinner);
		departmentSpinner.setOnItemSelectedListener(this);
		mixAndMatchSpinner = (Spinner) findViewById(R.id.mixAndMatchSpinner);
		mixAndMatchSpinner.setOnItemSelectedListener(this);
		supplierSpinner = (Spinner) findViewById(R.id.supplierSpinner);
		supplierSpinner.setOnItemSelectedListener(this);
		taxTableSpinner = (Spinner) findViewById(R.id.taxTableSpinner);
		taxTableSpinner.setOnItemSelectedListener(this);
		productClassSpinner = (Spinner) findViewById(R.id.productClassSpinner);
		countryOfOriginSpinner = (Spinner) findViewById(R.id.countryOfOriginSpinner);
		messageView = (TextView) findViewById(R.id.pendingReportsLabel);
		barcodeField = (EditText) findViewById(R.id.barcode);
		TextView productCodeLabel = (TextView) findViewById(R.id.productid_x);
		// The configuration is loaded from the application context, and the server name is
		// compared with a fixed string. A configuration or server value that is null would throw
		// here, before the name field is chosen.
		this.isCentralServer = DataManager.instance.getConfigStore().loadConfiguration(this.getApplicationContext()).getServer().equals("synetia");

		// Only one of the two name views stays visible: the auto-complete view suggests entries
		// after two typed characters, and the plain field is used otherwise. Both are held in
		// nameField.
		if (this.isCentralServer) {
			// AutoCompleteTextView
			nameField = (AutoCompleteTextView) findViewById(R.id.nameView);
			findViewById(R.id.name).setVisibility(View.GONE);
			((AutoCompleteTextView) nameField).setThreshold(2);

		} else {

			findViewById(R.id.nameView).setVisibility(View.GONE);
			nameField = (EditText) findViewById(R.id.name);

		}
		nameField.setVisibility(View.VISIBLE);
		priceField = (EditText) findViewById(R.id.price);
		secondPriceField = (EditText) findViewById(R.id.secondPrice);
		costPriceField = (EditText) findViewById(R.id.costPrice);
		stockField = (EditText) findViewById(R.id.stock);
		minStockField = (EditText) findViewById(R.id.minStock);
		quantityField = (EditText) findViewById(R.id.quantity_x);
		quotationField = (EditText) findViewById(R.id.quotation_x);
		quotationPersonField = (EditText) findViewById(R.id.quotationperson_x);
		personPhoneField = (EditText) findViewById(R.id.personphone_x);
		productCodeField = (EditText) findViewById(R.id.product_codex);
		ListView listView = (ListView) findViewById(R.id.list_view);
		retailPriceField = (EditText) findViewById(R.id.retailPrice);
		boxQuantityField = (EditText) findViewById(R.id.boxQuantity);
		profitMarginField = (EditText) findViewById(R.id.profitMargin);

		actualMarginField = (EditText) findViewById(R.id.actualMargin);
		quantityUnitField = (EditText) findViewById(R.id.quantityUnit);
		unitSpinner = (Spinner) findViewById(R.id.unit);
		weighTableCheckBox = (CheckBox) findViewById(R.id.weighTable);

		// Profit margin input is limited by RangeInputFilter to the range 0 to 1000.
		profitMarginField.setFilters(new InputFilter[]{new RangeInputFilter("0", "1000")});

		// Apply the adapter to the spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.unit_array, R.layout.spinner_layout);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSpinner.setAdapter(adapter);

		// The activity itself is the watcher for these two fields, and its afterTextChanged
		// recomputes the prices.
		boxQuantityField.addTextChangedListener(this);
		profitMarginField.addTextChangedListener(this);
		// Quotation watcher. It keeps only the digits, reads the last two as cents and writes the
		// value back as "units.cents". Unlike the three price watchers below, it does not
		// recompute prices.
		quotationField.addTextChangedListener(new TextWatcher() {
			public String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Comparing with the text this watcher last wrote means its own setText call is
				// not handled a second time.
				if (!s.toString().equals(current)) {
					int cursorPosition = quotationField.getSelectionStart();

					// Remove the OnTextChangedListener temporarily to avoid an infinite loop
					quotationField.removeTextChangedListener(this);

					// Remove any non-digit characters
					String input = s.toString().replaceAll("[^\\d]", "").trim();

					// Splits the digit string into units and cents, padding with zeros. For
					// example "" gives 0.00, "5" gives 0.05, "45" gives 0.45 and "12345" gives
					// 123.45.
					String leftSide, rightSide;
					switch (input.length()) {
						case 0:
							leftSide = "0";
							rightSide = "00";
							break;
						case 1:
							leftSide = "0";
							rightSide = Strings.concatStrings("0", input);
							break;
						case 2:
							leftSide = "0";
							rightSide = input;
							break;
						default:
							leftSide = input.substring(0, input.length() - 2);
							rightSide = input.substring(input.length() - 2);
							break;
					}

					// Parsing as a long drops leading zeros, so the digits "0012" become 0.12 and
					// not 00.12.
					leftSide = String.valueOf(Long.valueOf(leftSide));
					// Limit the maximum value to 9000
					long leftSideValue = Long.parseLong(leftSide);
					// Units above 9000 do not cap the value; the field is reset to 0.00. For
					// example, digits "900100" give 9001 units and the text becomes 0.00.
					if (leftSideValue > 9000) {
						leftSide = "0";
						rightSide = "00";
					}

					// Set the formatted text
					current = Strings.concatThreeStrings(leftSide,".", rightSide);
					// The cursor is moved to the end because the whole text is replaced.
					quotationField.setText(current);
					quotationField.setSelection(quotationField.getText().length());

					// Re-add the OnTextChangedListener
					quotationField.addTextChangedListener(this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Sale price watcher. It uses the same digits-to-cents formatting and limit as the
		// quotation field, then recomputes the derived prices because the sale price feeds the
		// actual margin.
		priceField.addTextChangedListener(new TextWatcher() {
			public String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals(current)) {
					int cursorPosition = priceField.getSelectionStart();

					// Remove the OnTextChangedListener temporarily to avoid an infinite loop
					priceField.removeTextChangedListener(this);

					// Remove any non-digit characters
					String input = s.toString().replaceAll("[^\\d]", "").trim();

					String leftSide, rightSide;
					switch (input.length()) {
						case 0:
							leftSide = "0";
							rightSide = "00";
							break;
						case 1:
							leftSide = "0";
							rightSide = Strings.concatStrings("0", input);
							break;
						case 2:
							leftSide = "0";
							rightSide = input;
							break;
						default:
							leftSide = input.substring(0, input.length() - 2);
							rightSide = input.substring(input.length() - 2);
							break;
					}

					leftSide = String.valueOf(Long.valueOf(leftSide));
					// Limit the maximum value to 9000
					long leftSideValue = Long.parseLong(leftSide);
					if (leftSideValue > 9000) {
						leftSide = "0";
						rightSide = "00";
					}

					// Set the formatted text
					current = Strings.concatThreeStrings(leftSide, ".", rightSide);
					priceField.setText(current);
					priceField.setSelection(priceField.getText().length());

					// Re-add the OnTextChangedListener
					priceField.addTextChangedListener(this);
					// Recomputed only after the listener is added again, so any text updatePrices
					// writes to other fields does not reach this watcher.
					updatePrices();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Second price watcher. It uses the same cents formatting and 9000 limit, then recomputes
		// prices, although updatePrices does not read this field.
		secondPriceField.addTextChangedListener(new TextWatcher() {
			public String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals(current)) {
					int cursorPosition = secondPriceField.getSelectionStart();

					// Remove the OnTextChangedListener temporarily to avoid an infinite loop
					secondPriceField.removeTextChangedListener(this);

					// Remove any non-digit characters
					String input = s.toString().replaceAll("[^\\d]", "").trim();

					String leftSide, rightSide;
					switch (input.length()) {
						case 0:
							leftSide = "0";
							rightSide = "00";
							break;
						case 1:
							leftSide = "0";
							rightSide = Strings.concatStrings("0", input);
							break;
						case 2:
							leftSide = "0";
							rightSide = input;
							break;
						default:
							leftSide = input.substring(0, input.length() - 2);
							rightSide = input.substring(input.length() - 2);
							break;
					}

					leftSide = String.valueOf(Long.valueOf(leftSide));
					// Limit the maximum value to 9000
					long leftSideValue = Long.parseLong(leftSide);
					if (leftSideValue > 9000) {
						leftSide = "0";
						rightSide = "00";
					}


					// Set the formatted text
					current = Strings.concatThreeStrings(leftSide, ".", rightSide);
					secondPriceField.setText(current);
					secondPriceField.setSelection(secondPriceField.getText().length());

					// Re-add the OnTextChangedListener
					secondPriceField.addTextChangedListener(this);
					updatePrices();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Cost price watcher. The cost is the base of both derived values, so every change
		// recomputes them.
		costPriceField.addTextChangedListener(new TextWatcher() {
			public String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals(current)) {
					int cursorPosition = costPriceField.getSelectionStart();

					// Remove the OnTextChangedListener temporarily to avoid an infinite loop
					costPriceField.removeTextChangedListener(this);

					// Remove any non-digit characters
					String input = s.toString().replaceAll("[^\\d]", "").trim();

					String leftSide, rightSide;
					switch (input.length()) {
						case 0:
							leftSide = "0";
							rightSide = "00";
							break;
						case 1:
							leftSide = "0";
							rightSide = Strings.concatStrings("0", input);
							break;
						case 2:
							leftSide = "0";
							rightSide = input;
							break;
						default:
							leftSide = input.substring(0, input.length() - 2);
							rightSide = input.substring(input.length() - 2);
							break;
					}

					leftSide = String.valueOf(Long.valueOf(leftSide));
					// Limit the maximum value to 9000
					long leftSideValue = Long.parseLong(leftSide);
					if (leftSideValue > 9000) {
						leftSide = "0";
						rightSide = "00";
					}


					// Set the formatted text
					current = Strings.concatThreeStrings(leftSide, ".", rightSide);
					costPriceField.setText(current);
					costPriceField.setSelection(costPriceField.getText().length());

					// Re-add the OnTextChangedListener
					costPriceField.addTextChangedListener(this);
					updatePrices();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A local copy is loaded here; only resetForm stores the configuration in the field. When
		// a configuration exists, its global profit margin becomes the starting profit margin.
		ConfigurationDto configuration = configurationService.loadConfiguration(this.getApplicationContext());
		if (configuration != null) {
			profitMarginField.setText(configuration.getGlobalProfitMargin().toString());
		}

		Spinner supplierSpinner = findViewById(R.id.supplierSpinner);
		SupplierEntity supplier = (SupplierEntity) supplierSpinner.getSelectedItem();
		supplierSpinner.setSelection(-1);
		// The five supplier quotation inputs start empty. The same set is cleared again whenever a
		// supplier is picked and is required before a quotation can be added.
		EditText[] editTexts = new EditText[] {personPhoneField, quotationPersonField, quotationField, quantityField, productCodeField};
		for (EditText editText : editTexts) {
			editText.setText("");
		}
		// Whether a barcode is being looked up decides between a full reset and only disabling the
		// form.
		if (!dontFindBarcode) {
			resetForm(true);
		}
		else {
			setFormEnabled(false);
		}
	}

	/**
	 * Clears the form for the next product and returns it to the disabled barcode-entry state. A
	 * false flag keeps the barcode text, which the barcode generate click uses just before it
	 * fetches a new code. The profit margin is refilled from the configuration and the quantity
	 * unit starts at "1".
	 */
	public void resetForm(boolean isNewBarcode) {
		barcodeGenerateButton.setEnabled(true);
		// Dropping the product means the next save builds a fresh model rather than updating the
		// previous one.
		product = null;
		nameField.setText(null);
		priceField.setText(null);
		secondPriceField.setText(null);
		costPriceField.setText(null);
		stockField.setText(null);
		minStockField.setText(null);
		retailPriceField.setText(null);
		boxQuantityField.setText(null);
		quantityUnitField.setText("1");
		unitSpinner.setSelection(0);
		actualMarginField.setText(null);
		weighTableCheckBox.setChecked(false);
		ConfigurationDto configuration = configurationService.loadConfiguration(this.getApplicationContext());
		this.configuration = configuration;
		if (configuration != null) {
			profitMarginField.setText(configuration.getGlobalProfitMargin().toString());
		}
		if (isNewBarcode) {
			barcodeField.setText(null);
		}
		departmentSpinner.setSelection(0);
		mixAndMatchSpinner.setSelection(0);
		supplierSpinner.setSelection(0);
		// The tax table is reset to index 2, not 0 like the other spinners.
		taxTableSpinner.setSelection(2);
		countryOfOriginSpinner.setSelection(0);
		productClassSpinner.setSelection(0);
		// Ends in barcode-entry mode: the barcode field is enabled and focused, and the edit
		// fields are disabled.
		setFormEnabled(false);
	}

	/**
	 * Derives the actual margin and the retail price from the form. Cost is divided by box
	 * quantity to get the unit cost. The tax rate comes from the tax table spinner. Example: cost
	 * 12.00, box 6, tax 20, price 3.00, margin 30. Unit cost is 2.00; 3.00 / 1.2 = 2.5; 2.5 / 2.00
	 * = 1.25, giving an actual margin of 25. The retail price is 2.00 + 2.00 × 0.30 = 2.60, times
	 * 1.2 = 3.12.
	 */
	public final void updatePrices() {
		BigDecimal costPrice = PulsarCompatUtils.getDecimalText(costPriceField);
		BigDecimal boxQuantityValue = PulsarCompatUtils.getDecimalText(boxQuantityField);
		DepartmentEntity department = (DepartmentEntity) departmentSpinner.getSelectedItem();
		boolean clearDerivedValues = false;
		// An empty department, or the placeholder whose name starts with "Select", clears both
		// derived fields.
		if (department == null || department.getName().startsWith("Select")) {
			clearDerivedValues = true;
		}
		else {
			TaxTableEntity taxTable = (TaxTableEntity) taxTableSpinner.getSelectedItem();
			BigDecimal vatRate = BigDecimal.ZERO;
			if (taxTable != null) {
				// The percentage rate becomes a fraction at 8 decimals. divideOrDefault is given
				// ZERO as its fallback, so a missing table leaves the tax at zero.
				vatRate = DecimalUtils.divideOrDefault(taxTable.getRate(), hundred, 8, RoundingMode.HALF_UP, BigDecimal.ZERO);
			}
			// compareTo returning anything but 1 means the value is zero or negative. A cost or
			// box quantity that is missing or not positive clears both derived fields, so no
			// division by zero is reached.
			if (costPrice == null || boxQuantityValue == null || costPrice.compareTo(BigDecimal.ZERO) != 1 || boxQuantityValue.compareTo(BigDecimal.ZERO) != 1) {
				clearDerivedValues = true;
			} else {
				BigDecimal priceValue = PulsarCompatUtils.getDecimalText(priceField);
				BigDecimal profitMarginValue = PulsarCompatUtils.getDecimalText(profitMarginField);
				// The unit cost is rounded to 2 decimals before both calculations use it.
				costPrice = DecimalUtils.divideOrDefault(costPrice, boxQuantityValue, 2, RoundingMode.HALF_UP, BigDecimal.ZERO);
				if (priceValue != null && priceValue.compareTo(BigDecimal.ZERO) == 1) {
					// Takes the tax out of the sale price: price / (1 + rate).
					BigDecimal vatMarginValue = DecimalUtils.divideOrDefault(priceValue, vatRate.add(BigDecimal.ONE), 8, RoundingMode.HALF_UP, BigDecimal.ZERO);
					// Margin as a whole percentage above unit cost. The ratio is scaled by 100,
					// reduced by 100 and truncated toward zero, so 1.259 gives 25.
					Integer actualMargin = DecimalUtils.divideOrDefault(vatMarginValue, costPrice, 8, RoundingMode.HALF_UP, BigDecimal.ZERO)
							.multiply(new BigDecimal("100")).subtract(new BigDecimal("100")).setScale(0, RoundingMode.DOWN).intValue();

					// For an existing product, a margin that differs from the stored actual margin
					// is shown in red, and a matching one in black.
					if (product != null) {
						if (!actualMargin.equals(product.getActualMargin())) {
							actualMarginField.setTextColor(Color.RED);
						} else {
							actualMarginField.setTextColor(Color.BLACK);
						}
					}
					actualMarginField.setText(actualMargin.toString());
				} else {
					actualMarginField.setText("");
				}
				// A missing or non-positive profit margin leaves the retail price blank but still
				// shows the actual margin.
				if (profitMarginValue == null || profitMarginValue.compareTo(BigDecimal.ZERO) != 1) {
					retailPriceField.setText("");
				} else {
					// The margin is a percentage and is divided by 100, so 30 becomes 0.30.
					profitMarginValue = DecimalUtils.divideOrDefault(profitMarginValue, new BigDecimal("100"), 8, RoundingMode.HALF_UP, BigDecimal.ZERO);
					BigDecimal retailPriceValue = costPrice.add(costPrice == null ? BigDecimal.ZERO : costPrice.multiply(profitMarginValue));
					// The tax is added and the result rounded half-up to 2 decimals. It is then
					// printed with a UK locale so a dot is always the decimal separator.
					retailPriceValue = retailPriceValue.multiply(vatRate.add(BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP);
					retailPriceField.setText(String.format(Locale.UK, "%.2f", retailPriceValue));
				}
			}
		}
		// Both derived fields are blanked together for every case that was flagged above.
		if (clearDerivedValues) {
			retailPriceField.setText("");
			actualMarginField.setText("");
		}
	}

	/**
	 * Switches between editing mode and barcode-entry mode. The barcode field is always set to the
	 * opposite of the edit fields. A user whose role is "print" gets the creation and barcode
	 * buttons hidden, and is always forced into the disabled state whatever is passed.
	 */
	public void setFormEnabled(boolean enabled) {

		if (session.user.getRole().equalsIgnoreCase("print")) {
			newDepartmentButton.setVisibility(View.GONE);
			newMixAndMatchButton.setVisibility(View.GONE);
			newSupplierButton.setVisibility(View.GONE);
			barcodeGenerateButton.setVisibility(View.GONE);
			enabled = false;
		}

		newDepartmentButton.setEnabled(enabled);
		newMixAndMatchButton.setEnabled(enabled);
		newSupplierButton.setEnabled(enabled);
		saveAndCloseButton.setEnabled(enabled);
		saveAndNextButton.setEnabled(enabled);

		// The auto-complete name field stays usable even while the form is disabled.
		if (this.isCentralServer) {
			nameField.setEnabled(true);
		} else {
			nameField.setEnabled(enabled);
		}

		priceField.setEnabled(enabled);
		secondPriceField.setEnabled(enabled);
		costPriceField.setEnabled(enabled);
		boxQuantityField.setEnabled(enabled);
		profitMarginField.setEnabled(enabled);
		stockField.setEnabled(enabled);
		minStockField.setEnabled(enabled);
		weighTableCheckBox.setEnabled(enabled);
		quantityUnitField.setEnabled(enabled);
		unitSpinner.setEnabled(enabled);
		barcodeField.setEnabled(!enabled);
		departmentSpinner.setEnabled(enabled);
		taxTableSpinner.setEnabled(enabled);
		countryOfOriginSpinner.setEnabled(enabled);
		productClassSpinner.setEnabled(enabled);
		mixAndMatchSpinner.setEnabled(enabled);
		supplierSpinner.setEnabled(enabled);

		// Disabled mode scrolls to the top, focuses the barcode field and asks for the soft
		// keyboard. It then returns before the list touch handler is installed.
		if (!enabled) {
			((ScrollView) formView).fullScroll(ScrollView.FOCUS_UP); // Scroll to the top
			barcodeField.requestFocus();
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(barcodeField, InputMethodManager.SHOW_IMPLICIT);
			return;
		} else {
			nameField.requestFocus();
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
		}
		// The touch handler is installed only when the form is enabled, and a new handler replaces
		// the old one on each call.
		ListView listView = findViewById(R.id.list_view);
		// The supplier list sits inside the scroll view. While a finger is down, the parent is
		// told not to take the gesture, so the list scrolls on its own. The event is always
		// consumed here.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events once ListView is being touched.
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events once ListView stops being touched.
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				// Call onTouchEvent to handle the touch event
				view.onTouchEvent(event);
				// Return true to indicate that this touch event has been handled.
				return true;
			}
		});
	}

	/**
	 * Handles results from the screens started in onClick: 1000 for department, 2000 for
	 * mix-and-match, 3000 for supplier. Checks are independent, so a RESULT_OK for any request
	 * code also shows the success toast at the end.
	 */
	@Override
	public void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		Log.d("PulsarMobile", "ProductActivity:onActivityResult: START ");
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen that returned data is expected to carry a CodedException, and its
		// message is shown.
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("PulsarMobile", "ProductActivity:onActivityResult: RESULT CANCELLED ");
			if (data != null) {
				CodedException codedException = (CodedException) data.getSerializableExtra("ExceptionExtra");
				ErrorPresenter.forContext(this).showError(codedException.getExceptionMessage());
			}
		}
		// A department returned as a new instance is added to the spinner through the session. An
		// edited one is reselected by the index of the department saved before the edit.
		if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
			Log.d("PulsarMobile", "ProductActivity:onActivityResult: NEW DEPARTMENT ");
			DepartmentEntity department = (DepartmentEntity) data.getSerializableExtra("DepartmentExtra");
			if (department.isNewInstance()) {
				session.addNewInstance(department, departmentSpinner, 1);
			} else {
				// The edit sorted the list behind the spinner: select the earlier department again.
				departmentSpinner.setSelection(session.indexOfDepartment(departmentBeforeEdit));
			}
			// The department can change the tax table comparison and the derived prices, so they
			// are recomputed.
			updatePrices();
		}
		// With no entity returned, a "DELETED" option resets the spinner to its first entry.
		// Otherwise the returned mix-and-match is found in the adapter by id, or added, then
		// selected and bound to the current product.
		if (resultCode == Activity.RESULT_OK && requestCode == 2000) {
			Log.d("PulsarMobile", "ProductActivity:onActivityResult: NEW MIXANDMATCH ");
			MixMatchTypeOneEntity mixAndMatch = (MixMatchTypeOneEntity) data.getSerializableExtra("MixAndMatchExtra");
			// Any other option with no entity leaves the current selection unchanged.
			if (mixAndMatch == null) {
				String mixMatchOpt = data.getStringExtra("MIXMATCH_OPT");
				if (mixMatchOpt != null && mixMatchOpt.equals("DELETED")) {
					mixAndMatchSpinner.setSelection(0);
				}
			} else{
				try {
					ArrayAdapter<MixMatchTypeOneEntity> adapter =
							(ArrayAdapter<MixMatchTypeOneEntity>) mixAndMatchSpinner.getAdapter();
					if (adapter != null) {
						int position = -1;
						for (int i = 0; i < adapter.getCount(); i++) {
							MixMatchTypeOneEntity existing = adapter.getItem(i);
							if (existing != null && existing.getId() != null && mixAndMatch.getId() != null
									&& existing.getId().equals(mixAndMatch.getId())) {
								position = i;
								break;
							}
						}
						if (position < 0) {
							// An unknown entry is inserted at position 2, or at the end if the
							// list is shorter. The adapter's list is session.mixMatches itself,
							// so the shared list gets it too.
							int insertPos = Math.min(2, adapter.getCount());
							adapter.insert(mixAndMatch, insertPos);
							position = insertPos;
						}
						mixAndMatchSpinner.setSelection(position);
					}
					// Bind to current product model as well
					if (product != null) {
						product.setMixMatchTypeOneEntity(mixAndMatch);
					}
					Log.d("PulsarMobile", "[DEBUG] Applied Mix&Match selection id=" + (mixAndMatch.getId() == null ? "null" : mixAndMatch.getId().toString()) + ", name=" + mixAndMatch.getName());
				} catch (Throwable t) {
					Log.d("PulsarMobile", "[WARN] Failed to auto-select Mix&Match: " + t);
				}
			}
		}
		// Only a new supplier instance is added to the supplier spinner; other returned suppliers
		// change nothing here.
		if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
			Log.d("PulsarMobile", "ProductActivity:onActivityResult: NEW MIXANDMATCH ");
			SupplierEntity supplier = (SupplierEntity) data.getSerializableExtra("SupplierExtra");
			if (supplier.isNewInstance()) {
				session.addNewInstance(supplier, supplierSpinner, 2);
			}
		}
		// Runs for every OK result, including request codes not handled above.
		if (resultCode == Activity.RESULT_OK) {
			Log.d("PulsarMobile", "ProductActivity:onActivityResult: RESULT_OK ");
			Toast.makeText(getApplicationContext(), "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();
		}
		Log.d("PulsarMobile", "ProductActivity:onActivityResult: END ");
	}

	/**
	 * Handles every button on the form, chosen by view id. The new department, mix-and-match and
	 * supplier buttons start screens whose results return through onActivityResult. The save
	 * buttons build and save the product. The barcode button clears the form and fetches a new
	 * code.
	 */
	public void onClick(View view) {
		Log.d("PulsarMobile", "ProductActivity:onClick: START ");
		ProductFormHelper helper = DataManager.instance.getSupportHelper();

		if (view.getId() == R.id.newDepartmentButton) {
			Log.d("PulsarMobile", "ProductActivity:onClick: NEW DEPARTMENT ");
			// The current department is kept so onActivityResult can reselect it after the
			// department screen has reordered the list.
			departmentBeforeEdit = (DepartmentEntity) departmentSpinner.getSelectedItem();
			Intent intent = new Intent(this, DepartmentActivity.class);
			startActivityForResult(intent, 1000);
		} else if (view.getId() == R.id.newMixAndMatchButton) {
			Log.d("PulsarMobile", "ProductActivity:onClick: NEW MIXANDMATCH ");
			Intent intent = new Intent(this, MixAndMatchActivity.class);
			startActivityForResult(intent, 2000);
		} else if (view.getId() == R.id.newSupplierButton) {
			// A supplier quotation needs a real supplier selected and all five quotation fields
			// filled. Otherwise the first missing input gets focus and nothing is added.
			Spinner supplierSpinner = findViewById(R.id.supplierSpinner);
			SupplierEntity supplier = (SupplierEntity) supplierSpinner.getSelectedItem();
			// The placeholder entry is matched by its exact name, "Select Supplier".
			if (supplier.getName().equals("Select Supplier")) {
				supplierSpinner.requestFocus();
				return;
			} else {
				// Fields are checked in this order, so the focus lands on the first empty one:
				// phone, person, quotation, quantity, product code.
				EditText[] editTexts = new EditText[] {personPhoneField, quotationPersonField, quotationField, quantityField, productCodeField};
				boolean allFilled = true;
				for (EditText editText : editTexts) {
					boolean status = editText.getText().toString().trim().length() > 0;
					if (!status) {
						editText.requestFocus();
					}
					if (!status) {
						allFilled = false;
						break;
					}
				}
				if (!allFilled) {
					return;
				}
				ReferenceEntityHolder referenceEntityHolder = DataManager.instance.getEntityHolder();
				// Quantity and quotation are parsed as doubles and converted to BigDecimal. The
				// quotation text is always "units.cents" from its watcher, for example "12.34".
				// The creation time is the current moment.
				ProductSupplierEntity productSupplier = new ProductSupplierEntity()
						.Supplier(supplier)
						.CreateUser(session.user)
						.Quotationuserphone(personPhoneField.getText().toString())
						.Quantity(BigDecimal.valueOf(Double.parseDouble(quantityField.getText().toString())))
						.Quotationuser(quotationPersonField.getText().toString())
						.Quotation(BigDecimal.valueOf(Double.parseDouble(quotationField.getText().toString())))
						.CreateDate(new Timestamp(new Date().getTime()))
						.Productcode(productCodeField.getText().toString());
				// With no product loaded (a new barcode), the quotation starts the new product's
				// model. It joins that product's supplier list, which is then shown newest first
				// (sorted by date, then reversed) in a fresh adapter.
				if (product == null) {
					product = new ProductEntity();
				}
				// The quotation is appended to the product's own list; the copy below is only for
				// display.
				product.getProductSupplier().add(productSupplier);

				// Sorting with the comparator and then reversing puts the newest quotation first.
				ArrayList<ProductSupplierEntity> productSuppliers = new ArrayList<>(product.getProductSupplier());
				// Sort the list by date in descending order
				Collections.sort(productSuppliers, new ProductSupplierDateComparator(this));
				Collections.reverse(productSuppliers);
				ProductSupplierAdapter adapter = new ProductSupplierAdapter(this,
						R.layout.list_productsupplier_item, productSuppliers);
				adapter.notifyDataSetChanged();
				ListView listView = (ListView) findViewById(R.id.list_view);
				listView.setAdapter(adapter);
			}

			Log.d("PulsarMobile", "ProductActivity:onClick: NEW SUPPLIER ");
		} else if (view.getId() == R.id.saveAndCloseButton) {
			Log.d("PulsarMobile", "ProductActivity:onClick: SAVE&CLOSE " + describeProduct(this.product));
			try {
				// buildProductFromForm reads the form into the product, or into a new one when it
				// is null, and may throw IncompleteFormException. Only after it succeeds is the
				// busy state shown and the save task started. The false flag is the only
				// difference from save-and-next.
				this.product = helper.buildProductFromForm(this.product, this);
				// async task to save
				super.showBusy();
				new ProductSaveTask<>(this, this.product, false).execute();
			} catch (IncompleteFormException ex) {
				String message = ex.getExceptionMessage();
				showError(message != null ? message : "Please complete form!");
			} catch (Throwable t) {
				String message = t.getMessage();
				showError("Save failed: " + (message != null ? message : "unexpected error"));
				try {
					HashMap<String, String> ctx = new HashMap<>();
					ctx.put("action", "onClick.saveAndClose");
					ErrorReporter.forceReportError(getApplicationContext(), t, "ui_click", ctx);
				} catch (Throwable ignored) {
				}
			}
		} else if (view.getId() == R.id.saveAndNextButton) {
			Log.d("PulsarMobile", "ProductActivity:onClick: SAVE&NEXT " + describeProduct(this.product));
			try {
				// Same steps as save-and-close, but the save task receives true.
				this.product = helper.buildProductFromForm(this.product, this);
				// async task to save
				super.showBusy();
				new ProductSaveTask<>(this, this.product, true).execute();
			} catch (IncompleteFormException ex) {
				String message = ex.getExceptionMessage();
				showError(message != null ? message : "Please complete form!");
			} catch (Throwable t) {
				String message = t.getMessage();
				showError("Save failed: " + (message != null ? message : "unexpected error"));
				try {
					HashMap<String, String> ctx = new HashMap<>();
					ctx.put("action", "onClick.saveAndNext");
					ErrorReporter.forceReportError(getApplicationContext(), t, "ui_click", ctx);
				} catch (Throwable ignored) {
				}
			}
		} else if (view.getId() == R.id.barcodeGenerateButton) {
			Log.d("PulsarMobile", "GenerateBarcodeActivity:onClick: GENERATE BARCODE");
			// The form is cleared without wiping the barcode text and enabled for editing. The
			// task then fills the barcode field when the server answers.
			resetForm(false);
			setFormEnabled(true);
			new BarcodeGenerateTask(this).execute(new Void[0]);
		}
		Log.d("PulsarMobile", "ProductActivity:onClick: END ");
	}

	/**
	 * Shows the message through the shared error dialog presenter for this activity.
	 */
	public final void showError(String message) {
		ErrorPresenter.forContext(this).showError(message);
	}

	/**
	 * Reacts to spinner choices. Any choice that is not a "Select…" placeholder is shown in blue.
	 * Picking a supplier clears the quotation inputs. Department and tax table choices recompute
	 * prices, and the tax table turns red when it differs from the department's own table. A
	 * mix-and-match choice is bound to the product.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		TextView textView = (TextView) view;
		// The view is cast straight to a TextView, so it assumes spinner item layouts whose root
		// is a TextView.
		if (!parent.getSelectedItem().toString().startsWith("Select")) {
			textView.setTextColor(Color.BLUE);
		}
		// A new supplier choice starts its quotation from empty fields.
		if (parent.getId() == R.id.supplierSpinner) {
			EditText[] editTexts = new EditText[] {personPhoneField, quotationPersonField, quotationField, quantityField, productCodeField};
			for (EditText editText : editTexts) {
				editText.setText("");
			}
		}
		if (parent.getId() == R.id.departmentSpinner) {
			updatePrices();
			TaxTableEntity taxTable = (TaxTableEntity) taxTableSpinner.getSelectedItem();
			if (taxTable != null) {
				DepartmentEntity department = (DepartmentEntity) departmentSpinner.getSelectedItem();
				// The spinner's first child is the view showing the current selection. Its colour
				// flags whether the tax table matches the department's table; it stays as it was
				// when no department is selected.
				TextView selectedTextView = (TextView) taxTableSpinner.getChildAt(0);
				if (selectedTextView != null) {
					if (department != null) {
						if (!taxTable.equals(department.getTaxTable())) {
							selectedTextView.setTextColor(Color.RED);
						} else {
							selectedTextView.setTextColor(Color.BLUE);
						}
					}
				}
			}
		}

		// Here the selected view itself turns red on a mismatch; a match keeps the blue set above.
		if (parent.getId() == R.id.taxTableSpinner) {
			updatePrices();
			DepartmentEntity department = (DepartmentEntity) departmentSpinner.getSelectedItem();
			TaxTableEntity taxTable = (TaxTableEntity) taxTableSpinner.getSelectedItem();
			if (department != null && taxTable != null) {
				if (!taxTable.equals(department.getTaxTable())) {
					textView.setTextColor(Color.RED);
				}
			}
		}
		// A null entry, a placeholder query name or the name "none" clears the product's
		// mix-and-match. Without a loaded product nothing is stored, and the choice is picked up
		// later when the form is built.
		if (parent.getId() == R.id.mixAndMatchSpinner) {
			// Safely reflect selected Mix&Match in form model for later save
			try {
				MixMatchTypeOneEntity selected = (MixMatchTypeOneEntity) mixAndMatchSpinner.getSelectedItem();
				boolean isNone = selected == null
						|| PulsarCompatUtils.isSelectQuery(selected.getName())
						|| "none".equalsIgnoreCase(selected.getName());
				if (product != null) {
					if (isNone) {
						product.setMixMatchTypeOneEntity(null);
						Log.d("PulsarMobile", "[DEBUG] mix&match selection -> none/null; clearing on model");
					} else {
						product.setMixMatchTypeOneEntity(selected);
						Log.d("PulsarMobile", "[DEBUG] mix&match selection -> id=" + (selected.getId() == null ? "null" : selected.getId().toString()) + ", name=" + selected.getName());
					}
				}
			} catch (Throwable t) {
				Log.d("PulsarMobile", "[WARN] Failed to bind Mix&Match selection: " + t);
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Called for the box quantity and profit margin fields, which have no formatting watcher, so
	 * the prices are recomputed after each edit.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		updatePrices();
	}

	/**
	 * Fetches a new barcode from the mobile API off the UI thread. Errors are carried back inside
	 * the response instead of being thrown, so the result always reaches onPostExecute.
	 */
	public class BarcodeGenerateTask extends AsyncTask {

		public ProductActivity activity;

		public BarcodeGenerateTask(ProductActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * The API is created from the application context and asked for a barcode for the current
		 * user id. Any exception is reported under "barcode_generate" and wrapped in an
		 * UnexpectedServerException on the response.
		 */
		@Override
		public GenerateBarcodeResponse doInBackground(Object... params) {
			Log.d("PulsarMobile", "GenerateBarcodeActivity:doInBackground: START ");
			GenerateBarcodeResponse response = new GenerateBarcodeResponse();
			try {
				response.setBarcode(MobileApiHelper.fetchBarcode(MobileApiFactory.createApi(this.activity.getApplicationContext()),
						MobileApiHelper.getCurrentUserId(this.activity.getApplicationContext())));
			} catch (Exception ex) {
                try {
                    ErrorReporter.reportError(this.activity.getApplicationContext(), ex, "barcode_generate", null);
                } catch (Throwable ignore) { }
                // A failure in the reporter is ignored so the exception is still stored on the
                // response.
                response.setException(new UnexpectedServerException(ex));
			}
			Log.d("PulsarMobile", "GenerateBarcodeActivity:doInBackground: END ");
			return response;
		}

		/**
		 * Runs on the UI thread. A response without an exception fills the barcode field and locks
		 * it, so the generated code cannot be edited. Otherwise the exception message is shown in
		 * an error dialog.
		 */
		@Override
		public void onPostExecute(Object obj) {
			GenerateBarcodeResponse response = (GenerateBarcodeResponse) obj;
			CodedException exception = response.getException();
			if (exception == null) {
				ProductActivity.this.barcodeField.setText(response.getBarcode());
				ProductActivity.this.barcodeField.setEnabled(false);
			} else {
				ErrorPresenter.forContext(this.activity).showError(exception.getExceptionMessage());
			}
		}
	}
}
