/*
 * One value for each outcome of loading, expanding and saving; LOADING, EXPANDING and SAVING mark
 * work under way.
 */
package com.fennomex.songs.PrincessShahrzad;

/**
 * The status that Audio521004_PlaylistManager persists for its last request.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
