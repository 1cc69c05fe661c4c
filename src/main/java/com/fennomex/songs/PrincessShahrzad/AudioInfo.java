/*
 * Holds the duration that AudioInfoLoader parsed, which the activity then stores as the cache
 * item's value.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * What AudioInfoLoader reads of an audio file: its duration in milliseconds.
 */
final class AudioInfo
{
  final int duration;
  
  AudioInfo(int duration)
  {
    this.duration = duration;
  }
}
