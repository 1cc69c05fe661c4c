/*
 * Keeps the playlist most recently handed over by either hook. Both hooks simply replace it.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * Stand-in for the player service: of it, only the hooks that Audio521004_PlaylistManager calls
 * are written. It keeps the playlist that the player would play, and plays nothing.
 */
public class AudioService
{
  /**
   * volatile, so that a playlist set on one thread is seen on others.
   */
  static volatile Playlist playlist;
  
  static void onPlaylistLoaded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }
  
  static void onPlaylistExpanded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }
}
