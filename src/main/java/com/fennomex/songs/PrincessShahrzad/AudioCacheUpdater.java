/*
 * Marks one key as downloaded in a given cache file, on the IntentService's worker thread, and
 * then writes that file. It uses the map that AudioCacheService has registered under the name if
 * there is one. Otherwise it reads the file, or starts a new map when the file does not exist. The
 * outcome goes out as a local broadcast with the request's extras.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it was made for, when that file is no longer
 * the current one, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only SET_DOWNLOADED is handled. Any other action, or a null intent, ends without a
		// broadcast.
		if (intent == null || !"com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		// This name comes from AUDIO_CACHE_FILENAME, not from the FILENAME extra that the loader
		// and saver read.
		final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
		final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.KEY");
		String result = "ERROR";
		try
		{
			// A map still registered under the filename is the one that a later save writes, so
			// it is the one updated; otherwise the file is read, or begun.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A file that does not exist yet is begun as an empty map and created by the
					// save below.
					map = new AudioCacheMap(null);
				}
			}
			map.setItemPath(itemKey, intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.PATH"));
			map.setItemFlag(itemKey, true);
			// Runs setItemState last, after the path and flag are in place. If the map is
			// registered, an itemListener on it hears DOWNLOADED.
			map.setItemState(itemKey, CacheItem.ItemStatus.DOWNLOADED);
			map.save(this, filename);
			// The file has already been written by this point. CANCELLED only reports that the
			// service was destroyed meanwhile.
			result = cancelled ? "CANCELLED" : "SAVED";
		}
		catch (IOException e)
		{
			// reported as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
