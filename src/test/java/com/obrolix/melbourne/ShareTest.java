/*
 * Drives the app's two Facebook shares, the menu share of the app and the share button on a
 * programme row, against the in-memory Request and Session stubs. The feed and the active session
 * are static in those stubs, so each test clears both first. A share posts through an AsyncTask
 * and its callback toasts on the main thread, so tests idle the main looper or call Host.waitFor
 * before they assert on the feed's Bundles or the latest toast.
 */
package com.obrolix.melbourne;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * This is the stub's own static list, not a copy, so clearing it here empties the store that
	 * every post goes into.
	 */
	private final List<Bundle> feed = Request.getFeed();

	@Before
	public void signedOut() {
		// Null signs out, so each test starts with no active session and any share has to get one
		// before its post can reach the feed.
		Session.setActiveSession(null);
		feed.clear();
	}

	@After
	public void finish() {
		// JUnit runs this after each test, failed ones included, so no activity is left open for
		// the next test.
		Host.finishAll();
	}

	@Test
	public void menuShareShowsPreviewAndPostsTheApp() {
		MainActivity activity = Host.launchSynced().get();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// The preview is whatever dialog was shown last, so this must follow the click with
		// nothing shown in between.
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		View content = preview.getWindow().getDecorView();
		String title = activity.getString(R.string.share_title);
		String text = activity.getString(R.string.share_content);
		assertEquals(title, Host.text(content, R.id.title));
		assertEquals(text, Host.text(content, R.id.desc));

		preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post lands in the feed in the background step and the toast comes later from the
		// callback, so both are awaited before reading either.
		Host.waitFor(() -> feed.size() == 1 && ShadowToast.getTextOfLatestToast() != null);
		Bundle post = feed.get(0);
		assertEquals(title, post.getString("name"));
		// An empty caption is sent, not a missing one: getString on a Bundle without the key would
		// give null and fail here.
		assertEquals("", post.getString("caption"));
		assertEquals(text, post.getString("description"));
		assertEquals("https://play.google.com/store/apps/details?id=com.obrolix.melbourne", post.getString("link"));
		assertEquals("Successfully shared to your Facebook", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void programmeShareShowsPreviewAndPostsTheRowCancelPostsNothing() {
		MainActivity activity = Host.launchSynced().get();
		// The first laid-out row of channel 1's programme list; its name and time are read before
		// sharing so the dialog and the post can be checked against them.
		View row = Host.pickChannel(activity, 1).getChildAt(0);
		String title = Host.text(row, R.id.txt_name);
		// The expected caption is the row's time with this prefix, e.g. "Showtime: " plus the
		// row's txt_time text.
		String showtime = "Showtime: " + Host.text(row, R.id.txt_time);

		row.findViewById(R.id.btn_share).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs anything the cancel queued, so an empty feed here shows cancel posted
		// nothing rather than that posting had not run yet.
		shadowOf(getMainLooper()).idle();
		assertEquals(0, feed.size());

		row.findViewById(R.id.btn_share).performClick();
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		View content = preview.getWindow().getDecorView();
		assertEquals("I'm watching " + title + " on Channel Nine Vic", Host.text(content, R.id.title));
		// Compared in upper case, so only the letter case of the shown caption may differ from the
		// row's time.
		assertEquals(showtime.toUpperCase(), Host.text(content, R.id.caption).toUpperCase());

		preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> feed.size() == 1 && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("I'm watching " + title + " on Channel Nine Vic", feed.get(0).getString("name"));
		// The posted caption must match the caption as shown, not the text built from the row.
		assertEquals(Host.text(content, R.id.caption), feed.get(0).getString("caption"));
		assertEquals("Successfully shared to your Facebook", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Presses OK on the newest dialog and runs the main looper's queued work; the background
	 * request may still be pending, so callers wait on the feed when they need the post.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void bothSharesSignInAgainWhenTheSessionIsNotOpen() {
		MainActivity activity = Host.launchSynced().get();
		// A new Session stays CREATED and is not open, and the stub refuses any request from a
		// session that is not open, so a post reaching the feed shows the share got an open
		// session again.
		Session.setActiveSession(new Session());
		shadowOf(activity).clickMenuItem(R.id.action_share);
		confirm();
		Host.waitFor(() -> feed.size() == 1);

		// Replaced again so the programme share also starts from a session that is not open; the
		// count of 2 covers both shares.
		Session.setActiveSession(new Session());
		Host.pickChannel(activity, 1).getChildAt(0).findViewById(R.id.btn_share).performClick();
		confirm();
		Host.waitFor(() -> feed.size() == 2);
	}

	@Test
	public void aDeclinedPermissionIsNotAskedForAgain() {
		MainActivity activity = Host.launchSynced().get();
		// The stub grants nothing on the next publish permission request but still calls the
		// callbacks, and the flag clears after that one request.
		Session.declineNextPublishRequest();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		confirm();
		shadowOf(getMainLooper()).idle();
		// The app did get an active session, but without publish_actions; the toast shows how the
		// decline is reported.
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals("Not sharing at this time", ShadowToast.getTextOfLatestToast());

		Session.setActiveSession(null);
		// Set again because the first decline used up the flag; signing out first makes the
		// programme share start over.
		Session.declineNextPublishRequest();
		Host.pickChannel(activity, 1).getChildAt(0).findViewById(R.id.btn_share).performClick();
		confirm();
		shadowOf(getMainLooper()).idle();
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));
		// With no publish_actions, nothing is posted.
		assertEquals(0, feed.size());
	}

	@Test
	public void programmeShareStillToastsWhenTheScreenIsLeftFirst() {
		ActivityController<MainActivity> controller = Host.launchSynced();
		View row = Host.pickChannel(controller.get(), 1).getChildAt(0);
		row.findViewById(R.id.btn_share).performClick();
		confirm();
		// A first share run normally, so the toast count starts at 1 before the second share.
		Host.waitFor(() -> feed.size() == 1 && ShadowToast.shownToastCount() == 1);

		List<Runnable> sent = new ArrayList<>();
		// From here on AsyncTasks hand their work to this list instead of running, so the second
		// share's request is held until after the activity is gone.
		ShadowPausedAsyncTask.overrideExecutor(sent::add);
		row.findViewById(R.id.btn_share).performClick();
		confirm();
		Host.finishAll();
		// The held request now runs after the activity has finished, and idling delivers its
		// callback; a second post and a second toast show the result still toasts after the screen
		// is left.
		sent.forEach(Runnable::run);
		shadowOf(getMainLooper()).idle();
		assertEquals(2, feed.size());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
