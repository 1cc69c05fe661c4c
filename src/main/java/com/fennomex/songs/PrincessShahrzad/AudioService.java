package com.fennomex.songs.PrincessShahrzad;

/**
 * Stand-in for the player service: of it, only the hooks that Audio521004_PlaylistManager calls
 * are written. It keeps the playlist that the player would play, and plays nothing.
 */
public class AudioService
{
  static volatile Playlist playlist;
  
  static void onPlaylistLoaded(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
  }
  
  static void onPlaylistExpanded(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
  }
}
