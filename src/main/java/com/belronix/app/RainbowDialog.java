/*
 * Gives the app a dialog builder type that adds nothing to the platform alert dialog builder.
 */
package com.belronix.app;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog; its builder is a plain alert dialog builder.
 */
public class RainbowDialog {

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
