/*
 * Shared helpers for the activity tests. They provide a local guide server and a way to run posted
 * main-thread work until a condition holds. They also launch and tear down MainActivity and offer
 * small view and cursor shortcuts. Launched activities are tracked so that finishAll can end them
 * between tests.
 */
package com.obrolix.melbourne;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import guideserver.GuideServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in its host: the guide server stand-in serves the sample schedule on a free local
 * port, and the host setting points the app at it before any test starts the app.
 */
final class Host {

	static final int PORT;
	static GuideServer guide;
	private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

	static {
		// Port 0 lets the server pick a free port, which is read back on the next line. This block
		// runs on first use of Host, before launch can start the app.
		guide = startGuide(0);
		PORT = guide.getPort();
		System.setProperty("melbourne.guide.host", "http://127.0.0.1:" + PORT + "/tv-guide/data/");
	}

	static GuideServer startGuide(int port) {
		try {
			GuideServer server = new GuideServer(port, "stubs/guide/melbourne.json");
			server.start();
			return server;
		} catch (Exception e) {
			// Any startup failure becomes an unchecked exception, so the static block can call
			// this directly.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main thread's work until the condition holds, for 10 seconds at most.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Posted work, such as sync results and decoded logos, runs only when the main looper
			// is idled here.
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition that becomes true on
			// the last pass still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Gives background threads time to download before the next pass.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Launches MainActivity as a phone does: in touch mode.
	 */
	static ActivityController<MainActivity> launch() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// setup takes the activity through create, start and resume until it is visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		launched.add(controller);
		return controller;
	}

	/**
	 * Ends the activities that a test launched, so that none of them hears a later test's sync.
	 */
	static void finishAll() {
		// Each activity is paused, stopped and destroyed in the lifecycle's order.
		for (ActivityController<MainActivity> controller : launched)
			controller.pause().stop().destroy();
		launched.clear();
	}

	/**
	 * Launches MainActivity and waits until the sync has ended and the channel list is filled.
	 */
	static ActivityController<MainActivity> launchSynced() {
		ActivityController<MainActivity> controller = launch();
		ListView channels = (ListView) controller.get().findViewById(R.id.channel_list);
		// The sample schedule has three channels. Three laid-out rows and no loading dialog mean
		// the sync has ended and the list is drawn.
		waitFor(() -> channels.getAdapter().getCount() == 3 && channels.getChildCount() == 3 && !loadingShows());
		return controller;
	}

	/**
	 * Lets the pane's slide run to its end: a device's frames call computeScroll, and Robolectric
	 * draws none.
	 */
	static void settle(SlidingPaneLayout pane) {
		// 60 frames of 16 ms move the clock about 0.96 s, each followed by one scroll step.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
			pane.computeScroll();
		}
	}

	static boolean loadingShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog holding the loading text view counts, so another dialog is not taken for
		// the loading screen.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_loading) != null;
	}

	/**
	 * Taps the channel row at pos and waits for its programmes.
	 */
	static ListView pickChannel(MainActivity activity, int pos) {
		ListView channels = (ListView) activity.findViewById(R.id.channel_list);
		// getChildAt counts from the first visible row, so pos must be on screen with the list at
		// its top.
		View row = channels.getChildAt(pos);
		channels.performItemClick(row, pos, channels.getItemIdAtPosition(pos));
		ListView programs = (ListView) activity.findViewById(R.id.program_list);
		// Waits for laid-out rows as well as adapter rows, since callers read the child views.
		waitFor(() -> programs.getAdapter().getCount() > 0 && programs.getChildCount() > 0);
		return programs;
	}

	/**
	 * The cursor's row count; the cursor is closed.
	 */
	static int count(Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	static String text(View parent, int id) {
		// The view must be a TextView; its text comes back as a String.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
