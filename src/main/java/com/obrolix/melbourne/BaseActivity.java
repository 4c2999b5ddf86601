/*
 * Activity base that adds a one-line helper showing text as a short toast.
 */
package com.obrolix.melbourne;

import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

public class BaseActivity extends ActionBarActivity {

	public void alert(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
