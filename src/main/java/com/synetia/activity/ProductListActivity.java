/*
 * Searches for products and opens the chosen one in ScanBarcodeActivity. In the normal mode, the
 * user fills a barcode, name, department or mix-and-match criterion and presses search. onClick
 * checks those criteria, builds a ListProductRequest and hands it to a ProductListTask, and
 * onCreate starts DepartmentAsync and MixAndMatchAsync. With the FROM_MAIN_ACTIVITY extra, the
 * form is hidden and only the fruit-and-veg autocomplete stays. On the "synetia" server, each edit
 * of three or more characters starts a ProductListTask; otherwise onStart runs FruitAndVegAsync. A
 * tap on either list goes through onItemSelected.
 */
package com.synetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.synetia.plugin.data.domain.dvo.request.ListProductRequest;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.sb.R;

import app.async.DepartmentAsync;
import app.async.FruitAndVegAsync;
import app.async.MixAndMatchAsync;
import app.async.ProductListTask;
import app.reference.DataManager;
import app.reference.ServiceResultHandler;
import app.reference.ReferenceEntityHolder;
import app.reference.TextValidator;
import app.ui.ProgressActivity;

/**
 * One instance listens for the search button click and for item events from both the list and the
 * autocomplete, so each callback tells the sources apart by view id.
 */
public class ProductListActivity extends ProgressActivity
implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{

	public EditText barcodeField;

	public Button searchProductButton;
	public EditText productNameField;
	public Spinner  departmentSpinner;
	public Spinner mixAndMatchSpinner;

	public ListView listView;
	public AutoCompleteTextView fruitAndVegsView;



	public ReferenceEntityHolder  productService =  DataManager.instance.getEntityHolder();

  /**
   * Read from the intent in onCreate; true selects the fruit-and-veg mode, and onStart checks it
   * again each time the screen starts.
   */
  public boolean fromMainActivity = false;

	/**
	 * Set only in the fruit-and-veg mode, so it stays false in the normal search mode whatever the
	 * server is.
	 */
	public boolean isSynetiaServer = false;

	public TextValidator queryValidator = DataManager.instance.getTextValidator();

	@Override
	public void onClick(View v)
	{
		// Only the search button is handled; any other id has no effect.
		int buttonId = v.getId();

		//=============================
		//    H A N D L E   E V E N T
		//=============================
		if (buttonId == R.id.searchProductButton)
		{
			listView.setAdapter(null);

			String barcode = barcodeField.getText().toString();
			 DepartmentEntity departmentEntity = null;
			 MixMatchTypeOneEntity mixMatchEntity = null;
			String productName = null;
			// A non-empty barcode alone is enough and skips every check below, leaving name,
			// department and mix-and-match null in the request; without one, a name of at least
			// three characters or a chosen mix-and-match entry is required.
			boolean criteriaOK = true;

			//
			// If barcode is provided then search by barcode.
			//
			if (!(barcode != null && !barcode.equals("")))
			{
				//
				// Check the other 3 criteria
				//

				if(!queryValidator.isTextBlank(productNameField))
				{
					productName = productNameField.getText().toString();
				}

				// A spinner not yet filled (or whose load failed), or an entry whose name starts
				// with "Select" (or "none" for mix-and-match), counts as no choice.
				mixMatchEntity = (MixMatchTypeOneEntity) mixAndMatchSpinner.getSelectedItem();
				if (mixMatchEntity == null || mixMatchEntity.getName().startsWith("Select") || mixMatchEntity.getName().equals("none"))
				{
					mixMatchEntity = null;
				}
				departmentEntity = (DepartmentEntity) departmentSpinner.getSelectedItem();
				if (departmentEntity == null || departmentEntity.getName().startsWith("Select"))
				{
					departmentEntity = null;
				}

				// A department alone never passes. For example, the name "ab" (length 2) with no
				// mix-and-match entry shows the toast and sends nothing, while "abc", or an empty
				// name with a mix-and-match entry chosen, goes ahead.
				if ( (productName == null || productName.length() <= 2) && mixMatchEntity == null)
				{
					Toast.makeText(this, "Please Select Query Criteria,\nProduct Name criteria must be at least 3 char!",
							Toast.LENGTH_LONG).show();
					criteriaOK = false;
				}
			}

			if(criteriaOK)
			{
				// The barcode is passed as read, so it is an empty string rather than null when
				// only the other criteria are used.
				ListProductRequest request = new ListProductRequest( barcode ,  productName , null,  mixMatchEntity,  departmentEntity );
				showBusy();

				// Inputs are cleared only after the request has taken their values, and both
				// spinners go back to position 0 for the next search.
				barcodeField.setText(null);
				this.productNameField.setText(null);
				this.departmentSpinner.setSelection(0);
				this.mixAndMatchSpinner.setSelection(0);

				new ProductListTask<ProductListActivity>( this, request).execute(new String[0]);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);

		bindViews();

		barcodeField      =  (EditText) findViewById(R.id.barcode);
		productNameField  =  (EditText) findViewById(R.id.productName);
		fruitAndVegsView  =  (AutoCompleteTextView) findViewById(R.id.fruitAndVegsView);
    listView          =  (ListView) findViewById(R.id.listView);
		mixAndMatchSpinner =  (Spinner) findViewById(R.id.mixAndMatchSpinner);
		departmentSpinner  =  (Spinner) findViewById(R.id.departmentSpinner);

		searchProductButton =  (Button) findViewById(R.id.searchProductButton);
		searchProductButton.setOnClickListener(this);

		// A missing extra counts as false and gives the normal search form.
		this.fromMainActivity = getIntent().getBooleanExtra("FROM_MAIN_ACTIVITY", false);
		if(fromMainActivity){

			this.barcodeField.setVisibility(View.GONE);
			this.mixAndMatchSpinner.setVisibility(View.GONE);
			this.departmentSpinner.setVisibility(View.GONE);
			this.searchProductButton.setVisibility(View.GONE);
			this.productNameField.setVisibility(View.GONE);

			fruitAndVegsView.setOnItemSelectedListener(this);
			fruitAndVegsView.setOnItemClickListener(this);
			// Only the "synetia" server gets search-as-you-type and result taps on the list.
			if( DataManager.instance.getConfigStore().loadConfiguration(getApplicationContext()).getServer().equals("synetia"))
			{
					this.isSynetiaServer = true;
			}
			if(isSynetiaServer)
			{
				  listView.setOnItemSelectedListener(this);
				  listView.setOnItemClickListener(this);
					fruitAndVegsView.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {

						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Fewer than three characters never starts a search. For a longer
							// text, the current suggestions are scanned, and if one long name
							// equals the trimmed text, no new request goes out.
							if (s.length() >= 3){
								boolean contains = false;
								if (fruitAndVegsView.getAdapter() != null) {
									int size = fruitAndVegsView.getAdapter().getCount();
									for (int i = 0; i < size; i++) {
										// Every adapter item must be a
										// ServiceResultHandler.ProductItem; any other type
										// fails this cast.
										String item = ((ServiceResultHandler.ProductItem) fruitAndVegsView.getAdapter().getItem(i)).product.getLongname();
										if (item.equals(s.toString().trim())) {
											contains = true;
											break;
										}
									}
								}
								// Text of only spaces, such as three blanks, passes the length
								// test but trims to empty and is skipped; the request itself gets
								// the untrimmed text.
								if (!s.toString().trim().isEmpty() && !contains) {
									ListProductRequest request = new ListProductRequest();
									request.setFruitAndVegetables(true);
									request.setProductName(s.toString());
									new ProductListTask<>(ProductListActivity.this, request).execute(new String[0]);
								}
							}
						}
					});
			}
		}
		else{
			// Until a spinner has items, getSelectedItem gives null, which onClick treats as no
			// choice; the two tasks below start without waiting.
			fruitAndVegsView.setVisibility(View.GONE);
      listView.setOnItemSelectedListener(this);
      listView.setOnItemClickListener(this);

      new DepartmentAsync<>(this).execute(new String[0]);
			new MixAndMatchAsync<>(this).execute(new String[0]);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId =  item.getItemId();
		
		//========================
		//  HANDLE  EVENTS
		//========================
		if (itemId == R.id.action_settings)
		{
			// The settings item is consumed without any action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
  }

  @Override
  public void  onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    // A tap is handled exactly like a selection, so both open the product.
    onItemSelected(adapterView, view, position, id);
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
  {
    // Items of listView are cast to ProductEntity, while the autocomplete holds
    // ServiceResultHandler.ProductItem wrappers, so only their product field is sent; either way
    // ScanBarcodeActivity gets it under the "PRODUCT" extra.
    if (adapterView.getId() == R.id.listView) {
            ProductEntity product = (ProductEntity) adapterView.getItemAtPosition(position);
            Intent intent = new Intent(this, ScanBarcodeActivity.class);
            intent.putExtra("PRODUCT", product);
            startActivity(intent);
    } else {
      ServiceResultHandler.ProductItem product = (ServiceResultHandler.ProductItem) adapterView.getItemAtPosition(position);
      Intent intent = new Intent(this, ScanBarcodeActivity.class);
      intent.putExtra("PRODUCT", product.product);
      startActivity(intent);
    }
  }

	@Override
	public void onStart() {
		super.onStart();
		// The list is emptied every time the screen starts, and the normal mode stops here with it
		// empty until the next search.
		listView.setAdapter(null);
		if(!fromMainActivity){
			return;
		}

		if(!this.isSynetiaServer)
		{
			// Without the "synetia" server, FruitAndVegAsync runs on every start in place of the
			// typed search.
			new FruitAndVegAsync<>(this, true,  true).execute(new String[0]);
		}else
		{
			String text = fruitAndVegsView.getText().toString();
			// If text is left in the autocomplete, for example after coming back from
			// ScanBarcodeActivity, the same search runs again; an empty field leaves the list
			// blank.
			if(text == null || text.isEmpty()){
				return;
			}
			ListProductRequest request = new ListProductRequest();
			request.setFruitAndVegetables(true);
			request.setProductName(text);
			new ProductListTask<>(this, request).execute(new String[0]);

		}

	}
}
