/*
 * Checks the guide sync: the first start fetches and stores the guide, a stale guide is replaced,
 * unreachable or bad servers toast, and UTC guide times turn into Melbourne times. Tests read what
 * was stored through the content resolver and what the controller reported through record(), which
 * collects local broadcasts. Host.guide is the guide server shared by all tests; tests that stop
 * it start a new one on the same port in finally, since the JDK's HttpServer cannot be started
 * again once stopped and later tests still need to sync.
 */
package com.obrolix.melbourne;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.obrolix.melbourne.controller.TvGuideController;
import com.obrolix.melbourne.database.ResolverInterface;
import com.obrolix.melbourne.datetime.DatetimeHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@After
	public void finish() {
		Host.finishAll();
	}

	/**
	 * The application's own context, so the resolver below reads the same provider the app writes
	 * to.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void firstStartFetchesAndStoresTheGuideThenFindsItCurrent() {
		MainActivity activity = Host.launch().get();
		// Running queued startup work shows the loading dialog before any sync result arrives.
		shadowOf(getMainLooper()).idle();
		// "Initializing..." is shown when nothing is stored yet, unlike "Updating..." for a stale
		// guide.
		assertEquals("Initializing...", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_loading));

		Host.launchSynced();
		// Sunrise Melbourne starts at 6:00 Melbourne time on each of the three days served.
		Cursor rows = resolver.query(ResolverInterface.getUriOfProgram(), null, "name = ?", new String[] { "Sunrise Melbourne" }, "timestart");
		assertEquals(3, rows.getCount());
		LocalDate yesterday = LocalDate.now(ZoneId.of("Australia/Melbourne")).minusDays(1);
		for (int day = 0; rows.moveToNext(); day++) {
			// Expected start for row day: e.g. day 0 is yesterday at 6:00 in Melbourne, as epoch
			// seconds; the zone's offset, daylight saving included, decides the instant.
			long start = yesterday.plusDays(day).atTime(6, 0).atZone(ZoneId.of("Australia/Melbourne")).toEpochSecond();
			assertEquals(Long.toString(start), rows.getString(rows.getColumnIndex("timestart")));
			// Stored times are strings of epoch seconds; the end is expected 3 hours, 10800
			// seconds, after the start.
			assertEquals(Long.toString(start + 3 * 3600), rows.getString(rows.getColumnIndex("timeend")));
			assertEquals("6:00AM", rows.getString(rows.getColumnIndex("humantimestart")));
			assertEquals("Bay Seven", rows.getString(rows.getColumnIndex("channel")));
		}
		rows.close();
		assertTrue(!Host.loadingShows());

		List<Intent> reports = record();
		// A fresh controller run once the guide is stored; record() was registered first so its
		// report is caught.
		new TvGuideController(activity).start();
		shadowOf(getMainLooper()).idle();
		// Exactly one report in all, RESULT_UP_TO_DATE, so a current guide sends no second
		// broadcast from the controller.
		assertEquals(1, reports.size());
		assertEquals(TvGuideController.RESULT_UP_TO_DATE, reports.get(0).getIntExtra(TvGuideController.SERVICE_RESULT, 0));
	}

	@Test
	public void staleGuideWithChannelsShowsUpdatingAndIsReplaced() {
		// Seeds a channel and a programme that ran from 1000 to 2000 epoch seconds, long past, so
		// the stored guide is stale but not empty.
		ContentValues channel = new ContentValues();
		channel.put("name", "Old Channel");
		resolver.insert(ResolverInterface.getUriOfChannel(), channel);
		ContentValues old = new ContentValues();
		old.put("channel", "Old Channel");
		old.put("timestart", "1000");
		old.put("timeend", "2000");
		resolver.insert(ResolverInterface.getUriOfProgram(), old);

		// Registered before the launch so every report of the update is kept in arrival order.
		List<Intent> reports = record();
		Host.launch();
		shadowOf(getMainLooper()).idle();
		assertEquals("Updating...", Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_loading));
		// The first report is not checked; the second must be the update and the third the
		// up-to-date check that follows.
		Host.waitFor(() -> reports.size() == 3);
		assertEquals(TvGuideController.RESULT_UPDATED, reports.get(1).getIntExtra(TvGuideController.SERVICE_RESULT, 0));
		assertEquals(TvGuideController.RESULT_UP_TO_DATE, reports.get(2).getIntExtra(TvGuideController.SERVICE_RESULT, 0));
		// The old channel's programme is gone after the update.
		assertEquals(0, Host.count(resolver.query(ResolverInterface.getUriOfProgram(), null, "channel = ?", new String[] { "Old Channel" }, null)));
	}

	@Test
	public void unreachableServerToastsNoConnection() {
		// With the shared server stopped, nothing listens on the port.
		Host.guide.stop();
		try {
			Host.launch();
			Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Programme schedule not updated: no internet connection", ShadowToast.getTextOfLatestToast());
			assertTrue(!Host.loadingShows());
		} finally {
			// Runs even when an assertion fails, so later tests get a guide server back on
			// Host.PORT.
			Host.guide = Host.startGuide(Host.PORT);
		}
	}

	@Test
	public void errorStatusOrAnswerThatIsNotTheGuideToastsNotUpdated() throws Exception {
		Host.guide.stop();
		// Binding to Host.PORT works only because the shared server released it just before.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Host.PORT), 0);
		// Status and body pairs: a page that is not JSON, a server error, and JSON whose channel
		// list is empty with no programmes key.
		String[][] answers = { { "200", "<html>not a guide</html>" }, { "500", "{}" }, { "200", "{\"channels\": []}" } };
		// A one-element array so the handler lambda, which needs an effectively final capture,
		// reads the index the loop below changes.
		int[] answer = { 0 };
		server.createContext("/", exchange -> {
			byte[] body = answers[answer[0]][1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(answers[answer[0]][0]), body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			for (answer[0] = 0; answer[0] < answers.length; answer[0]++) {
				// Cleared each round so the wait sees this round's toast, not the previous one.
				ShadowToast.reset();
				Host.launch();
				Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
				assertEquals("Programme schedule not updated", ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// Stops the throwaway server before starting the shared one on the same port.
			server.stop(0);
			Host.guide = Host.startGuide(Host.PORT);
		}
	}

	@Test
	public void guideTimesAreReadAsUtcAndShownInMelbourneTime() {
		// A device outside UTC; Melbourne keeps daylight saving time (UTC+11) in December.
		TimeZone machine = TimeZone.getDefault();
		// A device zone far from Melbourne shows the conversion does not follow the device's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// 09:00 UTC plus 11 hours is 20:00 in Melbourne, shown as 8:00PM.
			assertEquals("8:00PM", DatetimeHelper.getReadableTime("2026-12-14T09:00:00.000Z"));
			// 01:05 UTC plus 11 hours is 12:05, which reads as 12:05PM.
			assertEquals("12:05PM", DatetimeHelper.getReadableTime("2026-12-14T01:05:00.000Z"));
			assertEquals("x_x", DatetimeHelper.getReadableTime("not a time"));
			// The instant itself stays UTC whatever the zone: 20801 days after 1970-01-01 plus 9
			// hours is 1797238800 seconds.
			assertEquals(1797238800000L, DatetimeHelper.getCalendar("2026-12-14T09:00:00.000Z").getTimeInMillis());
		} finally {
			// Restored even on failure so later tests don't run in New York time.
			TimeZone.setDefault(machine);
		}
	}

	/**
	 * One receiver takes both the result broadcast and the loading-dialog broadcast into one list,
	 * in arrival order. LocalBroadcastManager delivers through the main looper, so callers idle it
	 * or wait before counting.
	 */
	private List<Intent> record() {
		List<Intent> reports = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reports.add(intent);
			}
		};
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.registerReceiver(receiver, new IntentFilter(TvGuideController.BROADCAST_ACTION));
		manager.registerReceiver(receiver, new IntentFilter(TvGuideController.ACTION_SHOW_LOADING_DIALOG));
		return reports;
	}
}
