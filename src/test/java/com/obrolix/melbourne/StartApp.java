/*
 * Prints the channel names, then every programme row of channel 0 with its day header when shown,
 * its time, name, a marker for the programme now showing and its description.
 */
package com.obrolix.melbourne;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: launches MainActivity in its host against the guide
 * server stand-in, waits for the sync, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Host.launchSynced().get();
		// Gives null, printed as "null", when the property is not set.
		System.out.println("Guide server stand-in: " + System.getProperty("melbourne.guide.host"));
		ListView channels = (ListView) activity.findViewById(R.id.channel_list);
		System.out.println("Channels:");
		// getChildCount counts only the rows laid out on screen, so channels off screen are not
		// printed.
		for (int i = 0; i < channels.getChildCount(); i++)
			System.out.println("  " + Host.text(channels.getChildAt(i), R.id.txt_channel_name));

		ListView programs = Host.pickChannel(activity, 0);
		System.out.println("Programmes of " + activity.getSupportActionBar().getSubtitle() + ":");
		// Rows are built from the adapter with no view to reuse, so every programme is printed,
		// including rows never laid out.
		for (int i = 0; i < programs.getAdapter().getCount(); i++) {
			View row = programs.getAdapter().getView(i, null, programs);
			// The header line is printed only when the row shows its header view; hidden headers
			// add nothing.
			String header = row.findViewById(R.id.header).getVisibility() == View.VISIBLE ? Host.text(row, R.id.header) + "\n" : "";
			String now = row.findViewById(R.id.now_showing).getVisibility() == View.VISIBLE ? "  << now showing" : "";
			System.out.println(header + "  " + Host.text(row, R.id.txt_time) + "  " + Host.text(row, R.id.txt_name) + now
					+ "\n           " + Host.text(row, R.id.txt_desc));
		}
		Host.finishAll();
	}
}
