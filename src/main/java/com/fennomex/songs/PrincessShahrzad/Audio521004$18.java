package com.fennomex.songs.PrincessShahrzad;

/**
 * Shows the info dialog for an item with only its title and url; every other info field is
 * cleared.
 */
final class Audio521004$18
  implements Runnable
{
  final Audio521004 activity;
  final AudioItem item;
  
  Audio521004$18(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio521004.access$5300(this.activity);
    Audio521004.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio521004.access$5100(this.activity);
    this.activity.trackInfoShown = true;
    // The fields and trackInfoShown are set before showDialog, so the dialog reads this item's
    // values.
    this.activity.showDialog(2);
  }
}
