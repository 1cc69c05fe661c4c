/*
 * Keeps an audio cache map of remote URIs to downloaded files and does its work through separate
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write the
 * map file, and AudioCacheUpdater records a finished download in a cache file that is no longer
 * current. Their results come back as local broadcasts, which four inner receivers registered in
 * onCreate handle; the service then sends its own AudioCache broadcasts to listeners. cacheMap and
 * currentFilename name the current map, and the static cacheMaps registry shares maps with the
 * worker services by filename. pendingDownloads and activeDownloads count started downloads: the
 * service holds the foreground until the count reaches zero, and at zero it saves the map if it
 * changed. loadingFilename, savingFilename and queuedFilename keep a load from overlapping a save
 * of the same file.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service driven by the intents in onStartCommand, and as a bound service
 * through ServiceBinder. Callers in the same process can also call its public methods directly.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "JavadocReference"})
public class AudioCacheService extends Service implements AudioCacheListener
{
	// Names the cache file the current map belongs to, and stays empty until setCurrent runs. Each
	// download carries it, so its result can be matched to the current map or routed to
	// AudioCacheUpdater.
	String currentFilename = "";

	// Names the file whose load is in flight, so a second loadFile for it is ignored. onCreate
	// resets it to empty, and a LOADED, CANCELLED or error result clears it, though a merge LOADED
	// does not.
	private String loadingFilename;
	// Names the file whose save is in flight. While it is set, startSave refuses a second save of
	// the same file, and loadFile defers a load of it.
	private String savingFilename;
	// Holds a load that was requested while the same file was being saved. The saver receiver
	// starts it once the save ends, whatever the outcome.
	private String queuedFilename = "";
	// Holds the saveStartTime of the last successful save. hasChanged compares it with
	// lastActivityTime.
	private long lastSaveTime;
	private long saveStartTime;
	// Updated on each item status change and on each handled LOADED, so these make hasChanged
	// true.
	private long lastActivityTime;
	// Holds the keys of downloads that this service started or saw reported as DOWNLOADING. It is
	// null whenever it would be empty: addPending creates it, and each removal sets it back to
	// null once it empties.
	private Set<String> pendingDownloads;
	// Counts downloads started while holding the foreground. Each result that counts as finished
	// decrements it, and it is clamped at zero. Reaching zero triggers saveIfChanged and
	// stopForeground.
	private int activeDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	// Created once by buildNotification and then mutated in place. Content text and progress set
	// on it carry over to later builds.
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;
	// Shared by every instance and created on first registerMap. Workers that get only a filename
	// can look the map up here. ConcurrentHashMap rejects null values, which is why registerMap
	// removes the entry for a null map instead of storing null.
	private static Map<String, AudioCacheMap> cacheMaps;
	// Receives deletion outcomes from the map. A soft deletion is reported as DELETED, and any
	// other outcome as an error naming the path.
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
	{
		@Override public final void onFileDeleted(String key, final String path, boolean soft)
		{
			if (soft)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	// Replaced by setCurrent and by a merge load, and set to null in onDestroy. The public
	// accessors fall back to defaults when it is null.
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	private AudioCacheListener.ItemStatusListener statusListener;
	// Handles each status change by first stamping lastActivityTime, so the change counts toward
	// the next saveIfChanged. It then broadcasts STATUS_CHANGE with the status name and key, and
	// finally forwards the change to statusListener if one is set.
	private AudioCacheListener.ItemStatusListener itemListener = new AudioCacheListener.ItemStatusListener()
	{
		@Override public final void onStatusChanged(String key, CacheItem.ItemStatus status)
		{
			lastActivityTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.STATUS", status.name());
			intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Registers an audio cache map to be later associated
	 * with a filename and manages kept up-to-date AudioCacheMap instances.
	 * @param cacheFilename the filename where the map will be saved, or loaded from
	 * @param cacheMap the cache map to be registered
	 */
	public static void registerMap(String cacheFilename, AudioCacheMap cacheMap)
	{
		// A null or empty filename is ignored, so an empty key never enters the registry.
		if (cacheFilename == null || cacheFilename.length() == 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null)
		{
			if (cacheMap != null)
				cacheMaps.put(cacheFilename, cacheMap);
			else
				cacheMaps.remove(cacheFilename);
		}
	}

	/**
	 * Returns a previously registered AudioCacheMap instance associated with a filename, if one was found.
	 * @param cacheFilename the filename of the requested cache map
	 * @return the registered AudioCacheMap instance, if any. Otherwise, null
	 */
	public static AudioCacheMap getCacheMap(String cacheFilename)
	{
		if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(cacheFilename);
		return null;
	}

	/**
	 * Starts downloading an item into the current cache map, unless it is already pending or
	 * (when not overwriting) already downloaded with its file still present.
	 * The autoplay intent is passed to the downloader and sent when the download is complete.
	 * @param itemKey the key (remote URI) of the file
	 * @param overwrite true to download the file again even if it is already downloaded
	 * @param autoplay true to send the autoplay intent (if specified) when the download is complete
	 * @param autoplayIntent the autoplay intent to send when the file is downloaded (if it was preceded by autoplay = true)
	 * @return true if the item is already pending or cached, or its download was started
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final boolean download(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Checked before anything else. A repeat request for a key that is already queued or
		// downloading returns true without starting a second download or raising activeDownloads.
		if (isPending(itemKey))
			return true;
		// A null map or a null or empty key falls through to false.
		if (cacheMap != null && itemKey != null && itemKey.length() > 0)
		{
			if (!overwrite && cacheMap.isDownloaded(itemKey))
			{
				// already downloaded and the file is still there: report it instead of downloading again
				final String filename = cacheMap.getItemPath(itemKey);
				// If the file is missing even though the item is flagged as downloaded, this block
				// is skipped and the item is downloaded again below.
				if (new File(filename).exists())
				{
					cacheMap.setItemState(itemKey, CacheItem.ItemStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI", itemKey);
					intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH", filename);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// When the device is offline nothing is changed and the method returns false.
			if (NetworkUtils.isOnline())
			{
				// The service enters the foreground only for a download that it starts, which its
				// result counts down. The notification id matches the one used for progress updates
				// and stopForeground.
				final Notification notification = buildNotification()
						.setContentText("")
						.build();
				// The count rises before startForeground. Each matching DOWNLOADED, CANCELLED or
				// ERROR result, or an updater result for the pending key, brings it back down.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setItemState(itemKey, CacheItem.ItemStatus.QUEUED);
				// The cache directory is created before the item path is chosen. The result of
				// mkdirs is ignored, as the class-level suppression shows.
				final File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// The new path is stored on the item and then read back from the map for the
				// TO_PATH extra. The downloader and the map therefore agree on where the file
				// goes.
				final String filename = cacheMap.createItemPath(itemKey);
				cacheMap.setItemPath(itemKey, filename);
				Intent intent1 = new Intent(this, FileDownloader.class);
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI", itemKey);
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH", cacheMap.getItemPath(itemKey));
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY", autoplay);
				// Carries the name of the file that was current when the download started. The
				// receiver compares it with currentFilename to decide between updating the current
				// map and handing the item to AudioCacheUpdater.
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent1.putExtra("com.fennomex.songs.PrincessShahrzad.extra.OVERWRITE", false);
				// Lists text/html as an unacceptable MIME type for the downloader.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent1.putStringArrayListExtra("com.fennomex.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent1);
				addPending(itemKey);
				return true;
			}
		}
		return false;
	}

	// Starts AudioCacheLoader for a file, unless that file is already loading or is empty. For
	// example, while "a" is being saved, loadFile("a") only sets queuedFilename to "a", and the
	// SAVED, CANCELLED or ERROR result for "a" calls loadFile("a") again.
	final void loadFile(String filename)
	{
		if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
			return;
		// While a save of the same file is in flight, the load waits in queuedFilename; the
		// saver's result starts it.
		if (filename.equals(savingFilename))
		{
			queuedFilename = filename;
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// A load that was queued and is now started is no longer waiting.
		if (filename.equals(queuedFilename))
			queuedFilename = "";
	}

	/**
	 * Tells whether a filename was marked as not found.
	 * @param context the Context used to read the preferences
	 * @param filename the filename to check
	 * @return true if the filename was marked as not found
	 */
	static boolean isNotFound(Context context, String filename)
	{
		// Reads the "notfound_" + filename flag from the private "AudioCacheService" preferences,
		// with false as the default. An empty filename returns false without reading.
		if (filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * Marks a filename as not found
	 * @param context the Context that owns the service
	 * @param filename the filename to be marked as not found
	 */
	private static void markNotFound(Context context, String filename)
	{
		// Sets the same flag that isNotFound reads. In this class the flag is only ever set to
		// true. apply writes it asynchronously.
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Each of these setters does nothing when cacheMap is null, which is the case after onDestroy.
	public final void setItemFlag(String itemKey, boolean value)
	{
		if (cacheMap != null)
			cacheMap.setItemFlag(itemKey, value);
	}

	public final void setItemValue(String itemKey, int value)
	{
		if (cacheMap != null)
			cacheMap.setItemValue(itemKey, value);
	}

	public final void setItemState(String itemKey, CacheItem.ItemStatus status)
	{
		if (cacheMap != null)
			cacheMap.setItemState(itemKey, status);
	}

	private boolean hasChanged()
	{
		// Compares two timestamps. For example, a save that starts at 1000 ms and succeeds sets
		// lastSaveTime to 1000; a status change stamped at 1005 ms keeps this true, so the next
		// saveIfChanged saves again.
		return lastActivityTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		// Always saves the current map under currentFilename. startSave ignores the call while
		// currentFilename is empty.
		if (hasChanged())
			startSave(currentFilename, cacheMap);
	}

	// The saver intent carries only the filename, so the map is registered under that name first.
	// A call for a file already being saved, or with an empty name or a null map, does nothing.
	private void startSave(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFilename))
			return;
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, cacheMap);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME", filename);
		savingFilename = filename;
		// Stamped before the saver starts. The SAVED handler copies this value, not the time of
		// completion, into lastSaveTime.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	private NotificationCompat.Builder buildNotification()
	{
		// Uses the "audio_cache" channel id, which must match the channel created in onCreate for
		// API 26 and later.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Handles the broadcasts from FileDownloader. A result updates the current map when its cache
	// filename equals currentFilename or when its key is loaded in the current map; other results
	// are ignored here, apart from DOWNLOADED, which is also routed to the updater.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
			// A result with no cache filename is never treated as current.
			final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
			if ("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI");
				if (itemKey != null && itemKey.length() > 0 && (isCurrent || cacheMap.isLoaded(itemKey)))
				{
					final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH");
					cacheMap.setItemState(itemKey, CacheItem.ItemStatus.DOWNLOADING);
					// make sure the item is tracked as pending
					addPending(itemKey);
					Intent broadcast = new Intent();
					broadcast.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI", itemKey);
					broadcast.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI");
				if (itemKey != null && itemKey.length() > 0 && (isCurrent || cacheMap.isLoaded(itemKey)))
				{
					final String path = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH");
					cacheMap.setItemFlag(itemKey, true);
					cacheMap.setItemState(itemKey, CacheItem.ItemStatus.DOWNLOADED);
					if (intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY", false))
					{
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore silently
							}
						}
					}
					// A result for the current file always counts as finished; otherwise it counts
					// only if the key is pending. For example, if the current file changed from
					// "a" to "b" mid-download, a DOWNLOADED for "a" still counts down when the key
					// is pending, and does not when it is not.
					boolean finished = isCurrent;
					if (!finished && isPending(itemKey))
						finished = true;
					// The key leaves the pending set whether or not the result counted as
					// finished. The updater receiver, which checks isPending, will therefore not
					// count it a second time.
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(itemKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// Sent after the pending set is updated, so a listener that checks isPending
					// sees the key as no longer pending.
					broadcastDownloaded(itemKey, path);
					if (finished)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
				// An item belonging to a cache file other than the current one is recorded in that
				// file by AudioCacheUpdater. All downloader extras, the autoplay ones included,
				// are copied across, so its SAVED broadcast can fire the autoplay intent and
				// finish the count. This runs even if the branch above also handled a key that is
				// loaded in the current map; that branch has then fired the autoplay intent already.
				if (!isCurrent)
				{
					final String path = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH");
					if (cacheFilename != null && !cacheFilename.isEmpty()
							&& itemKey != null && !itemKey.isEmpty()
							&& path != null && !path.isEmpty())
					{
						final Intent cacheUpdater = new Intent("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							cacheUpdater.putExtras(intent.getExtras());
						if (cacheMap.isLoaded(itemKey))
							cacheUpdater.putExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY", false);
						cacheUpdater.putExtra("com.fennomex.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						cacheUpdater.putExtra("com.fennomex.songs.PrincessShahrzad.extra.KEY", itemKey);
						cacheUpdater.putExtra("com.fennomex.songs.PrincessShahrzad.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdater);
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI");
				if (itemKey != null && itemKey.length() > 0 && (isCurrent || cacheMap.isLoaded(itemKey)))
				{
					// Both byte counts default to 0 when the extra is missing.
					final long progressBytes = intent.getLongExtra("com.fennomex.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.fennomex.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
					String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH");
					if (filename == null)
						filename = "";
					else
					{
						// Keeps only the file name for the notification. For example,
						// "/storage/x/song.mp3" becomes "song.mp3", and backslashes are tried only
						// when no slash is found.
						int p = filename.lastIndexOf('/');
						if (p < 0)
							p = filename.lastIndexOf('\\');
						if (p >= 0)
							filename = filename.substring(p + 1);
					}
					// The byte counts are narrowed to int for setProgress. A total and progress of
					// 0, the defaults, removes the progress bar.
					final Notification notification = buildNotification()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id that startForeground used, so the update replaces the
					// foreground notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI");
				if (itemKey != null && itemKey.length() > 0 && (isCurrent || cacheMap.isLoaded(itemKey)))
				{
					// Unlike DOWNLOADED, here the key leaves the pending set only when the result
					// counts as finished.
					cacheMap.setItemState(itemKey, CacheItem.ItemStatus.CANCELLED);
					boolean finished = isCurrent;
					if (!finished && isPending(itemKey))
						finished = true;
					if (finished)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(itemKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI");
				if (itemKey != null && itemKey.length() > 0 && (isCurrent || cacheMap.isLoaded(itemKey)))
				{
					cacheMap.setItemState(itemKey, CacheItem.ItemStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.ERROR_MESSAGE");
					// With a message, the error goes out with the message and key; without one, it
					// becomes the generic error with an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fennomex.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILE", itemKey);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
						broadcastFileError();
					boolean finished = isCurrent;
					if (!finished && isPending(itemKey))
						finished = true;
					if (finished)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(itemKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Handles the broadcasts from AudioCacheLoader. A plain load of the current file installs its
	// map through setCurrent. A MERGE_AND_DELETE load folds the current map into an older file's
	// map, adopts that map, and retires the older file.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// A merge load is handled only for a file other than the current one.
					final boolean merge = intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
					boolean handled = false;
					if (merge)
					{
						// adopt the loaded map as the current one, after merging the current map into it
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// If no map is registered under the loaded filename, nothing is
							// handled and no LOADED is broadcast.
							final AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								map.mapListener = mapListener;
								map.itemListener = itemListener;
								// The current map's items are merged into the loaded map, which
								// then becomes current and is registered under currentFilename.
								// currentFilename keeps naming the same file.
								if (map != cacheMap && cacheMap != null)
									map.mergeFrom(cacheMap);
								cacheMap = map;
								AudioCacheService.registerMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name within the app's private
								// files directory. The old state file is deleted in the
								// background, and the result is ignored.
								final File stateFile = getFileStreamPath(filename);
								final String filePath = stateFile.getAbsolutePath();
								if (stateFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override public final void onDeleteResult(boolean success) {}
									}).execute(filePath);
								}
								// The retired file is flagged as not found and dropped from the
								// registry, so it is neither loaded nor merged again through these
								// paths.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
								handled = true;
							}
						}
					}
					else
					{
						if (filename.equals(currentFilename))
						{
							// Picks up the map registered for the file and, because checkPrevious
							// is true, merges the previous map into it when the two differ.
							setCurrent(filename, true);
							if (filename.equals(queuedFilename))
								queuedFilename = "";
							handled = true;
						}
					}
					if (handled)
					{
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Only a plain load clears loadingFilename; after a merge it keeps its
						// value.
						if (!merge)
							loadingFilename = "";
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				// A cancellation is reported only for the file this service is loading.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				// A missing file during a merge is only flagged as not found. No error is
				// broadcast and loadingFilename is left alone.
				if (intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastFileError();
					loadingFilename = "";
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				// Loader errors during a merge are ignored. Other errors are reported only for the
				// file being loaded.
				if (!intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastFileError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	// Handles the broadcasts from AudioCacheSaver. Each of the three outcomes, for the file being
	// saved, clears savingFilename and then starts any queued load.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// lastSaveTime takes the time when the save started, once the saver reports
					// success. Activity after that start, which the saver may have missed, still
					// counts as changed.
					lastSaveTime = saveStartTime;
					final Intent broadcast = new Intent();
					broadcast.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Cleared before loadFile runs, since loadFile would otherwise queue the same
					// file again instead of loading it.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// lastSaveTime is left unchanged, so hasChanged stays true and a later
					// saveIfChanged tries again.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// As with a cancellation, lastSaveTime is kept, so the map still counts as
					// changed.
					broadcastFileError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	// Handles the broadcasts from AudioCacheUpdater, which records items in cache files other than
	// the current one. A result counts down activeDownloads only when its key is still pending.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.KEY");
				if (itemKey != null && itemKey.length() > 0)
				{
					final String path = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.PATH");
					// AUTOPLAY arrives false here when the downloader receiver already sent the
					// intent for a key loaded in the current map.
					if (intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY", false))
					{
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore silently
							}
						}
					}
					final boolean finished = isPending(itemKey);
					if (finished)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(itemKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					}
					// DOWNLOADED is broadcast even when the key was no longer pending.
					broadcastDownloaded(itemKey, path);
					if (finished)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.KEY");
				if (itemKey != null && itemKey.length() > 0)
				{
					// Cancelled and failed updates send no broadcast of their own; they only
					// finish a pending download.
					if (isPending(itemKey))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(itemKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String itemKey = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.KEY");
				if (itemKey != null && itemKey.length() > 0)
				{
					if (isPending(itemKey))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(itemKey);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();        // note: this method is only called when *all* pending downloads are done
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	final void broadcastDownloaded(String itemKey, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI", itemKey);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String itemKey, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI", itemKey);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		// the only case a non-current file is loaded,is when a previous cache is merged into the current one
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String itemKey, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILE", itemKey);
		broadcastManager.sendBroadcast(intent);
	}

	// Sends an ERROR with an empty FILE and no message, which is how load, save and download
	// failures without a message are reported.
	final void broadcastFileError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennomex.songs.PrincessShahrzad.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String itemKey)
	{
		// Null-safe, and false while no download is pending.
		return pendingDownloads != null && itemKey != null && pendingDownloads.contains(itemKey);
	}

	private void addPending(String itemKey)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(itemKey);
	}

	final void queueSave(String filename)
	{
		// Starts the save at once with the current map, even when filename names another file. It
		// does not wait: a call for a file that is already being saved is dropped by startSave.
		startSave(filename, cacheMap);
	}

	// Makes the map registered under cacheFilename current. When checkPrevious is true and the old
	// map differs, the old map is merged in. If no map is registered, an empty one is registered,
	// made current and loaded; the old map is then dropped without a merge, whatever checkPrevious
	// is.
	final void setCurrent(String cacheFilename, boolean checkPrevious)
	{
		AudioCacheMap newCacheMap = getCacheMap(cacheFilename);
		if (newCacheMap == null)
		{
			newCacheMap = new AudioCacheMap(mapListener);
			cacheMap = newCacheMap;
			newCacheMap.itemListener = itemListener;
			registerMap(cacheFilename, newCacheMap);
			// The resulting LOADED broadcast comes back to setCurrent through the loader receiver
			// once currentFilename names this file.
			loadFile(cacheFilename);
		}
		else
		{
			newCacheMap.mapListener = mapListener;
			newCacheMap.itemListener = itemListener;
			if (checkPrevious && cacheMap != null && newCacheMap != cacheMap)
				newCacheMap.mergeFrom(cacheMap);
			cacheMap = newCacheMap;
		}
		currentFilename = cacheFilename;
	}

	public final boolean isLoaded(String itemKey)
	{
		// These readers return false, "" or CacheItem.empty() when there is no map.
		if (cacheMap != null)
			return cacheMap.isLoaded(itemKey);
		return false;
	}

	public final boolean isDownloaded(String itemKey)
	{
		if (cacheMap != null)
			return cacheMap.isDownloaded(itemKey);
		return false;
	}

	public final String getItemPath(String itemKey)
	{
		if (cacheMap != null)
			return cacheMap.getItemPath(itemKey);
		return "";
	}

	public final CacheItem getItem(String itemKey)
	{
		if (cacheMap != null)
			return cacheMap.getItem(itemKey);
		return CacheItem.empty();
	}

	public final boolean deleteItem(String itemKey)
	{
		// Returns false when offline or when the item is not flagged as downloaded. Returns true
		// when a delete was started, when a missing file only reset the item, or when the path is
		// empty, in which case nothing changes.
		if (cacheMap != null && itemKey != null && itemKey.length() > 0)
		{
			if (NetworkUtils.isOnline())
			{
				if (cacheMap.isDownloaded(itemKey))
				{
					final String path = cacheMap.getItemPath(itemKey);
					if (path != null && path.length() > 0)
					{
						final File file = new File(path);
						if (file.exists())
						{
							// The file is deleted in the background. Only a successful delete
							// clears the flag, sets READY and broadcasts DELETED; a failure
							// broadcasts an error naming the path.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleteResult(boolean success)
								{
									if (success)
									{
										cacheMap.setItemFlag(itemKey, false);
										cacheMap.setItemState(itemKey, CacheItem.ItemStatus.READY);
										broadcastDeleted(itemKey, path);
									}
									else
									{
										broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
							return true;
						}
						// the file is already gone: only reset the item
						cacheMap.setItemFlag(itemKey, false);
						cacheMap.setItemState(itemKey, CacheItem.ItemStatus.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	public final boolean downloadQuiet(String itemKey)
	{
		// Downloads without overwrite or autoplay.
		return download(itemKey, false, false, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and the id must match the one used by
		// buildNotification. Low importance with no lights, vibration or badge keeps download
		// notices quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// make sure the cache map is instantiated before any receivers are instantiated
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		// Status changes of the current map go through itemListener, which broadcasts them and
		// stamps lastActivityTime.
		cacheMap.itemListener = itemListener;
		if (downloaderReceiver == null)
		{
			// These actions must match what FileDownloader broadcasts. CATEGORY_DEFAULT is added
			// because the service's own broadcasts carry it too.
			final IntentFilter filter = new IntentFilter("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight; the loader below likewise starts with no load in
				// flight.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fennomex.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing further. Starting the service is enough for them.
		final String action = intent.getAction();
		String cacheFilename;
		if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE"))
		{
			cacheFilename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
			// An empty FILENAME falls back to currentFilename.
			if (cacheFilename == null || cacheFilename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					cacheFilename = currentFilename;
			// With ONLY_IF_CHANGED set and no activity since the last save, nothing is saved;
			// without it, the save always starts.
			if (!intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", false) || hasChanged())
				queueSave(cacheFilename);
		}
		else if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE"))
		{
			cacheFilename = intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FILENAME");
			if (cacheFilename == null || cacheFilename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					cacheFilename = currentFilename;
			loadFile(cacheFilename);
		}
		else if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI"),
					intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.fennomex.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.fennomex.songs.PrincessShahrzad.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI"));
		}
		// START_NOT_STICKY means Android does not restart the service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when a client binds again after all clients
		// have unbound.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so no worker result can change state during
		// teardown.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a final save if the map changed. startSave registers the map under
		// currentFilename, so the saver can still reach it after cacheMap is cleared below.
		saveIfChanged();
		if (cacheMap != null)
		{
			// Detaches both listeners so the map no longer calls back into the destroyed service.
			cacheMap.itemListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		// Nothing is released on low memory. The registry keeps every registered map.
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Adds nothing to the default handling when the task is removed.
		super.onTaskRemoved(rootIntent);
	}
}
