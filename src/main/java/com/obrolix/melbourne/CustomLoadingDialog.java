/*
 * Shows a modal dialog built from the loading layout and returns it to the caller; the
 * one-argument overload keeps the layout's own text.
 */
package com.obrolix.melbourne;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomLoadingDialog 
{
	public static Dialog show(Context context, String text) 
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = li.inflate(R.layout.init_dialog, null);
		
		
		if (text != null)
		{
			TextView tText = (TextView) myView.findViewById(R.id.txt_loading);
			tText.setText(text);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(myView);
		// Back presses and outside taps do nothing, so the dialog stays up until code closes it.
		builder.setCancelable(false);
		return builder.show();
	}
	
	public static Dialog show(Context context)
	{
		return show(context, null);
	}
}
