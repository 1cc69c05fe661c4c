/*
 * Shows the current playlist as rows of "title  STATUS  m:ss" and keeps them current from
 * broadcasts. onCreate registers one receiver for the playlist manager's and the cache's actions,
 * starts and binds AudioCacheService, and asks for the playlist to be loaded. The playlist arrives
 * by broadcast and the service by binding, in either order, and useCache ties them together once
 * both are set. A finished download leads to loadAudioInfo, whose duration is stored as the cache
 * item's value and shown in the row. Dialog 3 and a 15 second timeout cover the wait for track
 * info.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The app's start: lists the playlist's items with their cache state. A tap downloads an item
 * into the cache; a long press offers its track info and the deletion of its cached file.
 */
public class Audio521004
  extends ListActivity
{
  private static final String PLAYLIST_FILENAME = "playlist";
  private static final String PLAYLIST_EXTRA = "com.example.songs.PrincessShahrzad.PlaylistManager.extra.";
  private static final String CACHE_BROADCAST = "com.fennomex.songs.PrincessShahrzad.AudioCache.broadcast.";
  private static final String CACHE_EXTRA = "com.fennomex.songs.PrincessShahrzad.extra.";
  /**
   * Milliseconds that dialog 3 may stay up before TrackInfoTimeout removes it and shows a toast.
   */
  private static final long TRACK_INFO_TIMEOUT = 15000L;
  /**
   * Set by AudioInfoCallback.onError, then shown and cleared by showErrorMessage in the same
   * onPostExecute.
   */
  String errorMessage;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoComment;
  String infoUrl;
  boolean trackInfoShown;
  /**
   * Dialog 2's text, built from the info fields by buildInfoText.
   */
  private String infoText;
  /**
   * Bound to the main looper, so the timeout and ShowTitleAndUrl run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single instance, so that removeCallbacks with it cancels exactly the timeout that
   * showTrackInfo posted.
   */
  private final Runnable trackInfoTimeout = new TrackInfoTimeout(this);
  private ArrayAdapter<String> adapter;
  private Playlist playlist;
  private AudioCacheService cacheService;
  private LocalBroadcastManager broadcastManager;
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      onBroadcast(intent);
    }
  };
  private final ServiceConnection connection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service hands out a ServiceBinder. Once the service is known, useCache may now find
      // both pieces it needs.
      cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
      useCache();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Every use of cacheService checks for null, so the activity keeps working without the
      // service and shows READY rows.
      cacheService = null;
    }
  };
  
  /**
   * Stores the duration in milliseconds as the item's cache value, under its url, then redraws.
   * Without a bound service the value is dropped, but the list is still refreshed.
   */
  private void onAudioInfoLoaded(AudioItem item, AudioInfo info)
  {
    if (this.cacheService != null) {
      this.cacheService.setItemValue(item.url, info.duration);
    }
    showItems();
  }
  
  /**
   * Joins the non-empty fields with newlines and skips null or empty ones. The title is left out
   * because dialog 2 uses it as its title. For example, artist "A", album "", year "1999", comment
   * "" and url "u" give "A\n1999\nu".
   */
  private void buildInfoText()
  {
    StringBuilder text = new StringBuilder();
    for (String field : new String[] { this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment, this.infoUrl }) {
      if ((field != null) && (!field.isEmpty())) {
        text.append(text.length() > 0 ? "\n" : "").append(field);
      }
    }
    this.infoText = text.toString();
  }
  
  private void cancelTrackInfoTimeout()
  {
    this.handler.removeCallbacks(this.trackInfoTimeout);
  }
  
  private void removeInfoDialog()
  {
    // showDialog caches the dialog that onCreateDialog built. Removing it makes the next
    // showDialog(2) build a new one from the current infoText.
    removeDialog(2);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    setListAdapter(this.adapter);
    // Returning true consumes the long press, so no ordinary tap follows it. Rows exist only while
    // a playlist is set and are in its order, so position indexes playlist.items.
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        showItemActions(playlist.items.get(position));
        return true;
      }
    });
    // The receiver is registered before either service is started, so their first broadcasts
    // already find it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    for (String action : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR" }) {
      filter.addAction(CACHE_BROADCAST + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.registerReceiver(this.receiver, filter);
    startService(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCache.action.START", null, this, AudioCacheService.class));
    // BIND_AUTO_CREATE creates the service if it is not running. The connection then calls
    // useCache.
    bindService(new Intent(this, AudioCacheService.class), this.connection, BIND_AUTO_CREATE);
    // Loads the file named PLAYLIST_FILENAME. The EXPAND request in onBroadcast saves to that same
    // name.
    startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }
  
  @Override
  protected void onStop()
  {
    // Asks the cache service to write its cache out, only if it changed, each time the activity
    // leaves the screen.
    startService(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
      .putExtra(CACHE_EXTRA + "ONLY_IF_CHANGED", true));
    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    // Removes a pending timeout, so no toast appears after the activity is gone.
    this.handler.removeCallbacks(this.trackInfoTimeout);
    this.broadcastManager.unregisterReceiver(this.receiver);
    unbindService(this.connection);
    super.onDestroy();
  }
  
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id)
  {
    if (this.cacheService != null) {
      // Does nothing until the service is bound. The download's progress returns as cache
      // broadcasts that redraw the rows.
      this.cacheService.downloadQuiet(this.playlist.items.get(position).url);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2) {
      // The info dialog reads infoTitle and infoText when it is created, so callers set those
      // fields and remove the old dialog first.
      return new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText)
        .setPositiveButton(android.R.string.ok, null).create();
    }
    if (id == 3) {
      // A message without buttons. Only removeDialog(3) takes it away.
      return new AlertDialog.Builder(this).setMessage(R.string.fetching_track_info).create();
    }
    return super.onCreateDialog(id);
  }
  
  private void onBroadcast(Intent intent)
  {
    String action = intent.getAction();
    // This check must come first, because this action also starts with the manager's prefix and
    // the next branch would otherwise take it.
    if ((Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
    {
      // Without a saved playlist, the one that the resources name is expanded from their arrays
      // and saved.
      if (Audio521004_PlaylistManager.getCurrentPlaylist() == null) {
        Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getString(R.string.playlist_id),
          getString(R.string.playlist_title)).build());
      }
      // Asks the manager to expand the playlist from the four resource arrays and save it under
      // PLAYLIST_FILENAME, so the load in onCreate finds it next time.
      startService(new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio521004_PlaylistManager.class)
        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }
    else if (action.startsWith(Audio521004_PlaylistManager.getActionPrefix()))
    {
      // Any other manager broadcast, such as loaded or expanded, means the current playlist may
      // have changed.
      this.playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
      useCache();
    }
    else if ((CACHE_BROADCAST + "ERROR").equals(action))
    {
      // A message stands under ERROR_MESSAGE; a file error has none, only an empty FILE.
      this.errorMessage = intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
      if (this.errorMessage == null) {
        this.errorMessage = intent.getStringExtra(CACHE_EXTRA + "FILE");
      }
      showErrorMessage();
    }
    else
    {
      if ((CACHE_BROADCAST + "DOWNLOADED").equals(action)) {
        loadAudioInfo(intent.getStringExtra(CACHE_EXTRA + "FROM_URI"), intent.getStringExtra(CACHE_EXTRA + "TO_PATH"));
      }
      // STATUS_CHANGE, ALREADY_IN_CACHE, DELETED and LOADED only redraw the rows. DOWNLOADED also
      // starts reading the new file's duration.
      showItems();
    }
  }
  
  /**
   * Points the cache at the playlist's own file, once both are there. A previous playlist's cache
   * file that may still exist is merged into it and deleted.
   */
  private void useCache()
  {
    // Runs from both the playlist broadcast and the service connection, and acts only on the call
    // where the second of the two has arrived.
    if ((this.playlist != null) && (this.cacheService != null))
    {
      // One cache file per playlist: playlist id "p1" gives "cache_p1".
      String cacheFilename = "cache_" + this.playlist.id;
      // Broadcasts that repeat the same playlist find the name already current and skip the
      // switch.
      if (!cacheFilename.equals(this.cacheService.currentFilename))
      {
        this.cacheService.setCurrent(cacheFilename, true);
        SharedPreferences preferences = getSharedPreferences("Audio521004", MODE_PRIVATE);
        // Defaults to the new name, so on the first run nothing counts as a previous file.
        String previousFilename = preferences.getString("CACHE_FILENAME", cacheFilename);
        // The old file is read by AudioCacheLoader with MERGE_AND_DELETE, and that flag comes back
        // in the loader's broadcast.
        if ((!previousFilename.equals(cacheFilename)) && (!AudioCacheService.isNotFound(this, previousFilename))) {
          startService(new Intent(this, AudioCacheLoader.class).putExtra(CACHE_EXTRA + "FILENAME", previousFilename)
            .putExtra(CACHE_EXTRA + "MERGE_AND_DELETE", true));
        }
        // Records the name after the merge is requested, so the next playlist change sees this
        // file as the previous one.
        preferences.edit().putString("CACHE_FILENAME", cacheFilename).apply();
      }
    }
    // Runs even when neither piece is ready yet, which leaves an empty list.
    showItems();
  }
  
  private void showItems()
  {
    // Cleared first, so a null playlist shows no rows at all.
    this.adapter.clear();
    if (this.playlist == null) {
      return;
    }
    for (AudioItem item : this.playlist.items)
    {
      // Without a service, an empty item gives status READY and value 0, so no duration is shown.
      CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.url) : CacheItem.empty();
      String row = item.title + "  " + cacheItem.status.name();
      if (cacheItem.value > 0) {
        // The value is in milliseconds: 185000 gives 185000/60000 = 3 minutes and 185000/1000 % 60
        // = 5 seconds, shown as "  3:05".
        row = row + String.format("  %d:%02d", cacheItem.value / 60000, cacheItem.value / 1000 % 60);
      }
      this.adapter.add(row);
    }
  }
  
  private void showErrorMessage()
  {
    if ((this.errorMessage != null) && (!this.errorMessage.isEmpty())) {
      Toast.makeText(this, this.errorMessage, Toast.LENGTH_LONG).show();
    }
    // Cleared after each showing, so a message toasts once and an older one is not repeated.
    this.errorMessage = null;
  }
  
  /**
   * Starts one AudioInfoLoader on the downloaded file's path for every playlist item whose url
   * matches. A url found in no item starts nothing.
   */
  private void loadAudioInfo(String url, String path)
  {
    if (this.playlist == null) {
      return;
    }
    for (AudioItem item : this.playlist.items) {
      if (item.url.equals(url))
      {
        new AudioInfoLoader(this, new AudioInfoCallback(this, item))
        {
          @Override
          protected void onPostExecute(AudioInfo info)
          {
            // super passes the result to AudioInfoCallback, which may set errorMessage. Calling
            // showErrorMessage after it lets that message be toasted.
            super.onPostExecute(info);
            showErrorMessage();
          }
        }.execute(path);
      }
    }
  }
  
  private void showItemActions(final AudioItem item)
  {
    new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.item_actions, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Index 0 of R.array.item_actions shows the track info, and any other index deletes the
        // item's cached file.
        if (which == 0) {
          showTrackInfo(item);
        } else if (cacheService != null) {
          cacheService.deleteItem(item.url);
        }
      }
    }).show();
  }
  
  /**
   * Shows dialog 3 while the item's track info is fetched, from its cached file, or from its url
   * when online; with neither, dialog 2 shows its title and url alone.
   */
  private void showTrackInfo(AudioItem item)
  {
    showDialog(3);
    // Posted before the fetch starts. Both result paths cancel it, so it fires only if neither
    // answers within 15 seconds.
    this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT);
    String source = null;
    // A downloaded file is read locally first. The url is used only when there is no cached copy
    // and the device is online.
    if ((this.cacheService != null) && (this.cacheService.isDownloaded(item.url))) {
      source = this.cacheService.getItemPath(item.url);
    } else if (NetworkUtils.isOnline()) {
      source = item.url;
    }
    if (source == null) {
      // Posted instead of run directly, so the dialog change happens on a later turn of the main
      // looper, after this call returns.
      this.handler.post(new ShowTitleAndUrl(this, item));
    } else {
      TrackInfo.fetch(source, new ShowTrackInfo(this, item));
    }
  }
  
  /**
   * Forwards the result of loading info for one item to the activity.
   */
  private static final class AudioInfoCallback
    implements AudioInfoLoader.AudioLoadCallback
  {
    final Audio521004 activity;
    final AudioItem item;
    
    AudioInfoCallback(Audio521004 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onLoaded(AudioInfo info)
    {
      // Runs on the main thread, from AudioInfoLoader.onPostExecute.
      this.activity.onAudioInfoLoaded(this.item, info);
    }
    
    @Override
    public final void onError(String message, int code)
    {
      // Only error codes -3 and -1 record the message; any other code is ignored.
      if ((code == -3) || (code == -1)) {
        // The message is toasted right after this, by the onPostExecute override in loadAudioInfo.
        this.activity.errorMessage = message;
      }
    }
  }
  
  /**
   * Fills the activity's info fields for one item from the track info, then shows dialog 2.
   */
  private static final class ShowTrackInfo
    implements TrackInfoCallback
  {
    final Audio521004 activity;
    final AudioItem item;
    
    ShowTrackInfo(Audio521004 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Removes the waiting dialog and cancels the timeout first, so no toast follows an answer
      // that arrived in time.
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoTimeout();
      this.activity.infoTitle = this.item.title;
      // Without track info, artist, album and year become empty strings rather than null. The
      // comment is cleared in both cases.
      if (trackInfo != null)
      {
        this.activity.infoArtist = trackInfo.artist;
        this.activity.infoAlbum = trackInfo.album;
        this.activity.infoYear = trackInfo.year;
      }
      else
      {
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
      }
      this.activity.infoComment = "";
      // The url is kept in both cases, so the dialog always shows at least it.
      this.activity.infoUrl = this.item.url;
      // All info fields are assigned before the dialog is shown, so it is built from this item's
      // values.
      this.activity.buildInfoText();
      this.activity.trackInfoShown = true;
      this.activity.removeInfoDialog();
      this.activity.showDialog(2);
    }
  }
  
  /**
   * Shows the info dialog for an item with only its title and url; every other info field is
   * cleared.
   */
  private static final class ShowTitleAndUrl
    implements Runnable
  {
    final Audio521004 activity;
    final AudioItem item;
    
    ShowTitleAndUrl(Audio521004 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      // Takes the same steps as ShowTrackInfo, but without a fetch, so only the item's title and
      // url reach the dialog.
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoTimeout();
      this.activity.removeInfoDialog();
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      this.activity.buildInfoText();
      this.activity.trackInfoShown = true;
      // The fields and trackInfoShown are set before showDialog, so the dialog reads this item's
      // values.
      this.activity.showDialog(2);
    }
  }
  
  private static final class TrackInfoTimeout
    implements Runnable
  {
    final Audio521004 activity;
    
    TrackInfoTimeout(Audio521004 activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void run()
    {
      // Dismisses dialog 3 before reporting that track info could not be fetched.
      this.activity.removeDialog(3);
      // The fetch itself is not stopped. Only the waiting dialog is closed.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
