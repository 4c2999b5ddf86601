/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service, not served here): signs in at once
 * without a UI, with basic permissions, and grants every publish permission asked for unless a
 * test has the user decline the next request. Status callbacks come on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		/**
		 * The activity and fragment are ignored, as no permission screen is shown here; the SDK
		 * uses them to start one.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest(android.support.v4.app.Fragment fragment, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private static boolean declineNextPublishRequest;

	/**
	 * Made by a constructor with no arguments, unlike the SDK's, which takes a Context; it stays
	 * CREATED and not open until openActiveSession.
	 */
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>(Collections.singletonList("basic_info"));
	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes session the active one; null signs out.
	 */
	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Set by a test: the user declines the next publish permission request.
	 */
	public static void declineNextPublishRequest() {
		declineNextPublishRequest = true;
	}

	/**
	 * Ignores activity and allowLoginUI and opens at once; in the SDK, allowLoginUI decides
	 * whether a login screen may be shown.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		session.callbacks.add(callback);
		activeSession = session;
		session.moveTo(SessionState.OPENED, null);
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	/**
	 * Sign-in here needs no other activity, so no result is ever awaited.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Only an open session can ask for more permissions. A declined request leaves them as they
	 * were, and the callbacks hear of it all the same.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Permissions can only be requested on an open session");
		for (String permission : request.permissions) {
			if (!declineNextPublishRequest && !permissions.contains(permission))
				permissions.add(permission);
		}
		declineNextPublishRequest = false;
		moveTo(SessionState.OPENED_TOKEN_UPDATED, request.callback);
	}

	/**
	 * Tells each callback once, on the main thread, of the new state.
	 */
	private void moveTo(final SessionState newState, StatusCallback requestCallback) {
		state = newState;
		final Set<StatusCallback> told = new LinkedHashSet<StatusCallback>(callbacks);
		if (requestCallback != null)
			told.add(requestCallback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : told)
					callback.call(Session.this, newState, null);
			}
		});
	}
}
