/*
 * Declares ItemStatusListener, which AudioCacheMap.setItemState calls with the key and the new
 * status after storing it.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * Implemented by whoever keeps audio cache maps; an AudioCacheMap tells its ItemStatusListener of
 * each status change.
 */
public interface AudioCacheListener
{
	interface ItemStatusListener
	{
		void onStatusChanged(String key, CacheItem.ItemStatus status);
	}
}
