/*
 * Activity base for list-editing screens that binds a list view plus save and delete buttons, and
 * routes both button clicks to its own onClick.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.synetia.sb.R;

public abstract class ListEditActivity extends ProgressActivity implements View.OnClickListener {

	public Button saveButton;
	public Button deleteButton;
	public ListView listView;
	
	@Override
	public void bindViews() {
		super.bindViews();
		listView = (ListView) findViewById(R.id.listView);
		this.deleteButton = (Button) findViewById(R.id.deleteButton);
		this.deleteButton.setOnClickListener(this);
		
		this.saveButton = (Button) findViewById(R.id.saveButton);
		this.saveButton.setOnClickListener(this);
	}
}
