package com.fennomex.songs.PrincessShahrzad;

/**
 * One item of a playlist: the url of its audio file, and what the playlist tells of it.
 */
public class AudioItem
{
  final String url;
  final String title;
  final String description;
  final String trackType;
  
  AudioItem(String paramUrl, String paramTitle, String paramDescription, String paramTrackType)
  {
    this.url = paramUrl;
    this.title = paramTitle;
    this.description = paramDescription;
    this.trackType = paramTrackType;
  }
}
