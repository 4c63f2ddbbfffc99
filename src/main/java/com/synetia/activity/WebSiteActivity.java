package com.synetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

/**
 * Shows a fixed web site in a WebView with JavaScript enabled. The banner back button is added by
 * PulsarCompatUtils.
 */
public class WebSiteActivity extends Activity {

	public WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_site);
		
		// back button on banner
		PulsarCompatUtils.addBackButton(this);
		
		// initial web view
		webView = (WebView)findViewById(R.id.webView1);
		
	    // Enable javascript
	    if (webView.getSettings() != null) {
	    	// getSettings() is checked for null before JavaScript is switched on; if it is null,
	    	// the page loads with JavaScript off.
	    	webView.getSettings().setJavaScriptEnabled(true);
	    }		

	    // load the website
	    webView.loadUrl("https://shop.example/");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_site, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
