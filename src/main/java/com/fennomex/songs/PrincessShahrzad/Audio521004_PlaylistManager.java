/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each outcome as
 * a local broadcast and also committing a status name to shared preferences so that other
 * components can query it through the static helpers. A load reads a file store, rejects it when
 * it is older than a maximum age, and publishes it in the static current playlist. An expand
 * builds a new playlist from four string-array resources named in the intent and can then save it.
 * A save writes the current playlist to a private file. A cancel request is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks after each long
 * step.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager
  extends IntentService
{
  private static final String ACTION_PREFIX = "com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Static, so it is shared by every instance of the service; load, expand and setCurrentPlaylist
   * replace it, and save and expand read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFileStore fileStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by a cancel request it is never cleared, so any load or expand that this instance
   * handles afterwards is reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  
  public Audio521004_PlaylistManager()
  {
    super("Audio521004_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, because that test only applies
   * when maxAge is greater than zero.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio521004_PlaylistManager.class);
    localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancellation, failure, staleness, a missing file or an IOException. The file
   * store is kept in a field so a cancel request can mark it cancelled while it reads. On
   * cancellation or FAILED state the status is left unchanged, so it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.fileStore = new Playlist.PlaylistFileStore();
    Playlist localPlaylist = null;
    if (this.fileStore == null) {
      return null;
    }
    try
    {
      // The time is taken before the read, so the age is measured from the file's timestamp to the
      // start of loading. For example, with maxAge one day (86,400,000 ms) and a timestamp 25
      // hours earlier, age is 90,000,000, which is more than maxAge, so the result is STALE.
      long now = System.currentTimeMillis();
      this.fileStore.read(this, filename);
      if ((this.fileStore.isCancelled()) || (this.fileStore.state == Playlist.PlaylistFileStore.FileState.FAILED)) {
        return null;
      }
      long age = now - this.fileStore.timestamp;
      // A negative age means the stored timestamp is later than now, and this is also treated as
      // stale.
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = new Playlist(this.fileStore);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told here, before onHandleIntent makes its own cancellation check, so the
      // service can receive a playlist that the caller then reports as cancelled.
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  /**
   * Reads the status that setStatus committed and returns UNKNOWN when none is stored;
   * Enum.valueOf throws IllegalArgumentException when the stored text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context
      .getSharedPreferences("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null or empty filename, or any IOException while writing, ends in ERROR_SAVING and an error
   * broadcast; success ends in SAVED and a broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileStore = new Playlist.PlaylistFileStore(playlist);
      if (this.fileStore == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFileStore localFileStore = this.fileStore;
        // WRITING is set before the file is opened. onDestroy skips the cancel while the status is
        // SAVING, so it leaves this write alone.
        localFileStore.state = Playlist.PlaylistFileStore.FileState.WRITING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // MODE_PRIVATE replaces any existing file with that name.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          localFileStore.write(localDataOutputStream);
          localFileStore.state = Playlist.PlaylistFileStore.FileState.DONE;
        }
        catch (IOException localIOException)
        {
          // The state is marked FAILED and the exception is thrown again, so the outer catch
          // reaches the shared ERROR_SAVING path.
          localFileStore.state = Playlist.PlaylistFileStore.FileState.FAILED;
          throw localIOException;
        }
        finally
        {
          // Flush and close run even on failure, close even when the flush fails, and an
          // IOException thrown here is also caught by the outer catch.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        // Reached only when the write, flush and close have all succeeded.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field serves this instance; commit writes the preferences synchronously, so the static
   * status getters see the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.example.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status name tells receivers which operation failed or was cancelled; the filename
   * and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * The static checks below read the stored status, not the field, so any component with a context
   * can call them.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this broadcaster, so it must exist before onHandleIntent runs;
    // the service lifecycle calls onCreate first.
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An in-flight read or write is marked cancelled unless a save is under way, so a save is left
    // to finish; the expander is cancelled only while it is pending or running.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.state == Playlist.PlaylistFileStore.FileState.READING) || (this.fileStore.state == Playlist.PlaylistFileStore.FileState.WRITING))) {
      this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // An intent without this extra gets a one-day limit, while createLoadIntent passes 0, which
      // turns the limit off.
      long maxAge = paramIntent.getLongExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(filename, maxAge);
      // Cancellation is checked after the blocking load and takes priority over its result, even a
      // loaded playlist.
      if ((this.cancelled) || ((this.fileStore != null) && (this.fileStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // The static playlist is set before the broadcast, so a receiver that calls
        // getCurrentPlaylist sees the new one.
        currentPlaylist = localPlaylist;
        localIntent1.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
        localIntent1.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.localBroadcaster.sendBroadcast(localIntent1);
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the file
      // store failed without a status change.
      localIntent2.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", this.status.name());
      localIntent2.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
      this.localBroadcaster.sendBroadcast(localIntent2);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      // Each id must name a string-array resource. The default is 0, and Resources.getStringArray
      // throws Resources.NotFoundException for an id that does not exist.
      int filesResId = paramIntent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFilename = paramIntent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, because "".equals(null) is false; savePlaylist then
      // rejects it with ERROR_SAVING.
      if ((!"".equals(saveFilename)) && (paramIntent.getBooleanExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      Playlist expanded = null;
      if (playlist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The expander is stored in a field so that onStartCommand or onDestroy can cancel it
          // while it runs; the source playlist's metadata is copied onto it before expanding.
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (this.expander != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.description = playlist.description;
            localExpander.category = playlist.category;
            localExpander.author = playlist.author;
            localExpander.language = playlist.language;
            expanded = localExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrived during expansion takes priority over the expanded result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the static one before the broadcast, so receivers and a
          // later save see it.
          currentPlaylist = expanded;
          localIntent3.putExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.localBroadcaster.sendBroadcast(localIntent3);
        }
        if (saveAfterExpanding)
        {
          // The save runs on the same worker thread, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING before the next queued intent starts.
          savePlaylist(expanded, saveFilename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again itself; setting it here as well means the stored status is
      // already SAVING before that call.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.example.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if (ACTION_CANCEL.equals(action)) {}
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is busy. The cancel intent is still passed on to super, queued, and does nothing in
   * onHandleIntent. stopSelf with no id stops the service, which then calls onDestroy.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.fileStore != null) {
        this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
