/*
 * Downloads a bitmap from a URL on a shared worker pool and hands it to the main thread to
 * display. Each load takes a new generation number. The main-thread callback shows the bitmap only
 * if no later load or cancel has raised the counter, so a slow older load cannot replace a newer
 * image.
 */
package com.belronix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belronix.generic.ChakLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An ImageView that loads its image from a URL off the main thread.
 */
public class SmartImageView extends ImageView {

	public static final String TAG = SmartImageView.class.getSimpleName();

	/**
	 * Static, so every view shares it and at most two downloads run at once.
	 */
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

	private Future<?> task;
	/**
	 * Raised by every load and cancel, so a finished load shows its image only if it is still the
	 * latest one.
	 */
	private int generation;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the image at url once it has loaded; a null or empty url loads nothing.
	 */
	public void load(final String url) {
		if (url == null || url.length() == 0)
			return;

		// Captured before submitting, so the main-thread check compares against this load's own
		// number.
		final int loadGeneration = ++generation;
		task = LOADER.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				// A failed download, or data that does not decode, leaves the current image as it
				// is.
				if (bitmap == null)
					return;
				// Views may only be changed on the main thread, so the bitmap is posted there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (loadGeneration == generation)
							setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * Stops a load that is still running; its image is never shown.
	 */
	public void cancelTask() {
		// Raising the counter is what stops the image from showing. cancel(true) only interrupts
		// the worker and may come too late for a download that has already finished.
		++generation;
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private static Bitmap fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			ChakLog.d(TAG, "load failed: " + url + " " + e.getMessage());
			return null;
		}
	}
}
