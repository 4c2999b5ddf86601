/*
 * Keeps at most one loading dialog open for the activity. Showing a new one first dismisses any
 * earlier one, and hiding clears the reference, so hiding twice does nothing.
 */
package com.obrolix.melbourne;

import android.app.Dialog;

/**
 * Adds the loading screen that the guide sync shows.
 */
public class TVGuideBaseActivity extends FbActivity {

	private Dialog loadingScreen;

	public void showLoadingScreen(String text) {
		hideLoadingScreen();
		loadingScreen = CustomLoadingDialog.show(this, text);
	}

	public void hideLoadingScreen() {
		if (loadingScreen != null) {
			loadingScreen.dismiss();
			loadingScreen = null;
		}
	}
}
