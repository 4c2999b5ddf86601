/*
 * Stand-in for the Facebook SDK 3 Request, with the graph server in memory: a POST to me/feed of
 * an open session that holds publish_actions is kept in the feed and answered with the new post's
 * id; any other request is refused with an error.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<Bundle> FEED = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * The posts kept so far, oldest first; each holds the posted parameters and its "id".
	 */
	public static List<Bundle> getFeed() {
		return FEED;
	}

	/**
	 * Unlike the SDK's public executeAndWait, this one is package-private and makes no network
	 * call; the order of the checks decides which error a request gets, so a closed session is
	 * reported before a wrong path.
	 */
	Response executeAndWait() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("No open session"));
		if (!"me/feed".equals(graphPath) || httpMethod != HttpMethod.POST)
			return new Response(null, new FacebookRequestError("Unsupported request: " + httpMethod + " " + graphPath));
		if (!session.getPermissions().contains("publish_actions"))
			return new Response(null, new FacebookRequestError("The user has not granted publish_actions"));

		Bundle post = new Bundle(parameters);
		String id;
		synchronized (FEED) {
			id = "me_" + (FEED.size() + 1);
			post.putString("id", id);
			FEED.add(post);
		}
		try {
			return new Response(new GraphObject(new JSONObject().put("id", id)), null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
