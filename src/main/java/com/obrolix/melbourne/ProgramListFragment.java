/*
 * Shows one channel's programs in a list. show() records the channel name and starts or restarts a
 * cursor loader; onCreateLoader queries that channel's programs starting within a window around
 * now; onLoadFinished hands the cursor to ProgramAdapter and hides the progress view. Tapping a
 * row toggles its details and long description. The adapter's share and search buttons come back
 * through onClick: share previews a post in a dialog, then publishes it to the user's Facebook
 * feed, asking for login and publish permission as needed; search starts a web search. channelName
 * is read both by the loader query and by the share text, so it must be set before the loader
 * restarts.
 */
package com.obrolix.melbourne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belronix.generic.ChakLog;
import com.belronix.marketing.AppStoreManager;
import com.belronix.view.ProgressView;
import com.belronix.view.SmartImageView;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.obrolix.melbourne.database.LocalDatabase;
import com.obrolix.melbourne.database.ResolverInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ProgramAdapter.OnClickListener {
	
	/************************************************************************
	 * Constants														
	 ************************************************************************/
	
	private static final int PROGRAM_LIST_LOADER_ID = 336699;	

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * Permissions the feed post needs; shareInternal compares the session's granted list against
	 * this.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	public static final String TAG = ProgramListFragment.class.getSimpleName();

	public static final boolean DEBUG = false;
	
	/************************************************************************
	 * Variables																
	 ************************************************************************/

	private RelativeLayout initialView;
	
	private ListView programList;
	private ProgramAdapter adapter;	
	private ProgressView progressView;
	
	private TextView tTodaysDate;
	
	private ResolverInterface resolverIf;
	private ContentResolver resolver;
	
	private SmartImageView channelLogo;

	/**
	 * Set by show(); until then it is empty, so a query run earlier matches only rows whose
	 * channel is the empty string.
	 */
	String channelName = "";
	
	/**
	 * Set when show() runs while no activity is attached; onAttach then restarts the loader.
	 */
	boolean prepareToRestartLoader = false;
	
	private boolean pendingPublishReauthorization = false;

	Typeface tfRobotoLight;
	Typeface tfRobotoCondensed;
	Typeface tfRobotoRegular;
	Typeface tfRobotoThin;

	/************************************************************************
	 * Lifecycle														
	 ************************************************************************/
 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
				
		View view = inflater.inflate(R.layout.program_list, container, false);

		programList = (ListView) view.findViewById(R.id.program_list);

		progressView = (ProgressView) view.findViewById(R.id.progressview);
		initialView = (RelativeLayout) view.findViewById(R.id.initial_view);
		channelLogo = (SmartImageView) view.findViewById(R.id.channel_logo);

		Button btnRate = (Button) view.findViewById(R.id.btn_rate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStoreManager.gotoAppStore(getActivity());
			}
		});
		
		adapter = new ProgramAdapter(null, getActivity(), true, this);
		programList.setAdapter(adapter);
		programList.setOnItemClickListener(this);
		
		resolverIf = ResolverInterface.getInstance();		
		resolver = getActivity().getContentResolver();	
		
        /***********************************************************************
		 * Important: Setup loader [programList loader], this is an entry point!! 
		 **********************************************************************/

		int channelId = -1;

		// return default when cannot get it
		try {
			channelId = args.getInt("_id");
		} catch(Exception e) {}
	
		Bundle loaderArgs = null;
		// Only a positive id is passed on, otherwise the loader gets null args; onCreateLoader
		// filters by channelName, not by these args.
		if (channelId > 0) {
			loaderArgs = new Bundle();
			loaderArgs.putInt("_id", channelId);
		}		
		
		// initLoader reuses an existing loader with this id instead of building a new one, so a
		// recreated view reattaches to the current query.
		getActivity().getSupportLoaderManager().initLoader(PROGRAM_LIST_LOADER_ID, loaderArgs, this);
		
		tfRobotoLight = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
		tfRobotoCondensed = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-BoldCondensed.ttf");
		tfRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
		tfRobotoThin = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Thin.ttf");
		
		// Set before any rows exist, since the adapter applies typefaces only when a row view is
		// inflated.
		adapter.setHeadingTypeface(tfRobotoCondensed);
		adapter.setBodyTypeface(tfRobotoRegular);
		
        return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Completes a restart that show() could not do while detached.
		if (prepareToRestartLoader) {
			getActivity().getSupportLoaderManager().restartLoader(PROGRAM_LIST_LOADER_ID, null, this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/************************************************************************
	 * Custom methods																
	 ************************************************************************/

	public void showProgressView() {		
		progressView.show();
		progressView.showProgressBar();
		progressView.hideText();
	}
	
	public void hideProgressView() {
		progressView.hide();
	}
	
	public void show(final int _id) {
			
		showProgressView();
		hideInitialView();
		
		// Fetched before the loader starts or restarts, because onCreateLoader builds its query
		// from channelName.
		channelName = resolverIf.getChannelName(resolver, _id);
		
		ChakLog.d(TAG, "show() - channelName:" + channelName);
		
		if (getActivity() == null) {
			ChakLog.d(TAG, "Activity is null");
			prepareToRestartLoader = true;
		} else {
			LoaderManager lm = getActivity().getSupportLoaderManager();
			Loader<Cursor> l = lm.getLoader(PROGRAM_LIST_LOADER_ID) ;
		
			// initLoader when no loader exists yet; otherwise restartLoader, so the query is
			// rebuilt with the new channelName instead of returning old results.
			if (l == null) {
				ChakLog.d(TAG, "null loader");
				lm.initLoader(PROGRAM_LIST_LOADER_ID, null, this);			
			} else {
				ChakLog.d(TAG, "restart loader");
				lm.restartLoader(PROGRAM_LIST_LOADER_ID, null, this);
			}
		}
	}

	public void scrollTo(int _id) {
		
		// Finds the row's position in the current cursor, -1 when no row has that id, and shows it
		// in a toast; the list itself is not moved.
		int position = adapter.getPosition(_id);
		Toast.makeText(getActivity(), "" + position, Toast.LENGTH_SHORT).show();
	}
	
	public void updateChannelLogo(final int _id) {
										
		String url = resolverIf.getChannelLogo(resolver, _id);
			
		channelLogo.cancelTask();
		channelLogo.setImageDrawable(null);
		channelLogo.load(url);
	}
	
	public void showInitialView() {
		initialView.setVisibility(View.VISIBLE);
	}
	
	public void hideInitialView() {
		initialView.setVisibility(View.GONE);
	}
	
	/************************************************************************
	 * Inherited methods																
	 ************************************************************************/

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {			
		
        ChakLog.d(TAG, "onCreateLoader()");
		
		CursorLoader loader = null;
		
		// Any other id returns null.
		if (loaderId == PROGRAM_LIST_LOADER_ID) {
			
			// From 4 hours ago up to 12 hours ahead
			Long tNow = System.currentTimeMillis()/1000;
			// With tNow = 1,000,000 the bounds are 985,600 and 1,043,200; both comparisons are
			// strict, so a program starting exactly on a bound is left out.
			String tLowerBound = Long.toString(tNow-4*60*60);
			String tUpperBound = Long.toString(tNow+12*60*60);
			
        	ChakLog.d(TAG,"tLowerBound: " + tLowerBound);
        	ChakLog.d(TAG,"tUpperBound: " + tUpperBound);
						
			final Uri uri = ResolverInterface.getUriOfProgram();			
			String selection = "channel = ? AND timestart > ? AND timestart < ?";
				
			String[] selectionArgs = { channelName, tLowerBound, tUpperBound };
					
			ChakLog.d(TAG, "Selection: " + selection);
			
			// Ascending start order matters to ProgramAdapter.bindView, which decides headers by
			// comparing each row only with the row before it.
			loader = new CursorLoader(getActivity(), uri, LocalDatabase.PROGRAM_PROJECTION, selection, selectionArgs, "timestart ASC");	
		}
		 
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		ChakLog.d(TAG, "onLoadFinished cursor count: " + cursor.getCount());
					
		// swapCursor resizes the adapter's row states for the new count before the list rebinds.
		adapter.swapCursor(cursor);		
		
		hideProgressView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		ChakLog.d(TAG, "onLoaderReset");
		
		// The adapter then holds no cursor and its row states are null.
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			
		// Toggles the row's views directly; ProgramAdapter.bindView collapses them on each bind,
		// so an expanded row folds back when its view is reused or the list rebinds.
		LinearLayout details = (LinearLayout) view.findViewById(R.id.details);
		
		// To show or hide detail bar
		if (details.getVisibility() == View.VISIBLE) {
			details.setVisibility(View.GONE);
		} else {
			details.setVisibility(View.VISIBLE);
		}
		
		// To change between long and short description
		TextView tDesc = (TextView) view.findViewById(R.id.txt_desc);
		TextView tLongDesc = (TextView) view.findViewById(R.id.txt_long_desc);
		
		if (tLongDesc.getVisibility() == View.VISIBLE) {
			tLongDesc.setVisibility(View.GONE);
			tDesc.setVisibility(View.VISIBLE);
		} else {
			tLongDesc.setVisibility(View.VISIBLE);
			tDesc.setVisibility(View.GONE);
		}					
		
	}
	
	/************************************************************************
	 * Click handlers																
	 ************************************************************************/

	@Override
	public void onClick(String type, final String title, final String desc, final String humanTime) {

		// type is one of the two strings ProgramAdapter sends; any other value is ignored.
		if (type.equals("share")) {
			showShareDialog(channelName, title, desc, humanTime);
		} else if (type.equals("search")) {
			search(channelName, title, desc);
		}
	}

	
	public void showShareDialog(final String channelName, final String title, final String desc, final String humanTime) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.share_preview, null);
		
		TextView tName = (TextView) view.findViewById(R.id.title);
		TextView tCap = (TextView) view.findViewById(R.id.caption);
		TextView tDesc = (TextView) view.findViewById(R.id.desc);
		
		// Same name and caption text as shareInternal posts, so the preview matches what is sent.
		tName.setText("I'm watching " + title + " on " + channelName);
		tCap.setText("Showtime: " + humanTime);
		tDesc.setText(desc);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Share to Facebook");
		builder.setView(view);
		
		builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(channelName, title, desc, humanTime);
			}
		});
		
		// The handler is empty; the dialog just closes and nothing is shared.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.show();
	}
	
	public void share(final String channelName, final String title, final String desc, final String humanTime) {

		Session session = Session.getActiveSession();
		
		// Opens a session with the login UI allowed when none is open. The post goes ahead only if
		// that session opens and the publish permission is not declined; otherwise nothing is shared.
		if (session == null || !session.isOpened()) {
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					
					// In the plain OPENED state the post goes ahead, and shareInternal asks for
					// publish permission itself if it is still missing.
					if (session.isOpened() && (state != SessionState.OPENED_TOKEN_UPDATED || isSubsetOf(PERMISSIONS, session.getPermissions()))) {
						shareInternal(channelName, title, desc, humanTime);
					}
				}
			});	
		} else {
			shareInternal(channelName, title, desc, humanTime);
		}
	}
	
	private void shareInternal (final String channelName, final String title, final String desc, final String humanTime) {
		
		Session session = Session.getActiveSession();
		
		// With no active session nothing happens.
		if (session != null) {
			List<String> permissions = session.getPermissions();
			
			// When publish permission is missing, the request is made and the method returns
			// without posting; it does not retry after the grant, so the user has to press Share
			// again.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session
						.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}
			
			// Name and caption repeat the preview dialog's text.
			Bundle postParams = new Bundle();
			postParams.putString("name", "I'm watching " + title + " on " + channelName);
			postParams.putString("caption", "Showtime: " + humanTime);
			postParams.putString("description", desc);
			postParams.putString("link", "https://play.google.com/store/apps/details?id=com.obrolix.melbourne");
			postParams.putString("picture", "http://www.tvguide-dev.example/images/products/tvguide/melbourne/melbourne_tv_guide.png");
			
			// Taken now, as the screen may be gone when the request completes.
			final Context context = getActivity().getApplicationContext();
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {	
					
					// The graph object is absent when the request failed
					if (response.getGraphObject() != null) {
						JSONObject graphResponse =  response.getGraphObject().getInnerJSONObject();
						try {
							// The new post's id is read but not kept; only a response without an
							// id is logged.
							graphResponse.getString("id");
						} catch (JSONException e) {
							Log.i(TAG,"JSON error "+ e.getMessage());
						}
					}
					// Outcome is shown by toast with the application context captured above.
					FacebookRequestError error =  response.getError();
					if (error != null) {
						Toast.makeText(context,
								error.getErrorMessage(),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context,
								"Successfully shared to your Facebook",
								Toast.LENGTH_LONG).show();
					}
				}
			};
			
			// POST to the user's feed, run on a background task; the callback above reports the
			// result.
			Request request = new Request(session, "me/feed", postParams, 
					HttpMethod.POST, callback);
				
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	
	/**
	 * True when every element of subset is in superset, so an empty subset gives true;
	 * ["publish_actions"] against ["basic_info"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	public void search(String channelName, String title, String desc) {
		// Any app that handles ACTION_WEB_SEARCH takes the request; the query is the title, a
		// space and the channel name.
		Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
		search.putExtra("query", title + " " + channelName);
		startActivity(search);
	}
	
}
