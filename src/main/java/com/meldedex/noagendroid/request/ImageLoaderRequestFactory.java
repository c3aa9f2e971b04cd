/*
 * Builds cached RoboSpice bitmap requests for image URLs. The target size set by setSampleSize is
 * passed to every BitmapRequest created afterwards. Each image is stored in the app cache
 * directory under its URL-encoded address.
 */
package com.meldedex.noagendroid.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.simple.BitmapRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import roboguice.util.temp.Ln;

public class ImageLoaderRequestFactory {

	private final Context context;
	
	private int targetWidth = -1;
	private int targetHeight = -1;

	public ImageLoaderRequestFactory(final Context applicationContext) {
		context = applicationContext;
	}
	
	/**
	 * Takes height before width, the reverse of the order BitmapRequest receives them, and returns
	 * this so calls can be chained.
	 */
	public ImageLoaderRequestFactory setSampleSize(int height, int width) {
		targetWidth = width;
		targetHeight = height;
		return this;
	}

	public CachedSpiceRequest<Bitmap> create(String photoUrl) {

		CachedSpiceRequest<Bitmap> imageRequest = null;
		if (photoUrl == null) { 
			// No URL, so no request
		} else {
			BitmapRequest bitmapRequest = null;
			File cacheFile = null;
			String cacheFileName = null;

			// The URL-encoded address serves as cache key and cache file name
			try {
				cacheFileName = URLEncoder.encode(photoUrl, "UTF-8");
				cacheFile = new File(context.getCacheDir(), cacheFileName);
			} catch (final UnsupportedEncodingException e) {
				Ln.e(e);
			}

			bitmapRequest = new BitmapRequest(photoUrl, targetWidth, targetHeight, cacheFile);
			imageRequest = new CachedSpiceRequest<Bitmap>(bitmapRequest,
					cacheFileName, 0L);
		}
		// Null when photoUrl is null.
		return imageRequest;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	public int getTargetWidth() {
		return targetWidth;
	}
}
