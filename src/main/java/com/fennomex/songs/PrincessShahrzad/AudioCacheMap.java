/*
 * Keeps the cache items by key in memory and writes them to and reads them from a private app
 * file. The setters create a default item for an unknown key. setItemState also notifies
 * itemListener. mergeFrom folds in a second map and deletes duplicate downloaded files through
 * mapListener. createItemPath derives each item's file path from its key inside java.io.tmpdir.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, by key (the remote URI of a file). The loader, saver and updater
 * read and write it as a file: the count of items, then for each its key, path, downloaded flag,
 * value and status.
 */
public class AudioCacheMap
{
	public interface CacheMapListener
	{
		void onFileDeleted(String key, String path, boolean soft);
	}

	/**
	 * Shared, with no listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Hears of files that mergeFrom deleted. It may be null.
	 */
	CacheMapListener mapListener;
	/**
	 * Told of every setItemState call. It may be null.
	 */
	AudioCacheListener.ItemStatusListener itemListener;
	// Concurrent, because a saver writes the map out on its worker thread.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheMapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	final boolean isLoaded(String key)
	{
		return items.containsKey(key);
	}

	final boolean isDownloaded(String key)
	{
		final CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	final String getItemPath(String key)
	{
		// A missing key gives the empty item's path, "".
		return getItem(key).path;
	}

	final CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// A missing key gives a new item that is not stored, so changes made to it never reach the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	final void setItemFlag(String key, boolean value)
	{
		// computeIfAbsent stores a default item first, so a setter on a new key leaves an entry
		// with path "", READY and 0 except for the field it sets.
		items.computeIfAbsent(key, k -> new CacheItem()).downloaded = value;
	}

	final void setItemValue(String key, int value)
	{
		items.computeIfAbsent(key, k -> new CacheItem()).value = value;
	}

	final void setItemPath(String key, String path)
	{
		items.computeIfAbsent(key, k -> new CacheItem()).path = path;
	}

	final void setItemState(String key, CacheItem.ItemStatus status)
	{
		items.computeIfAbsent(key, k -> new CacheItem()).status = status;
		if (itemListener != null)
			itemListener.onStatusChanged(key, status);
	}

	/**
	 * The directory of the cached files: the app's cache directory, which Android gives as
	 * java.io.tmpdir.
	 */
	final String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A path in the cache directory for a key: the hash of the key, then the last segment of its
	 * URI, so that the file keeps its name and extension.
	 */
	final String createItemPath(String key)
	{
		final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		// The hex of key.hashCode() keeps apart names that are the same under different urls.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes in the items of another map that this one lacks or holds undownloaded. Where both hold
	 * a downloaded file for one key under different paths, this map's file is kept, the other one
	 * is deleted and mapListener hears of it (soft: the deletion succeeded).
	 */
	final void mergeFrom(AudioCacheMap other)
	{
		// Items are taken over by reference, so both maps then hold the same CacheItem objects.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final CacheItem ours = items.get(entry.getKey());
			final CacheItem theirs = entry.getValue();
			// Where ours is downloaded and theirs is not, or both point to the same path, ours is
			// kept and nothing is deleted.
			if (ours == null || !ours.downloaded)
				items.put(entry.getKey(), theirs);
			else if (theirs.downloaded && !ours.path.equals(theirs.path))
			{
				final boolean soft = new File(theirs.path).delete();
				if (mapListener != null)
					mapListener.onFileDeleted(entry.getKey(), theirs.path, soft);
			}
		}
	}

	/**
	 * Reads a map from a file of the app; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			// A count of zero or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				final String key = in.readUTF();
				final CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				item.value = in.readInt();
				// The fields are read in the order that save writes them. Any change to one method
				// has to be made to the other.
				item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
				map.items.put(key, item);
			}
		}
		return map;
	}

	final void save(Context context, String filename) throws IOException
	{
		// The count is written from the snapshot, so it always equals the number of entries that
		// follow, even while other threads change items.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);
		// MODE_PRIVATE replaces any older contents of the file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				final CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeInt(item.value);
				out.writeUTF(item.status.name());
			}
		}
	}
}
