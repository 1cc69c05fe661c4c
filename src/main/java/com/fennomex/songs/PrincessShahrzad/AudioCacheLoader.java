/*
 * Runs on the IntentService's worker thread, one request at a time. A map that was read becomes
 * reachable through AudioCacheService.registerMap, unless the service was destroyed meanwhile. The
 * result is sent as a local broadcast named by its outcome.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file, registers its map with AudioCacheService under the filename and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set in onDestroy. It is volatile because the worker thread reads it.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		if (intent == null)
			return;
		final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
		String result;
		try
		{
			// A missing file throws FileNotFoundException. A damaged or truncated file throws an
			// IOException of another kind, which is reported as ERROR.
			final AudioCacheMap map = AudioCacheMap.load(this, filename);
			result = "CANCELLED";
			// A map read after the service was destroyed is not registered, and CANCELLED is
			// reported.
			if (!cancelled)
			{
				AudioCacheService.registerMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// putExtras copies every extra of the request, so receivers learn which filename, and
		// which merge flag, the result belongs to.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
