/*
 * Carries artist, album and year read through MediaMetadataRetriever; fetch runs the retrieval in
 * an AsyncTask and hands the result to a TrackInfoCallback in onPostExecute on the main thread.
 */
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
  /**
   * Any one of the three may be null, but fetch never builds a TrackInfo with all three null.
   */
  final String artist;
  final String album;
  final String year;
  
  TrackInfo(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
  
  /**
   * Reads the tags of a file, or of a URL, off the main thread and answers on it: null when the
   * source can't be read or holds none of them.
   */
  static void fetch(final String source, final TrackInfoCallback callback)
  {
    new AsyncTask<Void, Void, TrackInfo>()
    {
      @Override
      protected TrackInfo doInBackground(Void... params)
      {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
          // Any source starting with http, https included, uses the overload that takes a header
          // map, here an empty one.
          if (source.startsWith("http")) {
            retriever.setDataSource(source, new HashMap<String, String>());
          } else {
            retriever.setDataSource(source);
          }
          String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
          String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
          String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
          if ((artist == null) && (album == null) && (year == null)) {
            return null;
          }
          return new TrackInfo(artist, album, year);
        }
        catch (RuntimeException e)
        {
          // setDataSource and the extraction report a bad or unreadable source with runtime
          // exceptions, and those become a null answer.
          return null;
        }
        finally
        {
          try
          {
            // release is declared to throw IOException; ignoring it keeps the answer already
            // chosen.
            retriever.release();
          }
          catch (IOException e) {}
        }
      }
      
      @Override
      protected void onPostExecute(TrackInfo trackInfo)
      {
        callback.onTrackInfo(trackInfo);
      }
    }.execute();
  }
}
