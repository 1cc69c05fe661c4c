/*
 * Holds one mutable cache entry with defaults: path "", not downloaded, value 0 and status READY.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * What an AudioCacheMap holds for one key: the path of its cached file, whether that file is
 * downloaded, an int value kept with it, and its status.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	String path = "";
	boolean downloaded;
	/**
	 * The activity stores a duration in milliseconds here, and a value of 0 means no duration is
	 * shown.
	 */
	int value;
	ItemStatus status = ItemStatus.READY;

	static CacheItem empty()
	{
		// Returns a new item on every call, so changing it alters no other caller's item.
		return new CacheItem();
	}
}
