/*
 * Decides whether the stored guide needs refreshing, downloads it on a worker thread and writes it
 * through the content resolver. start checks the database on the caller's thread and broadcasts a
 * loading request. fetch then runs the HTTP request on a new thread and posts the body and status
 * back to the main looper. There, onSyncComplete parses, stores and broadcasts one result code.
 * Listeners get one result broadcast per start: either up to date, or the outcome of the fetch.
 */
package com.obrolix.melbourne.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belronix.generic.ChakLog;
import com.obrolix.melbourne.data.Program;
import com.obrolix.melbourne.data.TVGuide;
import com.obrolix.melbourne.database.LocalDatabase;
import com.obrolix.melbourne.database.ResolverInterface;
import com.obrolix.melbourne.datetime.DatetimeHelper;
import com.obrolix.melbourne.server.OnSyncCompleteListener;
import com.obrolix.melbourne.server.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local guide current: fetches it from the guide server when the stored one does not
 * reach the end of the programme list's window, stores it and reports by local broadcast.
 */
public class TvGuideController implements OnSyncCompleteListener {

	public static final String TAG = TvGuideController.class.getSimpleName();

	public static final String ACTION_SHOW_LOADING_DIALOG = "com.obrolix.melbourne.controller.ACTION_SHOW_LOADING_DIALOG";
	public static final String EXTRA_UPDATE_TYPE = "com.obrolix.melbourne.UPDATE_TYPE";
	public static final String BROADCAST_ACTION = "com.obrolix.melbourne.channel.ChannelService.BROADCAST_ACTION";
	public static final String SERVICE_RESULT = "com.obrolix.melbourne.channel.ChannelService.SERVICE_RESULT";

	/**
	 * The UPDATE_TYPE values travel in the loading broadcast; the RESULT values travel under
	 * SERVICE_RESULT in the result broadcast.
	 */
	public static final int UPDATE_TYPE_UPDATE = 30;
	public static final int UPDATE_TYPE_INIT = 40;

	public static final int RESULT_UP_TO_DATE = 10;
	public static final int RESULT_UPDATED = 15;
	public static final int RESULT_NO_CONNECTION = 20;
	public static final int RESULT_FAILED = 25;

	/**
	 * Status passed to onSyncComplete when the server could not be reached.
	 */
	public static final int STATUS_NO_CONNECTION = -1;

	/**
	 * The programme list shows up to 12 hours ahead; a guide that ends sooner is fetched again.
	 */
	private static final long GUIDE_AHEAD_SECONDS = 12 * 60 * 60;

	private final Context context;
	private final ContentResolver resolver;
	/**
	 * Brings the fetch result back to the main thread, where onSyncComplete and store run.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public TvGuideController(Context context) {
		// Only the application context is kept, so a controller that outlives the calling activity
		// does not hold on to it.
		this.context = context.getApplicationContext();
		this.resolver = context.getContentResolver();
	}

	/**
	 * Reports 10 when the stored guide is current; otherwise shows the loading screen and fetches
	 * the guide off the main thread.
	 */
	public void start() {
		if (isGuideCurrent()) {
			sendResult(RESULT_UP_TO_DATE);
			return;
		}

		Intent loading = new Intent(ACTION_SHOW_LOADING_DIALOG);
		// 30 when any channel row exists, 40 on a first run when there are none.
		loading.putExtra(EXTRA_UPDATE_TYPE, hasChannels() ? UPDATE_TYPE_UPDATE : UPDATE_TYPE_INIT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(loading);

		// Network access must stay off the main thread, so each fetch starts a plain thread named
		// after the class.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, TAG).start();
	}

	private void fetch() {
		int status;
		JSONObject data = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(ServerSettings.API_ROOT).openConnection();
			try {
				// getResponseCode performs the request. Only a 200 response has its body read and
				// parsed.
				status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK)
					data = new JSONObject(read(connection.getInputStream()));
			} finally {
				// Runs on success and on failure alike, releasing the connection.
				connection.disconnect();
			}
		} catch (IOException e) {
			ChakLog.d(TAG, "fetch failed: " + e);
			status = STATUS_NO_CONNECTION;
		} catch (JSONException e) {
			ChakLog.d(TAG, "guide is not JSON: " + e.getMessage());
			status = HttpURLConnection.HTTP_OK;
		}

		// Copied into finals so the posted Runnable can capture them.
		final JSONObject result = data;
		final int statusCode = status;
		// onSyncComplete therefore always runs on the main thread, whatever the outcome.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onSyncComplete(result, statusCode);
			}
		});
	}

	@Override
	public void onSyncComplete(JSONObject data, int statusCode) {
		ChakLog.d(TAG, "onSyncComplete() status: " + statusCode);
		// Status -1 gives 20. Any status other than 200, or a missing body, gives 25; for example,
		// a 404 reports 25. A stored guide gives 15.
		if (statusCode == STATUS_NO_CONNECTION) {
			sendResult(RESULT_NO_CONNECTION);
		} else if (statusCode != HttpURLConnection.HTTP_OK || data == null) {
			sendResult(RESULT_FAILED);
		} else {
			try {
				// Both arrays are read and every programme is parsed before store touches the
				// database. A missing key throws here, and the old guide stays.
				store(data.getJSONArray("channels"), readGuide(data.getJSONArray("programs")));
				sendResult(RESULT_UPDATED);
			} catch (JSONException e) {
				ChakLog.d(TAG, "unexpected guide: " + e.getMessage());
				sendResult(RESULT_FAILED);
			}
		}
	}

	private TVGuide readGuide(JSONArray programs) throws JSONException {
		TVGuide guide = new TVGuide();
		for (int i = 0; i < programs.length(); i++) {
			JSONObject p = programs.getJSONObject(i);
			Program program = new Program();
			// channel, name, start and end are required, and one missing field fails the whole
			// sync. episode and desc default to empty, and duration defaults to 0.
			program.channel = p.getString("channel");
			program.name = p.getString("name");
			program.episode = p.optString("episode", "");
			program.duration = p.optInt("duration");
			program.desc = p.optString("desc", "");
			program.timeStart = p.getString("start");
			program.timeEnd = p.getString("end");
			program.timeStartHuman = DatetimeHelper.getReadableTime(program.timeStart);
			guide.addProgram(program);
		}
		return guide;
	}

	/**
	 * Replaces both tables; the channel list's loader reloads when the inserts notify it.
	 */
	private void store(JSONArray channels, TVGuide guide) throws JSONException {
		// All rows are built first. A JSON error or a bad time in any entry throws before the
		// deletes below, which leaves the stored guide as it was.
		ContentValues[] channelRows = new ContentValues[channels.length()];
		for (int i = 0; i < channels.length(); i++) {
			JSONObject c = channels.getJSONObject(i);
			channelRows[i] = new ContentValues();
			channelRows[i].put(LocalDatabase.CHANNEL_NAME, c.getString("name"));
			channelRows[i].put(LocalDatabase.CHANNEL_LOGO, c.optString("logo", ""));
		}

		ContentValues[] programRows = new ContentValues[guide.programs.size()];
		for (int i = 0; i < programRows.length; i++) {
			Program p = guide.programs.get(i);
			programRows[i] = new ContentValues();
			programRows[i].put(LocalDatabase.PROGRAM_NAME, p.name);
			programRows[i].put(LocalDatabase.PROGRAM_DESC, p.desc);
			programRows[i].put(LocalDatabase.PROGRAM_CHANNEL, p.channel);
			// Times are stored as epoch seconds in text form; isGuideCurrent casts them back to
			// integers.
			programRows[i].put(LocalDatabase.PROGRAM_TIMESTART, epochSeconds(p.timeStart));
			programRows[i].put(LocalDatabase.PROGRAM_TIMEEND, epochSeconds(p.timeEnd));
			programRows[i].put(LocalDatabase.PROGRAM_HUMANTIMESTART, p.timeStartHuman);
		}

		// Programmes are deleted and inserted before channels. So when the channel inserts make
		// the list reload, the programmes are already stored.
		resolver.delete(ResolverInterface.getUriOfProgram(), null, null);
		resolver.delete(ResolverInterface.getUriOfChannel(), null, null);
		resolver.bulkInsert(ResolverInterface.getUriOfProgram(), programRows);
		resolver.bulkInsert(ResolverInterface.getUriOfChannel(), channelRows);
	}

	private static String epochSeconds(String isoTime) throws JSONException {
		// A time that DatetimeHelper cannot parse gives null. It becomes a JSONException, so the
		// sync reports RESULT_FAILED instead of crashing.
		Calendar calendar = DatetimeHelper.getCalendar(isoTime);
		if (calendar == null)
			throw new JSONException("bad time: " + isoTime);
		// Integer division drops the milliseconds; for example, 5,999 ms gives "5".
		return Long.toString(calendar.getTimeInMillis() / 1000);
	}

	/**
	 * Current when some stored programme ends at or after the end of the programme list's window.
	 */
	private boolean isGuideCurrent() {
		// GUIDE_AHEAD_SECONDS is 43,200. Example: with now at 1,000,000 s the window ends at
		// "1043200". A stored programme ending at 1,050,000 makes the guide current; one ending at
		// 1,040,000 does not.
		String windowEnd = Long.toString(System.currentTimeMillis() / 1000 + GUIDE_AHEAD_SECONDS);
		// CAST makes the comparison numeric, since the times are stored as text.
		return count(ResolverInterface.getUriOfProgram(), "CAST(" + LocalDatabase.PROGRAM_TIMEEND + " AS INTEGER) >= ?", new String[] { windowEnd }) > 0;
	}

	private boolean hasChannels() {
		return count(ResolverInterface.getUriOfChannel(), null, null) > 0;
	}

	private int count(Uri uri, String selection, String[] selectionArgs) {
		// Only _id is projected because just the row count is used.
		Cursor c = resolver.query(uri, new String[] { "_id" }, selection, selectionArgs, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private void sendResult(int result) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(SERVICE_RESULT, result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is collected in 8 KB chunks and decoded as UTF-8 once. A multi-byte
			// character split across two chunks therefore still decodes correctly.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
