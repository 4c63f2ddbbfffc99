/*
 * Form screen for creating, editing and deleting mix-and-match discount entries. onCreate binds
 * the fields and fills the type spinner with DiscountType values. It then starts MixAndMatchAsync
 * and installs a watcher that keeps the amount field in pounds-and-pence form. Picking an entry in
 * matchSpinner copies its values into the form and starts ProductListTask for its products, while
 * picking a "Select..." or "none" placeholder clears the form. Save runs SaveTask, which creates
 * or edits an entity, sends it through MobileApiHelper.saveMixMatch and puts the old values back
 * on failure. It then returns the outcome with setResult and finishes.
 */
package com.synetia.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.request.ListProductRequest;
import com.synetia.plugin.data.domain.dvo.response.SaveMixAndMatchResponse;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.sb.R;

import app.text.Strings;
import app.ui.ListEditActivity;
import app.ui.MixAndMatchCancelListener;
import app.ui.MixAndMatchResetListener;
import app.ui.MixMatchNameComparator;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.TextValidator;
import app.async.MixAndMatchAsync;
import app.async.ProductListTask;
import app.printer.ErrorReporter;
import app.printer2.DecimalUtils;
import app.exception.CodedException;
import pulsar.codes.DiscountType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MixAndMatchActivity extends ListEditActivity
		implements AdapterView.OnItemSelectedListener {


	/**
	 * Null when nothing or a placeholder is chosen. SaveTask reads it to decide whether to create
	 * a new entity or edit this one.
	 */
	public MixMatchTypeOneEntity selectedEntity;

	public EditText nameEdit;
	public EditText amountEdit;
	public EditText quantityEdit;
	public Spinner matchSpinner;
    public Spinner typeSpinner;
	/**
	 * Both helpers come from the DataManager singleton when the activity object is constructed,
	 * before onCreate runs.
	 */
	public ReferenceEntityHolder repository = DataManager.instance.getEntityHolder();
	public boolean isSynetiaServer = false;
	public TextValidator formValidator = DataManager.instance.getTextValidator();


	@Override
	public void onClick(View v) {
		Log.d("PulsarMobile",
				"MixAndMatchActivity:onClick: START ");

		// The two button checks are separate ifs and both are tested on every click.
		if (v.getId() == R.id.saveButton) {
			// All three fields must be non-blank before a save starts.
			if (formValidator.isTextBlank(nameEdit) || formValidator.isTextBlank(amountEdit) || formValidator.isTextBlank(quantityEdit)) {
				Toast.makeText(this, "Please complete form!", Toast.LENGTH_SHORT).show();
			} else {
				// The busy state shown here is cleared by SaveTask.onPostExecute through
				// showProgress(false).
				super.showBusy();
			    (new SaveTask(this)).execute();
			}
		}

		if (v.getId() == R.id.deleteButton) {
			Log.d("PulsarMobile",
					"MixAndMatchActivity:handleDeleteMixAndMatchAction: START ");
			// Yes hands over to MixAndMatchResetListener and No to MixAndMatchCancelListener; this
			// method does nothing further.
			new AlertDialog.Builder(this)
					.setTitle("Be carefull!!!")
					.setMessage("You are deleting MixAndMatch! Are you sure?")
					.setPositiveButton(android.R.string.yes,
							new MixAndMatchResetListener(this))
					.setNegativeButton(android.R.string.no,
							new MixAndMatchCancelListener(this))
					.setIcon(android.R.drawable.ic_dialog_alert).show();
			Log.d("PulsarMobile",
					"MixAndMatchActivity:handleDeleteMixAndMatchAction: END ");

		}
		Log.d("PulsarMobile",
				"MixAndMatchActivity:onClick: END ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("PulsarMobile",
				"MixAndMatchActivity:onCreate: START ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mixandmatch);

		super.bindViews();
        nameEdit = findViewById(R.id.mixAndMatchNameEdit);
        amountEdit = findViewById(R.id.mixAndMatchAmountEdit);
        quantityEdit = findViewById(R.id.mixAndMatchQuantityEdit);
        matchSpinner = findViewById(R.id.mixAndMatchSpinner);

		matchSpinner.setOnItemSelectedListener(this);
		typeSpinner = findViewById(R.id.mixAndMatchTypeSpinner);
        // Lists every DiscountType constant in declaration order. setSelection(1) then preselects
        // the second one, so the enum needs at least two constants.
        ArrayAdapter<DiscountType> typeAdapter = new ArrayAdapter<DiscountType>(this, android.R.layout.simple_spinner_item, DiscountType.values());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(1);
		// Entries for matchSpinner are loaded in the background by MixAndMatchAsync.
		new MixAndMatchAsync(this).execute(new String[0]);
		// True only when the configured server name is exactly "synetia". getServer() must not
		// return null here.
		isSynetiaServer = DataManager.instance.getConfigStore().loadConfiguration(getApplicationContext()).getServer().equals("synetia");
		// Delete stays hidden until onItemSelected picks a real entry.
		deleteButton.setVisibility(View.INVISIBLE);

        amountEdit.addTextChangedListener(new TextWatcher() {
            public String previousText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText below fires this watcher again. Removing the listener and comparing
                // with previousText stop that from looping.
                if (!s.toString().equals(previousText)) {
                    amountEdit.getSelectionStart();
                    amountEdit.removeTextChangedListener(this);

                    // Every non-digit is removed, including the decimal point, so the digits are
                    // read as pence. For example, typing 5 after "1.25" gives "1255", which
                    // becomes "12.55"; deleting from "12.55" gives "125", which becomes "1.25".
                    String cleanString = s.toString().replaceAll("[^\\d]", "");
                    cleanString = cleanString.trim();
                    String pounds;
                    String pence;
                    switch (cleanString.length()) {
                        case 0:
                            pounds = "0";
                            pence = "00";
                            break;
                        case 1:
                            pounds = "0";
                            pence = Strings.concatStrings("0", cleanString);
                            break;
                        case 2:
                            pounds = "0";
                            pence = cleanString;
                            break;
                        default:
                        	pounds = cleanString.substring(0, cleanString.length() - 2);
                            pence = cleanString.substring(cleanString.length() - 2);
                            break;
                    }

                    // Constructing the new string with a decimal point before the last two digits
                    String formattedAmount = String.valueOf(new BigInteger(pounds));
                    formattedAmount = Strings.concatThreeStrings(formattedAmount, ".", pence);

                    previousText = formattedAmount;
                    amountEdit.setText(formattedAmount);
					// Keeps the cursor at the end, so the next digit is appended to the right.
					amountEdit.setSelection(amountEdit.getText().length());
                    amountEdit.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		Log.d("PulsarMobile",
				"MixAndMatchActivity:onCreate: END ");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView$OnItemSelectedListener#onItemSelected(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemSelected(final AdapterView<?> parent, final View view,
							   final int position, final long id) {
		// Clears the old product list before loading the one for the new selection.
		listView.setAdapter(null);
		// Color the selected item
		((TextView) view).setTextColor(Color.RED);
		((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
				R.dimen.default_text_size_for_programatically));
		((TextView) view).setTypeface(null, Typeface.BOLD);
		selectedEntity = (MixMatchTypeOneEntity) parent.getItemAtPosition(position);
		// Placeholders are recognised by a name starting with "Select" or equal to "none"; a null
		// item is handled the same way.
		if (selectedEntity == null || selectedEntity.getName().startsWith("Select")
				|| selectedEntity.getName().equals("none")) {
			// Called while selectedEntity still holds the placeholder, so that its check enables
			// the name field. The selection is cleared only afterwards.
			onNothingSelected(null);
			selectedEntity = null;
			// Hidden again, as at start, so nothing unselected can be deleted.
			deleteButton.setVisibility(View.INVISIBLE);

		} else {
			deleteButton.setVisibility(View.VISIBLE);
			this.quantityEdit.setText((selectedEntity.getQuantity() != null) ? selectedEntity
					.getQuantity().toString() : "");
			this.amountEdit.setText((selectedEntity.getDiscount() != null) ? selectedEntity
					.getDiscount().toString() : "");
			this.nameEdit.setText(selectedEntity.getName());
			typeSpinner.setSelection(((ArrayAdapter) typeSpinner.getAdapter()).getPosition(selectedEntity.getType()));

			// A bound entry keeps its name read-only; any other entry's name can be edited.
			if (selectedEntity.isBinded()){
				nameEdit.setEnabled(false);
			}else {
				nameEdit.setEnabled(true);
			}

			// Loads the products tied to this entry.
			ListProductRequest request = new ListProductRequest();
			request.setMixMatchTypeOne(selectedEntity);
			new ProductListTask(MixAndMatchActivity.this, request).execute(new String[0]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView$OnItemSelectedListener#onNothingSelected(android
	 * .widget.AdapterView)
	 */
	public void onNothingSelected(final AdapterView<?> parent) {
		// Blanking amountEdit runs the watcher, which may put "0.00" back.
		amountEdit.setText("");
		quantityEdit.setText("");
		nameEdit.setText("");

		// The name field is enabled only when a placeholder is the current selection. With null or
		// a real entry it is disabled.
		if (selectedEntity != null
				&& (selectedEntity.getName().startsWith("Select") || selectedEntity
						.getName().equals("none"))) {
			nameEdit.setEnabled(true);
		} else {
			nameEdit.setEnabled(false);
		}

	}

	/**
	 * Inner class, so doInBackground reads the form views and selectedEntity straight from the
	 * outer activity.
	 */
	public class SaveTask extends AsyncTask<Void, Void, SaveMixAndMatchResponse> {
		/**
		 * MixAndMatchActivity instance
		 */
		public MixAndMatchActivity activity;

		public SaveTask(final MixAndMatchActivity activity) {
			super();
			this.activity = activity;
		}

		/** The values a save changes on an existing entry, as they stand. */
		public void copyEditedValues(MixMatchTypeOneEntity from, MixMatchTypeOneEntity to) {
			to.name = from.name;
			to.discount = from.discount;
			to.quantity = from.quantity;
			to.type = from.type;
			to.setUpdateUser(from.getUpdateUser());
			to.setUpdateDate(from.getUpdateDate());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public SaveMixAndMatchResponse doInBackground(Void... params) {
			Log.d("PulsarMobile",
					"MixAndMatchSaveTask:doInBackground: START ");
			MobileV10Api api = MobileApiFactory.createApi(activity
					.getApplicationContext());
			MixMatchTypeOneEntity entity = MixAndMatchActivity.this.selectedEntity;
			// The selected entry's values before this edit, put back if the save fails
			MixMatchTypeOneEntity before = null;

			// With no selection a new entity is created. Otherwise the selected entity itself is
			// modified in place, and restored if the server refuses the change.
			if (entity == null) {
				// A new entity records only the creating user and time.
				entity = new MixMatchTypeOneEntity();
				entity.setCreateUser(repository.user);
				entity.setCreateDate(new Timestamp((new Date()).getTime()));
			} else {
				// Snapshot of the fields about to be overwritten, used to roll back if
				// saveMixMatch throws.
				before = new MixMatchTypeOneEntity();
				copyEditedValues(entity, before);
				entity.setUpdateUser(activity.repository.user);
				entity.setUpdateDate(new Timestamp((new Date()).getTime()));
			}

			entity.setName(nameEdit.getText().toString());
			// ZERO is passed as the fallback for text that cannot be parsed.
			BigDecimal discount = DecimalUtils.parseOrDefault(
				amountEdit.getText().toString(),
				java.math.BigDecimal.ZERO
);
			BigDecimal quantity = DecimalUtils.parseOrDefault(
				quantityEdit.getText().toString(),
				java.math.BigDecimal.ZERO
);
			entity.setDiscount(discount);
			entity.setQuantity(quantity);
			entity.setType((DiscountType) typeSpinner.getSelectedItem());
			SaveMixAndMatchResponse result = new SaveMixAndMatchResponse();
			try {
				// On success, the entity returned by the server becomes the result, not the local
				// copy.
				result.setMatchTypeOneEntity(MobileApiHelper.saveMixMatch(api, entity,
						MobileApiHelper.getCurrentUserId(activity.getApplicationContext())));
			} catch (Exception ex) {
				// Reporting is guarded by its own catch, so a reporting error cannot hide the save
				// error.
				try {
					ErrorReporter.reportError(activity.getApplicationContext(), ex,
							"campaign_save", null);
				} catch (Throwable t) { /* ignore */ }
				result.setException(new UnexpectedServerException(ex));
				if (before != null) {
					copyEditedValues(before, entity);
				}
			}

			// add new MixMatchTypeOneEntity to repository
			if (result.getException() == null && entity.isNewEntity()) {
				result.getMatchTypeOneEntity().setNewInstance(true);
				if (getIntent().getBooleanExtra(
						"FROM_DB_OP_ACTIVITY",
						false)) {
					MixMatchTypeOneEntity saved = result.getMatchTypeOneEntity();
					List<MixMatchTypeOneEntity> mixAndMatches = repository.mixMatches;
					if (mixAndMatches != null && saved != null) {
						mixAndMatches.add(2, saved);
					}
				}
			}

			Log.d("PulsarMobile",
					"MixAndMatchSaveTask:doInBackground: END ");

			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		public void onPostExecute(SaveMixAndMatchResponse result) {
			Log.d("PulsarMobile",
					"MixAndMatchSaveTask:onPostExecute: START ");
			// Clears the busy state set in onClick before the activity finishes.
			activity.showProgress(false);
			Intent data = new Intent();
			// The caller receives either ExceptionExtra with RESULT_CANCELED, or MixAndMatchExtra
			// with RESULT_OK.
			if (null != result.getException()) {
				data.putExtra("ExceptionExtra", result.getException());
				activity.setResult(RESULT_CANCELED, data);
			} else {

				// For an edited entry the cached list is sorted again by name, since the name may
				// have changed. A CodedException is only logged.
				if (!result.getMatchTypeOneEntity().isNewEntity()) {
					try {
						Collections.sort(repository.getMixAndMatchList(activity,Boolean.FALSE), new MixMatchNameComparator(this));
					} catch (CodedException e) {
						Log.d("PulsarMobile", String.valueOf(e));
					}
				}
				data.putExtra("MixAndMatchExtra",
						result.getMatchTypeOneEntity());
				activity.setResult(RESULT_OK, data);
			}

			// Finishes in both outcomes.
			activity.finish();
			Log.d("PulsarMobile",
					"MixAndMatchSaveTask:onPostExecute: END ");
		}

	}
	
}
