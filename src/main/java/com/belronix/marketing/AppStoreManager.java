/*
 * Builds store links for the app and its publisher and launches them as view intents from a given
 * context. Each URI builder switches on a local store selector fixed at 0, so the market-scheme
 * branch is the one taken. The no-argument overloads pass the app's own package name, and the goto
 * methods hand the resulting URI to startActivity.
 */
package com.belronix.marketing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppStoreManager 
{
	public static final String TAG = AppStoreManager.class.getSimpleName();
	
	public static Uri getDeveloperStoreUri() {
		int app_store = 0;
		String uriStr = null;
		switch(app_store) {
		case 0:
			uriStr = "market://search?q=pub:Example Developer";
			break;
		case 1:
			throw new RuntimeException("Unsupported app store");
		case 2:
			throw new RuntimeException("Unsupported app store");
		}
		
		return Uri.parse(uriStr);
	}
	
	
	public static Uri getAppStoreUri(String packageName) {
		// With the selector at 0 the result is a market details URI, e.g. package a.b gives
		// details?id=a.b; cases 1 and 2 build other store formats from the same name.
		int app_store = 0;
		String uriStr = null;
		switch(app_store) {
		case 0:
			uriStr = "market://details?id=" + packageName;
			break;
		case 1:
			uriStr = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
			break;
		case 2:
			uriStr = "samsungapps://ProductDetail/" + packageName;
			break;
		}
		
		return Uri.parse(uriStr);
	}
	
	public static String getAppStoreUrl(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}
	
	public static String getAppStoreUrl() {
		return getAppStoreUrl("com.obrolix.melbourne");
	}
	
	public static Uri getAppStoreUri() {
		return getAppStoreUri("com.obrolix.melbourne");
	}
	
	public static boolean isOnSamsungAppStore() {
		return false;
	}
	
	/**
	 * Go to developer page on app store
	 */
	public static void gotoDeveloperPage(Context context) {
		Intent intent =
				new Intent(Intent.ACTION_VIEW);
		intent.setData(getDeveloperStoreUri());
		
		// Any launch failure is printed and swallowed, so the call returns normally even when
		// nothing handles the market scheme.
		try {
			context.startActivity(intent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Go to this app's page on app store
	 */
	public static void gotoAppStore(Activity activity) {
		Intent intent =
				new Intent(Intent.ACTION_VIEW);
		
		intent.setData(getAppStoreUri());
		
		try {
			activity.startActivity(intent);
		} catch(ActivityNotFoundException ex) {
		}
	}
	
	/**
	 * Go to this app's website
	 */
	public static void gotoWebsite(Context context) {
		Intent browserIntent = new
				Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devstudio.example"));
		// Unlike the other goto methods, nothing is caught here, so a missing browser handler
		// throws to the caller.
		context.startActivity(browserIntent);		
	}
}
