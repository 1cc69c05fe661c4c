package com.fennomex.songs.PrincessShahrzad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String year;
  
  TrackInfo(String paramArtist, String paramAlbum, String paramYear)
  {
    this.artist = paramArtist;
    this.album = paramAlbum;
    this.year = paramYear;
  }
  
  /**
   * Reads the tags of a file, or of a URL, off the main thread and answers on it: null when the
   * source can't be read or holds none of them.
   */
  static void fetch(final String paramSource, final TrackInfoCallback paramTrackInfoCallback)
  {
    new AsyncTask<Void, Void, TrackInfo>()
    {
      @Override
      protected TrackInfo doInBackground(Void... paramVarArgs)
      {
        MediaMetadataRetriever localRetriever = new MediaMetadataRetriever();
        try
        {
          if (paramSource.startsWith("http")) {
            localRetriever.setDataSource(paramSource, new HashMap<String, String>());
          } else {
            localRetriever.setDataSource(paramSource);
          }
          String str1 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
          String str2 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
          String str3 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
          if ((str1 == null) && (str2 == null) && (str3 == null)) {
            return null;
          }
          return new TrackInfo(str1, str2, str3);
        }
        catch (RuntimeException localRuntimeException)
        {
          return null;
        }
        finally
        {
          try
          {
            localRetriever.release();
          }
          catch (IOException localIOException) {}
        }
      }
      
      @Override
      protected void onPostExecute(TrackInfo paramTrackInfo)
      {
        paramTrackInfoCallback.onTrackInfo(paramTrackInfo);
      }
    }.execute();
  }
}
