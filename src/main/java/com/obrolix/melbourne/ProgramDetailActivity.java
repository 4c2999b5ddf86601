/*
 * Activity that inflates program_detail_activity, loads four Roboto typefaces from the app's
 * assets into fields, and adds the main menu to the action bar. The fonts are loaded after
 * setupViews runs, so setupViews cannot use them.
 */
package com.obrolix.melbourne;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolix.melbourne.controller.TvGuideController;

public class ProgramDetailActivity extends ActionBarActivity {

	private ListView nextList;		
	private TextView tName;
	private TextView tDesc;
	private TextView tTimeStart;
	private TextView tTimeEnd;

	private TvGuideController syncController;
	
	Typeface tfRobotoLight;
	Typeface tfRobotoCondensed;
	Typeface tfRobotoRegular;
	Typeface tfRobotoThin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_detail_activity);

		setupViews();
		
		// createFromAsset reads each file under assets/fonts and throws if a file is missing.
		tfRobotoLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		tfRobotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/Roboto-BoldCondensed.ttf");
		tfRobotoRegular = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		tfRobotoThin = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Thin.ttf");
	}
	
	public void setupViews() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
		}

		// Returning true marks every menu item as handled, so no other handler sees the selection.
		return true;
	}
			
}
