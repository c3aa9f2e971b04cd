/*
 * A RoboSpice service whose cache manager holds a single persister, which keeps bitmaps in files.
 */
package com.meldedex.noagendroid.service;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBitmapObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * Runs the bitmap requests of the episode list and the player. Loaded bitmaps are kept in files,
 * so a later cache-only request answers what an earlier network load stored.
 */
public class ImageLoaderSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		// The SpiceService calls this when it starts; a CacheCreationException from the
		// persister's constructor propagates out of it.
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new InFileBitmapObjectPersister(application));
		return cacheManager;
	}
}
