/*
 * Compound view that inflates a layout of a text label and a progress bar into itself, with
 * separate visibility toggles for the whole view, the bar and the text. Every constructor funnels
 * into construct, which must run before any toggle or setText because those dereference the two
 * child references it looks up.
 */
package com.belronix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrolix.melbourne.R;

public class ProgressView extends RelativeLayout {
	
	public static final String TAG = ProgressView.class.getSimpleName();
	public static final boolean DEBUG = false;

	private TextView tv;
	private ProgressBar progressBar;
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	public ProgressView(Context context) {
		super(context);
		construct(context);
	}

	/**
	 * Inflating with this as root attaches the layout's children directly to this RelativeLayout,
	 * which is why findViewById on this finds R.id.text and R.id.progress_bar.
	 */
	public void construct(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.progress_view, this);		
		tv = (TextView) findViewById(R.id.text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
	
	public void hideText() {
		tv.setVisibility(View.GONE);
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void showText() {
		tv.setVisibility(View.VISIBLE);
	}
	
	public void setText(String text) {
		tv.setText(text);
	}
}
