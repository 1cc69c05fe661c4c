package com.fennomex.songs.PrincessShahrzad;

/**
 * Forwards the result of loading info for one item to the activity.
 */
final class Audio521004$16
  implements AudioInfoLoader.AudioLoadCallback
{
  final Audio521004 activity;
  final AudioItem item;
  
  Audio521004$16(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(AudioInfo paramAudioInfo)
  {
    Audio521004.access$3300(this.activity, this.item, paramAudioInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the message; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.errorMessage = paramString;
    }
  }
}
