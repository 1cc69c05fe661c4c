/*
 * Holds one playlist entry. Its url is also the key under which the cache and the activity look
 * the item up.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * One item of a playlist: the url of its audio file, and what the playlist tells of it.
 */
public class AudioItem
{
  /**
   * Used as the key in AudioCacheMap, and matched against FROM_URI in loadAudioInfo.
   */
  final String url;
  final String title;
  final String description;
  final String trackType;
  
  AudioItem(String url, String title, String description, String trackType)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
