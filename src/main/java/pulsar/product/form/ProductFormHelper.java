/*
 * Converts in both directions between a product edit screen and a ProductEntity.
 * buildProductFromForm finds the form's EditText, Spinner and CheckBox views by resource id and
 * checks that name, price and department are present. It then parses numeric text into BigDecimal
 * or Integer and writes each value and each selected lookup entity onto a new or existing entity.
 * populateForm does the reverse, writing entity values into the same views and restoring spinner
 * positions through the shared ReferenceEntityHolder. Both methods read the name from the nameView
 * field when the activity is a ProductActivity with isCentralServer set. The mix-and-match
 * selection is applied later on the UI thread, with retries until its adapter is filled.
 */
package pulsar.product.form;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.synetia.activity.ScanBarcodeActivity;
import com.synetia.plugin.data.domain.entity.CountryEntity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductClassEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.plugin.data.domain.entity.StockEntity;
import com.synetia.plugin.data.domain.entity.SupplierEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

import app.ui.ProductActivity;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.reference.TextValidator;
import app.exception.IncompleteFormException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductFormHelper {
	
	/**
	 * Lookup lists and the current user, taken from the DataManager singleton when the helper is
	 * built; they supply the audit user and the spinner indexes.
	 */
	public ReferenceEntityHolder lookupData;
	public TextValidator validator;
	
	public ProductFormHelper(){
		lookupData = DataManager.instance.getEntityHolder();
		validator = DataManager.instance.getTextValidator(); 
	}
	
	/**
	 * Fills entity from the form views and returns it, creating a new ProductEntity when entity is
	 * null. Audit fields are written before validation, so an IncompleteFormException leaves the
	 * entity with only those fields changed.
	 */
	public ProductEntity buildProductFromForm(ProductEntity entity, ProductActivity activity) throws IncompleteFormException { 
		Log.d("PulsarMobile", "EntityFactory:createProductEntity: START " + entity);
        if (entity == null)
            entity = new ProductEntity(); 
        
        // New entities get creator, creation time and an empty StockEntity for the stock section
        // below; existing ones only get updater and update time.
        if (entity.isNewEntity()) {
            entity.setCreateUser(lookupData.user);
            entity.setCreateDate(new Timestamp(new Date().getTime()));
        	entity.setStockEntity(new StockEntity());
        } else {
            entity.setUpdateUser(lookupData.user);
            entity.setUpdateDate(new Timestamp(new Date().getTime()));
        }
        Log.d("PulsarMobile", "EntityFactory:createProductEntity: END " + entity);
        Log.d("PulsarMobile", "EntityFactory:process: START " + entity);
              
        EditText name = (EditText) activity.findViewById(R.id.name);
        // When isCentralServer is set, the nameView field replaces name as the source of the product
        // name.
        if ( activity.isCentralServer){
        	name = (EditText) activity.findViewById(R.id.nameView);	
        } 	
        EditText barcode = (EditText) activity.findViewById(R.id.barcode);
        EditText price = (EditText) activity.findViewById(R.id.price);
        EditText secondPrice = (EditText) activity.findViewById(R.id.secondPrice);
        EditText costPrice = (EditText) activity.findViewById(R.id.costPrice);
        EditText stock = (EditText) activity.findViewById(R.id.stock);
        EditText stockMin = (EditText) activity.findViewById(R.id.minStock);
        EditText boxQuantity = (EditText) activity.findViewById(R.id.boxQuantity);
        EditText quantityUnit = (EditText) activity.findViewById(R.id.quantityUnit);
        Spinner unit = (Spinner) activity.findViewById(R.id.unit);
        
        EditText profitMargin = (EditText) activity.findViewById(R.id.profitMargin);
        EditText actualMargin = (EditText) activity.findViewById(R.id.actualMargin);
        CheckBox weighTable = (CheckBox) activity.findViewById(R.id.weighTable);
        
        Spinner departments = (Spinner) activity.findViewById(R.id.departmentSpinner);
        Spinner mixMatch = (Spinner) activity.findViewById(R.id.mixAndMatchSpinner);
        Spinner suppliers = (Spinner) activity.findViewById(R.id.supplierSpinner);
        Spinner taxTables = (Spinner) activity.findViewById(R.id.taxTableSpinner);
        Spinner countryOfOrigin = (Spinner) activity.findViewById(R.id.countryOfOriginSpinner);
        Spinner productClass = (Spinner) activity.findViewById(R.id.productClassSpinner);

        // A department counts as chosen only when an item is selected and isSelectQuery rejects
        // its name; an item whose name it accepts is treated as no choice.
        boolean departmentSelected = false;
        DepartmentEntity departmentEntity = (DepartmentEntity) departments.getSelectedItem();
        if(departmentEntity != null &&  !PulsarCompatUtils.isSelectQuery(departmentEntity.getName())){
        	departmentSelected = true;
        } 
        
        // Required field validation
        ArrayList<EditText> requiredInputList = new ArrayList<EditText>();
        requiredInputList.add(name);
        requiredInputList.add(price);
        if(validator.isMandatoryInputEmpty(requiredInputList)){
			throw new IncompleteFormException("Please enter product name and price.");
		}
			
        // Focuses and opens the department dropdown before throwing, so the user lands on the
        // missing choice.
        if (!departmentSelected) { 
        	departments.requestFocus();
        	departments.performClick();
        	throw new IncompleteFormException("Please select a department.");
        }
        
        entity.setBarcode(barcode.getText().toString());
        entity.setName(name.getText().toString());
        // Only emptiness was checked, so price text that BigDecimal cannot parse throws
        // NumberFormatException out of this method; the same holds for the other numeric fields
        // below.
        entity.setPrice(new BigDecimal(price.getText().toString()));
        
        String secondPriceString = secondPrice.getText().toString();
        
        // A blank second price is stored as zero, whereas blank cost price, box quantity, stock or
        // minimum stock leave the entity's existing value untouched.
        if(secondPriceString.isEmpty()){
        	secondPriceString = "0";
        }
        
        entity.setSecondPrice(new BigDecimal(secondPriceString));
        
        String costPriceString = costPrice.getText().toString().trim();
		if (!costPriceString.isEmpty()) {
			entity.setCostPrice(new BigDecimal(costPriceString));
		}
		
		String boxQuantityString = boxQuantity.getText().toString().trim();
		if (!boxQuantityString.isEmpty()) {
			// Values above 9000 are stored as zero rather than rejected: "9500" gives 0, while
			// "9000" is kept as 9000.
			if(new BigDecimal(boxQuantityString).compareTo(new BigDecimal(9000)) > 0){
				entity.setBoxQuantity(BigDecimal.ZERO);
			} else{
				entity.setBoxQuantity(new BigDecimal(boxQuantityString));
			}
		}
		
		String quantityUnitString = quantityUnit.getText().toString().trim();
		if (!quantityUnitString.isEmpty()) {
			// Same 9000 cap as box quantity: "12" is stored as 12, "9001" as 0.
			if(new BigDecimal(quantityUnitString).compareTo(new BigDecimal(9000)) > 0){
				entity.setQuantityPerUnit(BigDecimal.ZERO);
			}else{
				entity.setQuantityPerUnit(new BigDecimal(quantityUnitString));
			}
		}
		
		// The unit spinner's selected item is turned into text with toString; a blank result keeps
		// the entity's current unit.
		String unitString = unit.getSelectedItem().toString().trim();
        if (!unitString.isEmpty()) {
        	entity.setUnit(unitString);
		}
		
		String profitMarginString = profitMargin.getText().toString().trim();
        if (!profitMarginString.isEmpty()) {
       		// Margins are whole numbers, so text such as "12.5" makes Integer.valueOf throw
       		// NumberFormatException.
       		entity.setProfitMargin(Integer.valueOf(profitMarginString));
        }
		
        String actualMarginString = actualMargin.getText().toString().trim();
        if (!actualMarginString.isEmpty()) {
       		entity.setActualMargin(Integer.valueOf(actualMarginString));
        }
        
		entity.setWeighTable(weighTable.isChecked());
		
		String stockEntityString = stock.getText().toString().trim();
		if (!stockEntityString.isEmpty()) {
			// For a new entity this is the StockEntity created above. The changed flag is set only
			// when the typed quantity differs numerically, so "5.0" against a stored 5 marks no
			// change, because compareTo ignores scale.
			StockEntity stockEntity = entity.getStockEntity();
			// if change in stock then set the isChanged flag
			if (stockEntity.getQuantity().compareTo(new BigDecimal(stockEntityString)) != 0)
				stockEntity.setChanged(true);
			stockEntity.setQuantity(new BigDecimal(stockEntityString));
			entity.setStockEntity(stockEntity);
		}
		
		String stockMinString = stockMin.getText().toString().trim();
		if (!stockMinString.isEmpty()) {
			entity.setStockMinimum(new BigDecimal(stockMinString));
		}
		
		// Each lookup spinner below follows the same rule: a real selection is stored, and
		// anything else sets the field to null, so deselecting a supplier removes it from the
		// product.
		if (departmentEntity != null &&  !PulsarCompatUtils.isSelectQuery(departmentEntity.getName())){
			entity.setDepartment(departmentEntity);
		}else{
			entity.setDepartment(null);
		}
		
		MixMatchTypeOneEntity mixMatchTypeOneEntity = (MixMatchTypeOneEntity) mixMatch.getSelectedItem();
		if (mixMatchTypeOneEntity != null &&  !PulsarCompatUtils.isSelectQuery(mixMatchTypeOneEntity.getName())){
			entity.setMixMatchTypeOneEntity(mixMatchTypeOneEntity);
			// Flags the spinner's own item object as bound, not a separate instance.
			mixMatchTypeOneEntity.setBinded(true);
		}else{
			entity.setMixMatchTypeOneEntity(null);
		}
		
		SupplierEntity supplierEntity = (SupplierEntity) suppliers.getSelectedItem();
		if (supplierEntity != null &&  !PulsarCompatUtils.isSelectQuery(supplierEntity.getName())){
			entity.setSupplierEntity(supplierEntity);
		}else{
			entity.setSupplierEntity(null);
		}
		
		TaxTableEntity taxTableEntity = (TaxTableEntity) taxTables.getSelectedItem();
		if (taxTableEntity != null && !PulsarCompatUtils.isSelectQuery(taxTableEntity.getName())) {
			entity.setTaxTable(taxTableEntity);
		} else {
			entity.setTaxTable(null);
		}
		
		CountryEntity countryEntity = (CountryEntity) countryOfOrigin.getSelectedItem();
		if (countryEntity != null && !PulsarCompatUtils.isSelectQuery(countryEntity.getName())) {
			entity.setCountry(countryEntity);
		} else {
			entity.setCountry(null);
		}
		
		ProductClassEntity productClassEntity = (ProductClassEntity) productClass.getSelectedItem();
		if (productClassEntity != null && !PulsarCompatUtils.isSelectQuery(productClassEntity.getName())) {
			entity.setProductClass(productClassEntity);
		} else {
			entity.setProductClass(null);
		}
        
        Log.d("PulsarMobile", "EntityFactory:process: END " + entity);
        
        return entity;
	}
	
	/**
	 * Writes entity values into the form views; a null value leaves that view's current content.
	 * The barcode button lookup below casts activity to ProductActivity, so any other activity
	 * type throws ClassCastException there.
	 */
	public void populateForm(final Activity activity, final ProductEntity entity) {
		final EditText barcode = (EditText) activity.findViewById(R.id.barcode);
		EditText name = (EditText) activity.findViewById(R.id.name);
		final boolean useNameView;
		
		// Only a ProductActivity with isCentralServer set uses nameView; any other activity keeps
		// the plain name field.
		if (activity instanceof ProductActivity)
			useNameView = ((ProductActivity) activity).isCentralServer;
		else
			useNameView = false;
		
		if(useNameView){
			name = (EditText) activity.findViewById(R.id.nameView);
		}
		EditText price = (EditText) activity.findViewById(R.id.price);
        EditText secondPrice = (EditText) activity.findViewById(R.id.secondPrice);
        EditText costPrice = (EditText) activity.findViewById(R.id.costPrice);
        EditText stock = (EditText) activity.findViewById(R.id.stock);
        EditText stockMin = (EditText) activity.findViewById(R.id.minStock);
        Spinner departments = (Spinner) activity.findViewById(R.id.departmentSpinner);
        Spinner mixMatch = (Spinner) activity.findViewById(R.id.mixAndMatchSpinner);
        Spinner suppliers = (Spinner) activity.findViewById(R.id.supplierSpinner);
        Spinner taxTables = (Spinner) activity.findViewById(R.id.taxTableSpinner);
        Spinner countryOfOrigin = (Spinner) activity.findViewById(R.id.countryOfOriginSpinner);
        Spinner productClass = (Spinner) activity.findViewById(R.id.productClassSpinner);
        
        EditText boxQuantity = (EditText) activity.findViewById(R.id.boxQuantity);
        EditText quantityUnit = (EditText) activity.findViewById(R.id.quantityUnit);
        Spinner unit = (Spinner) activity.findViewById(R.id.unit);
        EditText profitMargin = (EditText) activity.findViewById(R.id.profitMargin);
        CheckBox weighTable = (CheckBox) activity.findViewById(R.id.weighTable);
        
        // Barcode editing stays enabled only on a ScanBarcodeActivity. The generate button is
        // enabled only when the entity's barcode is null or blank.
        if(!(activity instanceof ScanBarcodeActivity)){
        	barcode.setEnabled(false);
        }
        
        barcode.setText(entity.getBarcode());
        View barcodeButton = ((ProductActivity)activity).barcodeGenerateButton;
        barcodeButton.setEnabled(false);
        
        if(entity.getBarcode() == null || entity.getBarcode().trim().isEmpty()){
        	barcodeButton.setEnabled(true);
        }
        
        if (entity.getName() != null){
        	// In nameView mode the text is set 500 ms later on the view's handler. That callback
        	// closes any open dropdown first and puts the cursor after the last character.
        	if (useNameView) {
				final AutoCompleteTextView v = (AutoCompleteTextView) name;
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.dismissDropDown();
						v.setText(entity.getName());
						v.setSelection(v.getText().length());
					}
				}, 500);
			} else {
				name.setText(entity.getName());
			}
        }
        if (entity.getPrice() != null)
        	price.setText(entity.getPrice().toString());
        if (entity.getSecondPrice() != null)
        	secondPrice.setText(entity.getSecondPrice().toString());
        if (entity.getCostPrice() != null)
        	costPrice.setText(entity.getCostPrice().toString());
        
        if (entity.getBoxQuantity() != null)
        	boxQuantity.setText(entity.getBoxQuantity().toString());
        if (entity.getQuantityPerUnit() != null)
        	quantityUnit.setText(entity.getQuantityPerUnit().toString().replace(".000",""));
        
        if (entity.getUnit() != null){
        	// The unit spinner gets a fresh adapter from R.array.unit_array and selects the
        	// entity's unit by text match; ArrayAdapter.getPosition returns -1 when the unit is
        	// not in that array.
        	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.unit_array, R.layout.spinner_layout);
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        unit.setAdapter(adapter);
	        unit.setSelection(adapter.getPosition(entity.getUnit()));
        }
        
        if (entity.getProfitMargin() != null)
        	profitMargin.setText(entity.getProfitMargin().toString());
        // A null weigh-table flag leaves the box unchecked.
        weighTable.setChecked(Boolean.TRUE.equals(entity.getWeighTable()));
        if (entity.getStockEntity() != null && entity.getStockEntity().getQuantity() != null)
        	stock.setText(entity.getStockEntity().getQuantity().toString());
        if (entity.getStockMinimum() != null)
        	stockMin.setText(entity.getStockMinimum().toString());
        // Spinner selections are restored only for entities that have an id; otherwise every
        // spinner keeps whatever it already shows.
        if(entity.getId() != null) {
        	if (entity.getDepartment() != null) 
				departments.setSelection(lookupData.indexOfDepartment(entity.getDepartment()));

			if (entity.getMixMatchTypeOneEntity() != null) {
				final MixMatchTypeOneEntity selectedMixMatch = entity.getMixMatchTypeOneEntity();
				// A mix-and-match entity without an id cannot be matched by id, so its position
				// comes straight from the lookup data.
				if (selectedMixMatch.getId() == null) {
					mixMatch.setSelection(lookupData.indexOfMixMatch(selectedMixMatch));
				} else {
					// Bind selection once the Spinner adapter is fully populated (async loading).
					final Long selectedId = selectedMixMatch.getId();
					// A single-element array lets the reposted Runnable count its own retries,
					// since a captured local must be effectively final.
					final int[] attempts = new int[] { 0 };

					mixMatch.post(new Runnable() {
						@Override
						public void run() {
							ArrayAdapter<?> adapter;
							try {
								// Ensure the adapter is available; it may be populated later
								adapter = (ArrayAdapter<?>) mixMatch.getAdapter();
								int adapterSize = adapter == null ? 0 : adapter.getCount();

								// If the adapter isn't ready or is too small, retry later
								if (adapter == null || adapterSize <= 2) {
									// An adapter with two or fewer items counts as not loaded. The
									// retry runs while attempts is 0 to 9, giving ten retries 150
									// ms apart (about 1.5 s); on the eleventh pass the lookup-data
									// index is used instead.
									if (attempts[0]++ < 10)
										mixMatch.postDelayed(this, 150);
									else
										mixMatch.setSelection(lookupData.indexOfMixMatch(selectedMixMatch));
									return;
								}

								// 1) Try to find by id in the adapter
								int idx = -1;
								for (int i = 0; i < adapterSize; i++) {
									Object o = adapter.getItem(i);
									// Rows that are not MixMatchTypeOneEntity objects are skipped,
									// and a match needs an equal id, not the same object.
									if (!(o instanceof MixMatchTypeOneEntity))
										continue;
									MixMatchTypeOneEntity m = (MixMatchTypeOneEntity) o;
									if (m != null && m.getId() != null && m.getId().equals(selectedId)) {
										idx = i;
										break;
									}
								}

								// A match ends the work here; otherwise control falls through to
								// the insertion step below.
								if (idx >= 0) {
									mixMatch.setSelection(idx);
									return;
								}
							} catch (Throwable t) {
								// Ensure we don't crash Handler/Runnable; fall back to the index lookup
								try {
									mixMatch.setSelection(lookupData.indexOfMixMatch(selectedMixMatch));
								} catch (Throwable ignored) {
								}
								return;
							}

							try {
								// 2) Look up by id in the reference data's list (safe null checks)
								MixMatchTypeOneEntity toInsert = null;
								// The reference list is searched for the same id so that, when it
								// has one, its object is the one inserted; the product's own
								// entity is used otherwise.
								if (lookupData != null && lookupData.getMixAndMatchList(activity, Boolean.FALSE) != null) {
									List<MixMatchTypeOneEntity> list = lookupData.getMixAndMatchList(
											activity, Boolean.FALSE);
									for (int i = 0; i < list.size(); i++) {
										MixMatchTypeOneEntity m = list.get(i);
										if (m != null && m.getId() != null && m.getId().equals(selectedId)) {
											toInsert = m;
											break;
										}
									}
								}

								// 3) If still not found, use the entity provided by the loaded product as a
								// safe fallback
								if (toInsert == null)
									toInsert = selectedMixMatch;

								// Only insert/select if we have a valid entity with a name
								if (toInsert != null) {
									String name = null;
									try {
										name = toInsert.getName();
									} catch (Throwable t) {
										// ignore getName errors
									}

									// Only an entity with a non-blank name is inserted. The
									// adapter passed the size check above and so holds more than
									// two items, making insertPos 2, the same position that is
									// then selected.
									if (name != null && name.trim().length() > 0) {
										int insertPos = Math.min(2, Math.max(0, adapter.getCount()));
										((ArrayAdapter<MixMatchTypeOneEntity>) adapter).insert(toInsert, insertPos);
										mixMatch.setSelection(2);
									} else {
										// If no name available, fall back to index
										mixMatch.setSelection(lookupData.indexOfMixMatch(selectedMixMatch));
									}
								}
							} catch (Throwable t) {
								// errors while inserting the entry are ignored
							}
						}
					});
				}
			}

			// The remaining spinners take their positions directly from the lookup data's index
			// methods, with no retry like the one used for mix-and-match.
			if (entity.getSupplierEntity() != null)
				suppliers.setSelection(lookupData.indexOfSupplier(entity.getSupplierEntity()));
			if (entity.getTaxTable() != null)
				taxTables.setSelection(lookupData.indexOfTaxTable(entity.getTaxTable()));
			if (entity.getCountry() != null)
				countryOfOrigin.setSelection(lookupData.indexOfCountry(entity.getCountry()));
			if (entity.getProductClass() != null)
				productClass.setSelection(lookupData.indexOfProductClass(entity.getProductClass()));
        }
	}

}
