package com.fennomex.songs.PrincessShahrzad;

/**
 * Fills the activity's info fields for one item from the track info, then shows dialog 2.
 */
final class Audio521004$17
  implements TrackInfoCallback
{
  final Audio521004 activity;
  final AudioItem item;
  
  Audio521004$17(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio521004.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // Without track info, artist, album and year become empty strings rather than null. The
    // comment is cleared in both cases.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    // All info fields are assigned before the dialog is shown, so it is built from this item's
    // values.
    Audio521004.access$5100(this.activity);
    this.activity.trackInfoShown = true;
    Audio521004.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
