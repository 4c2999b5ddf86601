/*
 * Binds rows of a channel cursor to list items showing a channel name and a logo loaded from a
 * URL. newView inflates the row layout and tags it with an empty holder. bindView reads the name
 * and logo URL by the projection indices, restarts the logo load and writes the name, then puts
 * the same holder back as the tag.
 */
package com.obrolix.melbourne;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronix.view.SmartImageView;
import com.obrolix.melbourne.database.LocalDatabase;

/**
 * Reads the columns in LocalDatabase.CHANNEL_PROJECTION order; the id is read and discarded.
 */
public class ChannelListAdapter extends CursorAdapter 
{
	private static final String TAG = ChannelListAdapter.class.getSimpleName();
	
	/**
	 * Argument order differs from CursorAdapter: the cursor comes first here and is passed on
	 * second.
	 */
	public ChannelListAdapter(Cursor c, Context context, boolean autoRequery) 
	{
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) 
	{
		InfoHolder holder = (InfoHolder) view.getTag();
        
		c.getInt(LocalDatabase.CHANNEL__ID_INDEX);
		// A null name makes the equals check below throw.
		String channel_name = c.getString(LocalDatabase.CHANNEL_NAME_INDEX);
		String logo_url = c.getString(LocalDatabase.CHANNEL_LOGO_INDEX);
        
		TextView tChannelName		= (TextView) view.findViewById(R.id.txt_channel_name);
		SmartImageView iLogo 		= (SmartImageView) view.findViewById(R.id.logo);
		
        // Rows are recycled, so the same image view is rebound here to each new row's logo URL,
        // with cancelTask called before every load.
        iLogo.cancelTask();
        iLogo.load(logo_url);
		
		//Set Channel Name Retrieved From Database
		if (channel_name.equals("Channelnewsasia"))
			channel_name = "Channel News Asia";
		// One stored name is replaced by a spaced display form before it is shown; every other
		// name passes through unchanged.
		tChannelName.setText(channel_name);
		
		view.setTag(holder);
		
		return;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = li.inflate(R.layout.channel_list_item, parent, false);
		
		InfoHolder groupInfo = new InfoHolder();
		
		myView.setTag(groupInfo);
		return myView;
	}

	public class InfoHolder 
	{
		int id;
		int serviceId;
		
		TextView tChannelNumber;
		TextView tChannelName;
		ImageView logo;
	}
}
