/*
 * Binds rows of a program cursor, whose columns follow LocalDatabase.PROGRAM_PROJECTION, to list
 * items showing title, short and long description, start time and share and search buttons.
 * newView inflates each row once and stores an InfoHolder tag. bindView fills the row on every
 * bind and colours it by whether the program has ended, is airing or is still to come. It also
 * decides once per position whether a date header sits above the row, by comparing the row's start
 * day with the previous row's. Those decisions are cached in rowStates, which is resized whenever
 * a cursor is set so positions fit the new cursor. Button taps go out through OnClickListener.
 */
package com.obrolix.melbourne;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronix.generic.ColorHelper;
import com.obrolix.melbourne.database.LocalDatabase;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProgramAdapter extends CursorAdapter {	
	private final static String TAG = ProgramAdapter.class.getSimpleName();

	/**
	 * getShortPreview cuts descriptions longer than this to PREVIEW_LENGTH-1 characters.
	 */
	private final static int PREVIEW_LENGTH = 140;
	
	// Row state: whether the row shows a date header at its leading edge
	private final static int ROW_STATE_UNDETERMINED = 0;
	private final static int ROW_STATE_NORMAL = 100;
	private final static int ROW_STATE_WITH_HEADER = 200;

	/**
	 * One entry per cursor row, indexed by cursor position; 0 means not yet decided.
	 */
	private int[] rowStates;
	/**
	 * Last cursor given to the constructor or swapCursor, kept only to size rowStates.
	 */
	private Cursor cursor;
	
	/**
	 * Position of the last bound row whose program is airing; -1 until such a row is bound.
	 */
	int nowShowing = -1;
	
	Typeface tfHeading;
	Typeface tfBody;
	
	/**
	 * Receives share and search taps; it must be set before a button is pressed.
	 */
	public OnClickListener onClickListener;
	
	/**
	 * type is "share" or "search", and the strings are the tapped row's own title, description and
	 * human-readable start time.
	 */
	public interface OnClickListener {
		public void onClick(String type, String title, String desc, String humanTime);
	}
	
	/**
	 * A null cursor leaves rowStates null until swapCursor supplies one.
	 */
	public ProgramAdapter(Cursor cursor, Context context, boolean autoRequery, OnClickListener ocl) {
		super(context, cursor, autoRequery);
		onClickListener = ocl;
		this.cursor = cursor;
		resetRowStates();			
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Holder created in newView; this method uses only its id and itemContainer.
		InfoHolder groupInfo = (InfoHolder) view.getTag();		

		// Columns are in LocalDatabase.PROGRAM_PROJECTION order. Start and end are epoch seconds.
		int id = cursor.getInt(LocalDatabase.PROGRAM__ID_INDEX);
		final String title = cursor.getString(LocalDatabase.PROGRAM_NAME_INDEX);
		final String desc = cursor.getString(LocalDatabase.PROGRAM_DESC_INDEX);		
		final String timeStartHuman = cursor.getString(LocalDatabase.PROGRAM_HUMANTIMESTART_INDEX);
		
		String timeStart = cursor.getString(LocalDatabase.PROGRAM_TIMESTART_INDEX);
		String timeEnd = cursor.getString(LocalDatabase.PROGRAM_TIMEEND_INDEX);
				
		// Both strings must parse as longs, or Long.parseLong throws NumberFormatException.
		Long timeStartNum = Long.parseLong(timeStart);
		Long timeEndNum = Long.parseLong(timeEnd);

		groupInfo.id = id;
		
		// Set background color
		Long tNow = System.currentTimeMillis()/1000;

		TextView tNowShowing = (TextView) view.findViewById(R.id.now_showing);
		// Airing means start <= now < end; with start 1000, end 2800 and now 2800 the first test
		// fails, and so does now < start, so the row is coloured as ended.
		if (tNow >= timeStartNum && tNow < timeEndNum) {
			setBackground(groupInfo.itemContainer, 0xFFFFE8CB);		
			tNowShowing.setVisibility(View.VISIBLE);
			// Overwritten by each airing row bound, so it holds the most recent one.
			nowShowing = cursor.getPosition();
		} else if (tNow < timeStartNum) {			
			setBackground(groupInfo.itemContainer, 0xFFD3E98E);
			tNowShowing.setVisibility(View.GONE);
		} else {
			setBackground(groupInfo.itemContainer, 0xFFF1F1F1);
			tNowShowing.setVisibility(View.GONE);
		}

		TextView tTitle = (TextView) view.findViewById(R.id.txt_name);
	    TextView tDesc = (TextView) view.findViewById(R.id.txt_desc);
	    TextView tLongDesc = (TextView) view.findViewById(R.id.txt_long_desc);
		TextView tTimeStart = (TextView) view.findViewById(R.id.txt_time);
		Button bShare = (Button) view.findViewById(R.id.btn_share);	
		Button bMore = (Button) view.findViewById(R.id.btn_more);
		
		// Make sure that they are not focusable
		bShare.setFocusable(false);
		bMore.setFocusable(false);
		
		tTitle.setText(Html.fromHtml(title));
		tLongDesc.setText(Html.fromHtml(desc));		
		// The short text is built from the raw description before HTML parsing.
		tDesc.setText(Html.fromHtml(getShortPreview(desc)));
		tTimeStart.setText(timeStartHuman.toUpperCase());
		
		// Every bind resets the row to collapsed, because onItemClick toggles these views directly
		// and a reused view could otherwise carry another row's expanded state.
		LinearLayout details = (LinearLayout) view.findViewById(R.id.details);		
		details.setVisibility(View.GONE);
		tDesc.setVisibility(View.VISIBLE);
		tLongDesc.setVisibility(View.GONE);
		
		// Each listener captures this row's final strings, so a reused view gets fresh listeners
		// with the new row's values.
		bShare.setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
				onClickListener.onClick("share", title, desc, timeStartHuman);
			}
		});		
		
		bMore.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View v) {
				onClickListener.onClick("search", title, desc, timeStartHuman);
			}
		});		
	
		int position = cursor.getPosition();
		TextView tHeader = (TextView) view.findViewById(R.id.header);

		// Start is in seconds, so it is multiplied by 1000 for Date; calendar fields are read in
		// the Melbourne time zone.
		Date dStart = new Date(timeStartNum*1000); 		
		Calendar cStart = GregorianCalendar.getInstance();
		cStart.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
		cStart.setTime(dStart);
		
		// Decided once per position per cursor; later binds of the same position reuse the cached
		// state until resetRowStates runs.
		if (rowStates[position] == ROW_STATE_UNDETERMINED) {
			
			// The first row has no predecessor, so it always gets a header.
			if (position == 0) {
				rowStates[position] = ROW_STATE_WITH_HEADER;
								
			} else {	
				// Deduct 1 from position
				cursor.moveToPrevious();
				// The previous row's start is read here; moving forward again below puts the
				// cursor back where the adapter left it.
				Long timePrevStart = Long.parseLong(cursor.getString(LocalDatabase.PROGRAM_TIMESTART_INDEX));
				
				Calendar cPrevStart = GregorianCalendar.getInstance();
				cPrevStart.setTime(new Date(timePrevStart*1000));
				cPrevStart.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
				
				if (cStart.get(Calendar.DAY_OF_YEAR) > cPrevStart.get(Calendar.DAY_OF_YEAR)) {
					rowStates[position] = ROW_STATE_WITH_HEADER;
				} else if (cStart.get(Calendar.YEAR) > cPrevStart.get(Calendar.YEAR)) {		
					rowStates[position] = ROW_STATE_WITH_HEADER;
				} else {
					rowStates[position] = ROW_STATE_NORMAL;
				}
				
				// Move back 1
				cursor.moveToNext();
			}			
		} 

		switch (rowStates[position]) {
			case ROW_STATE_NORMAL:	
				tHeader.setVisibility(View.GONE);
				
				break;
				
			case ROW_STATE_WITH_HEADER:
		
				tHeader.setVisibility(View.VISIBLE);
				// The month name comes from DateFormatSymbols for the default locale, giving
				// "<month> <day>, <year>".
				tHeader.setText((new DateFormatSymbols().getMonths()[cStart.get(Calendar.MONTH)] + " " + 
						cStart.get(Calendar.DAY_OF_MONTH) + ", " + cStart.get(Calendar.YEAR)) );
				
				break;
		}		

		view.setTag(groupInfo);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the ListView adds the row itself.
		View view = inflater.inflate(R.layout.program_list_item, parent, false);

		InfoHolder groupInfo = new InfoHolder();
		groupInfo.tTitle = (TextView) view.findViewById(R.id.txt_name);
		groupInfo.tDesc = (TextView) view.findViewById(R.id.txt_desc);		
		groupInfo.tTime = (TextView) view.findViewById(R.id.txt_time);
		groupInfo.tNowShowing = (TextView) view.findViewById(R.id.now_showing);
		
		// The layout's root must be a LinearLayout for this cast; setBackground later colours this
		// root.
		groupInfo.itemContainer = (LinearLayout) view;
			
		// Typefaces are applied only here, at inflation, so rows created before a typeface setter
		// is called keep the default face.
		if (tfHeading != null) {
			groupInfo.tTitle.setTypeface(tfHeading);
			groupInfo.tTime.setTypeface(tfHeading);
		} 
		
		if (tfBody != null) {
			groupInfo.tDesc.setTypeface(tfBody);
			groupInfo.tNowShowing.setTypeface(tfBody);
		
		}

				
		view.setTag(groupInfo);

		return view;
	}

	/**
	 * Returns the index of the first row whose id matches, or -1. It steps the cursor from the
	 * first row and leaves it on the match or past the end.
	 */
	public int getPosition(final int _id) {
		
		int pos = -1;
		int i = 0;
		
		Cursor cursor = getCursor();
		// Position -1 is before the first row, so the first moveToNext lands on row 0.
		cursor.moveToPosition(-1);
		
		while(cursor.moveToNext()) {
			if (cursor.getInt(LocalDatabase.PROGRAM__ID_INDEX) == _id) {
				pos = i;
				break;
			}
			++i;
		}
				
		return pos;
	}
	
	public void setHeadingTypeface(Typeface tf) {
		this.tfHeading = tf;
	}

	public void setBodyTypeface(Typeface tf) {
		this.tfBody = tf;
	}
	
	
	@SuppressLint("NewApi")
	public void setBackground(View view, int color) {
		
		StateListDrawable bgDrawable = new StateListDrawable();
		ColorDrawable statePressed = new ColorDrawable(ColorHelper.lighten(color, 0.85));
		ColorDrawable normalState = new ColorDrawable(color);
		// Pressed is added first because StateListDrawable uses the first matching state set, and
		// a pressed row is also enabled.
		bgDrawable.addState(new int[] { android.R.attr.state_pressed }, statePressed);
		bgDrawable.addState(new int[] { android.R.attr.state_enabled }, normalState);
		
		// View.setBackground exists only from JELLY_BEAN; older releases take
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {            
			view.setBackground(bgDrawable);
		} else {
			view.setBackgroundDrawable(bgDrawable);
		}		
	}
	
	public String getShortPreview(String fullPreview) {
		// A 200-character description yields its first 139 characters; 140 or fewer are returned
		// unchanged.
		if (fullPreview.length() > PREVIEW_LENGTH) {
			return fullPreview.substring(0, PREVIEW_LENGTH-1);
		}
		
		return fullPreview;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// rowStates is resized before super.swapCursor, because that call notifies the list and
		// bindView then indexes rowStates by the new positions.
		this.cursor = cursor;
		resetRowStates();
		return super.swapCursor(cursor);		
	}
	
	public void resetRowStates() {
		// Java zero-fills the new array, so every position starts as ROW_STATE_UNDETERMINED.
		rowStates = (cursor == null) ? null : new int[cursor.getCount()];		
	}
	
	/**
	 * Not cleared by later binds or cursor swaps.
	 */
	public int getNowShowing() {
		return nowShowing;
	}
	
	/**
	 * View-tag holder; newView fills the text views and itemContainer, bindView sets id.
	 */
	public class InfoHolder {
		int id;
		int serviceId;
		TextView tTitle;
		TextView tDesc;	
		TextView tTime;
		TextView tNowShowing;
		ImageView logo;
		LinearLayout detailBar;
		LinearLayout itemContainer;
		
		String fullDesc;
	}
}
