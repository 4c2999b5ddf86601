/*
 * Posts a fixed share message to the user's Facebook feed, handling login and the publish
 * permission along the way. share checks for an open session and opens one if needed.
 * shareInternal requests publish if it is lacking, and otherwise sends a feed POST asynchronously
 * and reports the outcome in a toast. The pendingPublishReauthorization flag carries the intent to
 * share across these asynchronous steps and survives recreation through the saved state bundle.
 */
package com.obrolix.melbourne;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belronix.app.RainbowDialog;
import com.belronix.generic.ChakLog;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FbActivity extends BaseActivity implements Session.StatusCallback
{	
	public static final String TAG = FbActivity.class.getSimpleName();
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Set before each login or permission request, cleared when a post is built or a permission
	 * update arrives without publish granted; the session callback resumes sharing only while it
	 * is true.
	 */
	private boolean pendingPublishReauthorization = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ChakLog.d(TAG, "onCreate");

		// savedInstanceState is null on first creation, so getBoolean throws and the caught
		// exception leaves the flag false.
		try {
			pendingPublishReauthorization = 
    	            savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		} catch(Exception ex) {
			
		}
	}

	/**
	 * True when every element of subset is in superset, so an empty subset yields true; a null
	 * superset throws on the first contains call.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	public void showShareDialog()
	{
        View v = getLayoutInflater().inflate(R.layout.share_preview, null);
        
        TextView tName = (TextView) v.findViewById(R.id.title);
        TextView tCap = (TextView) v.findViewById(R.id.caption);
        TextView tDesc = (TextView) v.findViewById(R.id.desc);
		
        final String name = getResources().getString(R.string.share_title);
        // The caption is empty; share(Session) rebuilds the same title and content strings, so a
        // resumed share posts the same text.
        final String cap = "";
        final String desc = getResources().getString(R.string.share_content);
        tName.setText(name);
        tCap.setText(cap);
        tDesc.setText(desc);

        RainbowDialog.Builder builder = new RainbowDialog.Builder(this);
        
        builder.setTitle("Share to Facebook");
        builder.setView(v);
        
        // Only the positive button posts, through the active-session overload, so it may start a
        // login first.
        builder.setPositiveButton("Share", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		share(name, cap, desc);
        	}});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        
        builder.show();
	}
	
	public void share(final Session session)
	{
        final String name = getResources().getString(R.string.share_title);
        final String cap = "";
        final String desc = getResources().getString(R.string.share_content);
		
		share(session, name, cap, desc);
	}
	
	public void share(String name, String cap, String desc)
	{
		Session session = Session.getActiveSession();
		share(session, name, cap, desc);
	}
	
	/**
	 * If no open session exists, a login is started and the flag set, and the post waits for the
	 * session to open; otherwise shareInternal runs on the passed session.
	 */
	public void share(Session session, String name, String cap, String desc) 
	{
		boolean canShare = true;
		// A login starts only when neither the passed session nor the active one is open; if the
		// active session is open, shareInternal receives the passed one unchanged, which may be
		// null or unopened.
		if (session == null || !session.isOpened()) {
			Session activeSession = Session.getActiveSession();
			if (activeSession == null || !activeSession.isOpened()) {
				// Open a new session; sharing resumes once it is opened
				pendingPublishReauthorization = true;
				// The third argument registers this activity as the status callback, so the opened
				// session comes back through call and then onSessionStateChange.
				Session.openActiveSession(this, true, this);
				canShare = false;
			}
		}

		if (canShare)
		{
			shareInternal(session, name, cap, desc);
		}
	}

	/**
	 * Returns true when a publish request was issued, telling the caller to stop; the grant comes
	 * back through the same callback with the flag set.
	 */
	private boolean requestPermission(Session session)
	{
		boolean requireReauthorization = false;
		
		// Check for publish permissions    
		List<String> permissions = session.getPermissions();
		if (!isSubsetOf(PERMISSIONS, permissions)) {
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session
		        .NewPermissionsRequest(this, PERMISSIONS);
			newPermissionsRequest.setCallback(this);
		    session.requestNewPublishPermissions(newPermissionsRequest);
		    ChakLog.d(TAG, "shareInternal(): lack of permission. Requesting permission now");

		    requireReauthorization = true;
		}
		
		return requireReauthorization;
	}
	
	private void shareInternal(Session session, String name, String cap, String desc)
	{
		ChakLog.d(TAG, "shareInternal()");
		
		if (session == null || requestPermission(session))
			return;
		
	    // Cleared only once the post is actually being built, so a permission round trip keeps the
	    // share pending.
	    pendingPublishReauthorization = false;
	    Bundle postParams = new Bundle();
	    postParams.putString("name", name);
	    postParams.putString("caption", cap);
	    postParams.putString("description", desc);
	    postParams.putString("link", "https://play.google.com/store/apps/details?id=com.obrolix.melbourne");
	    postParams.putString("picture", "http://www.devstudio.example/images/products/tvguide/singapore/melbourne_tv_guide.png");
	    
	    Request.Callback callback= new Request.Callback() {
	        @Override
	        public void onCompleted(Response response) {
	            // The id is read and discarded; any exception there, such as from a missing graph
	            // object, is only logged, and the toast chosen below depends solely on getError.
	            try {
	                response.getGraphObject().getInnerJSONObject().getString("id");
	            } catch (Exception e) {
	                Log.i(TAG, "JSON error "+ e.getMessage());
	            }
	            FacebookRequestError error = response.getError();
	            if (error != null) {
	                Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
	            } else {
	                Toast.makeText(getApplicationContext(), 
	                     "Successfully shared to your Facebook", Toast.LENGTH_LONG).show();
	            }
	        }
	    };
	    Request request = new Request(session, "me/feed", postParams, 
	                                  HttpMethod.POST, callback);

	    RequestAsyncTask task = new RequestAsyncTask(request);
	    task.execute();
	}
	

	@Override
    protected void onPause() {
        super.onPause();
        ChakLog.d(TAG, "onPause");
    }

	@Override
    public void onStop() {
        ChakLog.d(TAG, "onStop");
    	super.onStop();
    }

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
        ChakLog.d(TAG, "onDestroy");
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        ChakLog.d(TAG, "onResume");
    }
    
    /**
     * On open, posts only if a share was pending, otherwise shows a notice. A token update without
     * the publish permission is a declined request, which ends the pending share. A closed state
     * is ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        ChakLog.d(TAG, "onSessionStateChange() state: " + state.toString());
        
        if (state.isOpened()) {
        	if (state == SessionState.OPENED_TOKEN_UPDATED && !isSubsetOf(PERMISSIONS, session.getPermissions()))
        		pendingPublishReauthorization = false;
        	// e.g. login opens the session as OPENED with the flag set, so share(session) runs and
        	// requests publish; the grant arrives as OPENED_TOKEN_UPDATED still flagged, and the
        	// post goes out.
        	if (pendingPublishReauthorization)
        		share(session);
        	else
        		alert("Not sharing at this time");
        } else if (state.isClosed()) {
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ChakLog.d(TAG, "onSaveInstanceState -- pending publish key: " + Boolean.toString(pendingPublishReauthorization));
        // Persisting the flag lets a share pending on a login or permission screen resume if the
        // activity is recreated meanwhile.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        ChakLog.d(TAG, "onActivityResult() " + requestCode);
        
        // Login and permission screens return here; forwarding the result to the active session is
        // what lets it change state and fire call.
        Session session = Session.getActiveSession();
        if (session != null)
        {
        	session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

	@Override
	public void call(Session session, SessionState state, Exception exception) 
	{
		onSessionStateChange(session, state, exception);
	}
}
