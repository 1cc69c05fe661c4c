/*
 * Saves a registered cache map to its private file on the IntentService's worker thread and
 * reports the outcome by local broadcast. Each instance goes into the foreground as it is created,
 * before any request runs. AudioCacheUpdater goes into the foreground through the same
 * enterForeground.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service that was started with startForegroundService into the foreground at once, as
	 * Android requires of it, on the channel that AudioCacheService made.
	 */
	static void enterForeground(Service service)
	{
		// The notification shows only the system's download-done icon.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called on every creation, so the foreground call comes before any request is handled.
		enterForeground(this);
	}

	@Override
	public void onDestroy()
	{
		// Read after a save. A save that was already written still counts as CANCELLED once this
		// is set.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
		// Nothing registered under the name means there is nothing to write, and ERROR is
		// reported.
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.save(this, filename);
				result = cancelled ? "CANCELLED" : "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		// Echoes the request's extras, so the receiver sees which FILENAME the result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
