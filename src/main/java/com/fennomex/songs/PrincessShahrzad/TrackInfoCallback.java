/*
 * TrackInfo.fetch's onPostExecute calls it on the main thread.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * Answers a track info fetch, with null when there is no track info.
 */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo trackInfo);
}
