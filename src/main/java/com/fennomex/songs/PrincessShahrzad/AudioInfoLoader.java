/*
 * Runs MediaMetadataRetriever on a background thread, reading only the duration of the first path
 * given. onPostExecute then calls onLoaded or onError on the main thread. The error message and
 * code are set in the background and read in onPostExecute, and AsyncTask makes them visible
 * there.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads the AudioInfo of a cached audio file off the main thread and answers on it. A file that
 * can't be opened fails with code -1, one whose duration can't be read with code -3.
 */
class AudioInfoLoader
  extends AsyncTask<String, Void, AudioInfo>
{
  interface AudioLoadCallback
  {
    void onLoaded(AudioInfo info);
    
    void onError(String message, int code);
  }
  
  private final Context context;
  private final AudioLoadCallback callback;
  private String errorMessage;
  private int errorCode;
  
  AudioInfoLoader(Context context, AudioLoadCallback callback)
  {
    // The application context, so a running task does not hold on to the activity.
    this.context = context.getApplicationContext();
    this.callback = callback;
  }
  
  @Override
  protected AudioInfo doInBackground(String... paths)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      try
      {
        // A path that cannot be opened shows up as a RuntimeException.
        retriever.setDataSource(paths[0]);
      }
      catch (RuntimeException e)
      {
        this.errorCode = -1;
        this.errorMessage = this.context.getString(R.string.unable_to_open_file, paths[0]);
        return null;
      }
      try
      {
        // A missing duration gives null, and Integer.parseInt(null) throws NumberFormatException
        // as well, so both cases give code -3.
        return new AudioInfo(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
      }
      catch (NumberFormatException e)
      {
        this.errorCode = -3;
        this.errorMessage = this.context.getString(R.string.unable_to_read_file, paths[0]);
        return null;
      }
    }
    finally
    {
      try
      {
        // Runs on every path, including the early error returns.
        retriever.release();
      }
      catch (IOException e) {}
    }
  }
  
  @Override
  protected void onPostExecute(AudioInfo info)
  {
    // A null result means one of the two failures, whose code and message are already set.
    if (info != null) {
      this.callback.onLoaded(info);
    } else {
      this.callback.onError(this.errorMessage, this.errorCode);
    }
  }
}
