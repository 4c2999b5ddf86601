/*
 * Runs MainActivity against the local guide server and checks the channel list and logo loading.
 * It also covers programme selection and rows, the menu and store links, and the detail screen.
 * The last test checks the programme adapter's headers, colours and positions. Most tests begin
 * with a synced launch, and the @After step ends every activity they started.
 */
package com.obrolix.melbourne;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belronix.marketing.AppStoreManager;
import com.belronix.view.SmartImageView;
import com.obrolix.melbourne.database.LocalDatabase;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void finish() {
		Host.finishAll();
	}

	/**
	 * An hour in seconds, the unit of the programme rows' times.
	 */
	private static final long HOUR = 60 * 60;

	@Test
	public void startShowsChannelsInOpenPaneAndInitialView() {
		MainActivity activity = Host.launchSynced().get();
		ListView channels = (ListView) activity.findViewById(R.id.channel_list);
		assertEquals("Bay Seven", Host.text(channels.getChildAt(0), R.id.txt_channel_name));
		assertEquals("Yarra Ten", Host.text(channels.getChildAt(2), R.id.txt_channel_name));
		assertTrue(((SlidingPaneLayout) activity.findViewById(R.id.sliding_pane)).isOpen());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.initial_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rate).getVisibility());
		// The tracker tag's first entry comes from starting the activity. The second appears only
		// once finishAll has stopped it.
		assertEquals("activityStart MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		Host.finishAll();
		assertEquals("activityStop MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	@Test
	public void logosLoadOffTheMainThreadAndACancelledLoadShowsNothing() throws InterruptedException {
		MainActivity activity = Host.launchSynced().get();
		ListView channels = (ListView) activity.findViewById(R.id.channel_list);
		for (int i = 0; i < 3; i++) {
			// Each logo loads on the worker pool, so its drawable appears only after waitFor idles
			// the posted result.
			ImageView logo = (ImageView) channels.getChildAt(i).findViewById(R.id.logo);
			Host.waitFor(() -> logo.getDrawable() != null);
		}

		ProgramListFragment fragment = (ProgramListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.program_list_frag);
		ImageView channelLogo = (ImageView) activity.findViewById(R.id.channel_logo);
		// The id of the first channel row sets the fragment's header logo.
		fragment.updateChannelLogo((int) channels.getItemIdAtPosition(0));
		Host.waitFor(() -> channelLogo.getDrawable() != null);

		SmartImageView cancelled = new SmartImageView(activity);
		// Cancelled at once. Whether or not the download ends during the 500 ms sleep, its posted
		// callback sees a newer generation and shows nothing.
		cancelled.load("http://127.0.0.1:" + Host.PORT + "/logos/0.png");
		cancelled.cancelTask();
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(null, cancelled.getDrawable());
	}

	@Test
	public void pickingChannelListsItsProgrammesAndKeepsThemOnRecreate() {
		ActivityController<MainActivity> controller = Host.launchSynced();
		MainActivity activity = controller.get();
		ListView programs = Host.pickChannel(activity, 0);
		SlidingPaneLayout pane = (SlidingPaneLayout) activity.findViewById(R.id.sliding_pane);
		// Closing the pane is animated; settle runs the animation to its end before isOpen is
		// checked.
		Host.settle(pane);

		assertFalse(pane.isOpen());
		assertEquals("Bay Seven", activity.getSupportActionBar().getSubtitle());
		assertEquals(View.GONE, activity.findViewById(R.id.initial_view).getVisibility());

		// Epoch seconds, the unit of the stored start times.
		long now = System.currentTimeMillis() / 1000;
		ProgramAdapter adapter = (ProgramAdapter) programs.getAdapter();
		Cursor rows = adapter.getCursor();
		long previous = 0;
		int airing = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, programs);
			rows.moveToPosition(i);
			long start = rows.getLong(LocalDatabase.PROGRAM_TIMESTART_INDEX);
			assertEquals("Bay Seven", rows.getString(LocalDatabase.PROGRAM_CHANNEL_INDEX));
			// Starts fall between 4 hours back and 12 hours ahead of now and rise strictly, so the
			// list is sorted by start time.
			assertTrue(start > now - 4 * HOUR && start < now + 12 * HOUR && start > previous);
			// Rows show the stored human time in upper case; for example, "1:00pm" shows as
			// "1:00PM".
			assertEquals(rows.getString(LocalDatabase.PROGRAM_HUMANTIMESTART_INDEX).toUpperCase(), Host.text(row, R.id.txt_time));
			assertEquals(rows.getString(LocalDatabase.PROGRAM_NAME_INDEX), Host.text(row, R.id.txt_name));
			if (row.findViewById(R.id.now_showing).getVisibility() == View.VISIBLE)
				airing++;
			previous = start;
		}
		assertTrue(adapter.getCount() > 3);
		// Exactly one row is marked as airing now.
		assertEquals(1, airing);
		// The first row always shows a date header.
		assertEquals(View.VISIBLE, programs.getChildAt(0).findViewById(R.id.header).getVisibility());

		int count = adapter.getCount();
		// After recreate, the restored list must reach the same row count, so the picked channel
		// survives.
		controller.recreate();
		ListView restored = (ListView) controller.get().findViewById(R.id.program_list);
		Host.waitFor(() -> restored.getAdapter().getCount() == count);
	}

	@Test
	public void rowTapTogglesDetailsAndDescriptions() {
		MainActivity activity = Host.launchSynced().get();
		ListView programs = Host.pickChannel(activity, 1);
		View row = programs.getChildAt(0);

		// The first tap expands the row: details and the long description show, and the short
		// description hides.
		programs.performItemClick(row, 0, programs.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.details).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_long_desc).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.txt_desc).getVisibility());

		// A second tap on the same row undoes the expansion.
		programs.performItemClick(row, 0, programs.getItemIdAtPosition(0));
		assertEquals(View.GONE, row.findViewById(R.id.details).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.txt_long_desc).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.txt_desc).getVisibility());
	}

	@Test
	public void moreSearchesTheWebForTitleAndChannel() {
		MainActivity activity = Host.launchSynced().get();
		View row = Host.pickChannel(activity, 2).getChildAt(0);
		// More starts a web search whose query is the programme name, a space, then the channel
		// name.
		row.findViewById(R.id.btn_more).performClick();

		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals(Host.text(row, R.id.txt_name) + " Yarra Ten", search.getStringExtra("query"));
	}

	@Test
	public void rateOpensTheStorePage() {
		MainActivity activity = Host.launchSynced().get();
		ShadowActivity shadow = shadowOf(activity);
		String storePage = "market://details?id=com.obrolix.melbourne";

		// The menu item and the rate button both open the same store page.
		assertTrue(shadow.clickMenuItem(R.id.action_rate));
		Intent fromMenu = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fromMenu.getAction());
		assertEquals(storePage, fromMenu.getDataString());

		activity.findViewById(R.id.btn_rate).performClick();
		assertEquals(storePage, shadow.getNextStartedActivity().getDataString());

		AppStoreManager.gotoDeveloperPage(activity);
		assertEquals("market://search?q=pub:Example Developer", shadow.getNextStartedActivity().getDataString());
		AppStoreManager.gotoWebsite(activity);
		assertEquals("http://www.devstudio.example", shadow.getNextStartedActivity().getDataString());
		assertEquals("https://play.google.com/store/apps/details?id=com.obrolix.melbourne", AppStoreManager.getAppStoreUrl());
	}

	@Test
	public void programDetailScreenOpensWithLayoutAndMainMenu() {
		// Built without extras; the screen must still lay itself out and fill the menu.
		ProgramDetailActivity activity = Robolectric.buildActivity(ProgramDetailActivity.class).setup().get();
		View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// A PopupMenu supplies an empty Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(activity, content).getMenu();

		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Share", menu.findItem(R.id.action_share).getTitle());
		assertEquals("Rate", menu.findItem(R.id.action_rate).getTitle());
	}

	/**
	 * Rows of a made-up channel around now and across a Melbourne midnight, the zone of the
	 * date headers.
	 */
	@Test
	public void adapterMarksHeadersStatusColoursAndPositions() {
		MainActivity activity = Host.launchSynced().get();
		ListView programs = (ListView) activity.findViewById(R.id.program_list);
		ProgramAdapter adapter = (ProgramAdapter) programs.getAdapter();

		long now = System.currentTimeMillis() / 1000;
		// Midnight two days ahead in Melbourne, so the last three rows lie in the future and
		// straddle a change of date.
		long midnight = LocalDate.now(ZoneId.of("Australia/Melbourne")).plusDays(2).atStartOfDay(ZoneId.of("Australia/Melbourne")).toEpochSecond();
		// Row 0 ended two hours ago and row 1 airs now. Rows 2 and 3 end the day before midnight,
		// and row 4 starts the new day.
		long[][] times = { { now - 3 * HOUR, now - 2 * HOUR }, { now - HOUR, now + HOUR },
				{ midnight - 2 * HOUR, midnight - HOUR }, { midnight - HOUR, midnight }, { midnight, midnight + HOUR } };
		MatrixCursor cursor = new MatrixCursor(LocalDatabase.PROGRAM_PROJECTION);
		// Ids run from 40 to 44, and each description is 200 characters long.
		for (int i = 0; i < times.length; i++)
			cursor.addRow(new Object[] { 40 + i, "Show " + i, "x".repeat(200), "Test", times[i][0], times[i][1], "1:00PM" });
		// Replaces the loaded guide with these rows, so the positions and ids below refer to them.
		adapter.swapCursor(cursor);

		// The ended row, the airing row and the upcoming rows each expect their own background
		// colour, with the three upcoming rows sharing one.
		int[] colours = { 0xFFF1F1F1, 0xFFFFE8CB, 0xFFD3E98E, 0xFFD3E98E, 0xFFD3E98E };
		// The second row's header depends on the hour of the run; the others' do not.
		int[] headers = { View.VISIBLE, -1, View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < times.length; i++) {
			View row = adapter.getView(i, null, programs);
			assertEquals(colours[i], ((ColorDrawable) row.getBackground().getCurrent()).getColor());
			if (headers[i] != -1)
				assertEquals(headers[i], row.findViewById(R.id.header).getVisibility());
			// The 200-character description is cut to 139 for the short text.
			assertEquals(139, Host.text(row, R.id.txt_desc).length());
		}
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Australia/Melbourne"));
		day.setTimeInMillis(midnight * 1000);
		// Expected header: the full month name, then the day and the year of row 4's Melbourne
		// date, using the default locale's month names.
		String expected = new java.text.DateFormatSymbols().getMonths()[day.get(Calendar.MONTH)] + " "
				+ day.get(Calendar.DAY_OF_MONTH) + ", " + day.get(Calendar.YEAR);
		assertEquals(expected, Host.text(adapter.getView(4, null, programs), R.id.header));
		// getNowShowing gives the airing row's position, 1.
		assertEquals(1, adapter.getNowShowing());
		// getPosition maps a row id to its position: 40 is row 0, 43 is row 3, and an id not in
		// the cursor gives -1.
		assertEquals(0, adapter.getPosition(40));
		assertEquals(3, adapter.getPosition(43));
		assertEquals(-1, adapter.getPosition(99));
	}
}
