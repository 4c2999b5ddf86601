/*
 * Lightens packed ARGB colours by blending each colour channel towards white.
 */
package com.belronix.generic;

import android.graphics.Color;

public class ColorHelper {

	/**
	 * Moves each colour channel the given fraction of the way to white; alpha is kept.
	 */
	public static int lighten(int color, double factor) {
		return Color.argb(Color.alpha(color),
				lightenChannel(Color.red(color), factor),
				lightenChannel(Color.green(color), factor),
				lightenChannel(Color.blue(color), factor));
	}

	private static int lightenChannel(int channel, double factor) {
		// The cast truncates: channel 100 with factor 0.5 gives 100 + (int) 77.5 = 177. A factor
		// of 0 keeps the channel and a factor of 1 gives 255.
		return channel + (int) ((255 - channel) * factor);
	}
}
