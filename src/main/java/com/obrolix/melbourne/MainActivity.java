/*
 * Main screen: a sliding-pane layout with a channel list and a programme list fragment. Channels
 * come from a CursorLoader over the channel content URI, sorted by name ignoring case, and feed
 * the channel adapter. Picking one records its row id, shows that channel's programmes, closes the
 * pane and sets the action bar subtitle. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows a loading screen when the controller announces work; on a sync
 * result it restarts the controller, toasts failures and hides the loading screen.
 */
package com.obrolix.melbourne;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belronix.generic.ChakLog;
import com.belronix.marketing.AppStoreManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.obrolix.melbourne.controller.TvGuideController;
import com.obrolix.melbourne.database.LocalDatabase;
import com.obrolix.melbourne.database.ResolverInterface;

public class MainActivity extends TVGuideBaseActivity 
	implements
    	LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener 
{
	public static final String TAG = MainActivity.class.getSimpleName();
	
    private static final String BUNDLE_CURRENT_CHANNEL__ID 	= "BUNDLE_CURRENT_CHANNEL__ID";
    
    /**
     * Also read by SyncReceiver, which creates a controller if this is null before starting it
     * again.
     */
    @SuppressWarnings("unused")
	private TvGuideController syncController;
    
    /**
     * Created in the constructor so the same instance is registered for both actions and later
     * unregistered in onDestroy.
     */
    SyncReceiver syncReceiver;

    /**
     * Set once a loading-dialog broadcast arrives; after that every sync result reopens the
     * sliding pane.
     */
    boolean shownInitView;

    /**
     * -1 means no channel picked; onCreate restores a selection only when it is above 0.
     */
    int currentChannel_id=-1;

	Typeface tfRobotoLight;
	Typeface tfRobotoCondensed;
	Typeface tfRobotoRegular;
	Typeface tfRobotoThin;

	private ChannelListAdapter channelAdapter;

	// Channel list
	private ListView channelList;

	// Var
	private ActionBar actionBar;

	/**
	 * Only this id makes onCreateLoader build a loader; any other id yields null.
	 */
	public static final int CHANNELS_LOADER_ID = 88233;

	Dialog loadingDialog;
	
	// Sliding pane
	private SlidingPaneLayout slidingPane;
	
	// Right panel
	private ProgramListFragment programListFragment;
	
	public MainActivity()
	{
		shownInitView = false;
		syncReceiver = new SyncReceiver();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setupSync();
		
		actionBar = getSupportActionBar();
	    tfRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
	    tfRobotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/Roboto-BoldCondensed.ttf");
	    tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
	    tfRobotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		
		setContentView(R.layout.activity_main);
		
		setupSlidingPane();
		setupViews();
		// getInt returns 0 for a missing key, which the > 0 check treats as no selection; the
		// fragment exists by now because setupViews ran above.
		if(savedInstanceState!=null){
			try{
				currentChannel_id = savedInstanceState.getInt(BUNDLE_CURRENT_CHANNEL__ID);
			} catch (Exception ex) {
				
			}
	        if (currentChannel_id > 0) {
	            programListFragment.show(currentChannel_id);
	        }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setupSync()
	{
		// One receiver handles both actions and tells them apart by intent action in onReceive.
		IntentFilter syncResultFilter = new IntentFilter(TvGuideController.BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncResultFilter);
		IntentFilter loadingDialogFilter = new IntentFilter(TvGuideController.ACTION_SHOW_LOADING_DIALOG);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, loadingDialogFilter);
		
		syncController = new TvGuideController(this);
		syncController.start();	
	}
	
    public void setupSlidingPane()
    {
    	slidingPane = (SlidingPaneLayout) findViewById(R.id.sliding_pane);
    	slidingPane.setSliderFadeColor(0xbb666666);
    	slidingPane.setShadowResource(R.drawable.slidingpane_shadow);
    	slidingPane.setParallaxDistance(200);
    	
    	// The pane starts open; a channel click closes it, and a sync result after a loading
    	// broadcast reopens it.
    	slidingPane.openPane();
    }
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_rate opens this app's store page and then falls into the empty default; every
		// item reports handled by returning true.
		switch (item.getItemId()) {
		case R.id.action_share:
			showShareDialog();
			break;
		case R.id.action_rate:
			AppStoreManager.gotoAppStore(this);
		default:;
		}
		return true;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}	

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
	    super.onSaveInstanceState(bundle);
	    
        bundle.putInt(BUNDLE_CURRENT_CHANNEL__ID, currentChannel_id);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}	

	@Override
    public void onPause() 
	{
        super.onPause();
    }	
	
	@Override
    public void onDestroy() 
	{
        super.onDestroy();
        // Any exception from unregistering is swallowed so onDestroy completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (Exception ex) {
        	
        }
	}	
	
	public void setupViews()
	{
		programListFragment = (ProgramListFragment) getSupportFragmentManager().findFragmentById(R.id.program_list_frag);
		
		channelList = (ListView) findViewById(R.id.channel_list);
		// The adapter starts with no cursor; the loader's cursor arrives later through
		// onLoadFinished.
		channelAdapter = new ChannelListAdapter(null, this, true);
		channelList.setAdapter(channelAdapter);
		channelList.setOnItemClickListener(this);
		channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		getSupportLoaderManager().initLoader(CHANNELS_LOADER_ID, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int pos, long id) 
	{
		// For a CursorAdapter the id passed here is the row's _id column, narrowed to int.
		currentChannel_id = (int) id;
		programListFragment.show((int) id);
		
		slidingPane.closePane();
		
		view.getFocusables(pos);
		view.setSelected(true);
		
		TextView tv = (TextView) view.findViewById(R.id.txt_channel_name);
		// The subtitle copies the displayed text, so it shows the adjusted name the adapter wrote,
		// not the raw database value.
		actionBar.setSubtitle(tv.getText().toString());
		
		return;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras) 
	{
		ChakLog.d(TAG, "onCreateLoader()");
		CursorLoader loader = null;
		if(loaderId == CHANNELS_LOADER_ID)
		{
			// Returns a new CursorLoader for listing channels.
			loader =  new CursorLoader(
					this,
					ResolverInterface.getUriOfChannel(),
					LocalDatabase.CHANNEL_PROJECTION,
					null, null,
					"name COLLATE NOCASE");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// swapCursor leaves the old cursor open, since the loader owns and closes it.
		channelAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Dropping the cursor here stops the adapter reading from one the loader is about to
		// close.
		channelAdapter.swapCursor(null);
	}
	
	public void showLoadingDialog(Context context, String text)
	{
		loadingDialog = CustomLoadingDialog.show(context, text);
	}

	private class SyncReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			ChakLog.d(TAG, "onReceive() -- action: " + action);

			if (action.equals(TvGuideController.ACTION_SHOW_LOADING_DIALOG))
			{
				// The flag stays true for the rest of the activity's life; nothing here resets it.
				shownInitView = true;
				// A missing UPDATE_TYPE counts as an update and shows "Updating..."; any other value
				// shows "Initializing...".
				if (intent.getIntExtra(TvGuideController.EXTRA_UPDATE_TYPE, TvGuideController.UPDATE_TYPE_UPDATE) == TvGuideController.UPDATE_TYPE_UPDATE)
				{
					showLoadingScreen("Updating...");
				}
				else
				{
					showLoadingScreen("Initializing...");
				}
			}

			else if (action.equals(TvGuideController.BROADCAST_ACTION)) 
			{
				// e.g. RESULT_NO_CONNECTION gives the toast "Programme schedule not updated: no
				// internet connection", while RESULT_UP_TO_DATE shows nothing.
				int result = intent.getIntExtra(TvGuideController.SERVICE_RESULT, 0);
				
				// 15: channels updated, 10: already up to date, 20: no internet connection
				if (result == TvGuideController.RESULT_UPDATED)
				{
					// The controller is recreated only if missing, then started again, so an
					// update result starts another run.
					if(syncController == null)
						syncController = new TvGuideController(context);
					syncController.start();
				}
				else if (result != TvGuideController.RESULT_UP_TO_DATE)
				{
					String toastStr = "Programme schedule not updated";
					
					if (result == TvGuideController.RESULT_NO_CONNECTION)
					{
						toastStr += ": no internet connection";
					}
					
					Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
				}

				if (shownInitView)
				{
					slidingPane.openPane();
				}
				// The loading screen is hidden on every result, whether or not one was shown.
				hideLoadingScreen();
				

			}
		}
	}
}
