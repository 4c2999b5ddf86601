package com.belronix.generic;

import android.graphics.Color;

public class ColorHelper {

	/**
	 * Moves each colour channel the given fraction of the way to white; alpha is kept.
	 */
	public static int ligthen(int color, double factor) {
		return Color.argb(Color.alpha(color),
				lighten(Color.red(color), factor),
				lighten(Color.green(color), factor),
				lighten(Color.blue(color), factor));
	}

	private static int lighten(int channel, double factor) {
		return channel + (int) ((255 - channel) * factor);
	}
}
