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
    void onLoaded(AudioInfo paramAudioInfo);
    
    void onError(String paramString, int paramInt);
  }
  
  private final Context context;
  private final AudioLoadCallback callback;
  private String errorMessage;
  private int errorCode;
  
  AudioInfoLoader(Context paramContext, AudioLoadCallback paramAudioLoadCallback)
  {
    this.context = paramContext.getApplicationContext();
    this.callback = paramAudioLoadCallback;
  }
  
  @Override
  protected AudioInfo doInBackground(String... paramVarArgs)
  {
    MediaMetadataRetriever localRetriever = new MediaMetadataRetriever();
    try
    {
      try
      {
        localRetriever.setDataSource(paramVarArgs[0]);
      }
      catch (RuntimeException localRuntimeException)
      {
        this.errorCode = -1;
        this.errorMessage = this.context.getString(R.string.unable_to_open_file, paramVarArgs[0]);
        return null;
      }
      try
      {
        return new AudioInfo(Integer.parseInt(localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
      }
      catch (NumberFormatException localNumberFormatException)
      {
        this.errorCode = -3;
        this.errorMessage = this.context.getString(R.string.unable_to_read_file, paramVarArgs[0]);
        return null;
      }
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
  protected void onPostExecute(AudioInfo paramAudioInfo)
  {
    if (paramAudioInfo != null) {
      this.callback.onLoaded(paramAudioInfo);
    } else {
      this.callback.onError(this.errorMessage, this.errorCode);
    }
  }
}
