package com.fennomex.songs.PrincessShahrzad;

import android.widget.Toast;

final class Audio521004$19
  implements Runnable
{
  final Audio521004 activity;
  
  Audio521004$19(Audio521004 paramAudio521004)
  {
    this.activity = paramAudio521004;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 before reporting that track info could not be fetched.
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
