/*
 * Passes debug messages straight to the platform log under the caller's tag.
 */
package com.belronix.generic;

import android.util.Log;

public class ChakLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
