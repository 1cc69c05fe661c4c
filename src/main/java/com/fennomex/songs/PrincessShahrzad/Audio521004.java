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
  private static final long TRACK_INFO_TIMEOUT = 15000L;
  String errorMessage;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoComment;
  String infoUrl;
  boolean trackInfoShown;
  /**
   * Dialog 2's text, built from the info fields by access$5100.
   */
  private String infoText;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable trackInfoTimeout = new Audio521004$19(this);
  private ArrayAdapter<String> adapter;
  private Playlist playlist;
  private AudioCacheService cacheService;
  private LocalBroadcastManager broadcastManager;
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      onBroadcast(paramIntent);
    }
  };
  private final ServiceConnection connection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      cacheService = ((ServiceBinder<AudioCacheService>) paramIBinder).getService();
      useCache();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheService = null;
    }
  };
  
  static void access$3300(Audio521004 paramAudio521004, AudioItem paramAudioItem, AudioInfo paramAudioInfo)
  {
    if (paramAudio521004.cacheService != null) {
      paramAudio521004.cacheService.setItemValue(paramAudioItem.url, paramAudioInfo.duration);
    }
    paramAudio521004.showItems();
  }
  
  static void access$5100(Audio521004 paramAudio521004)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    for (String str : new String[] { paramAudio521004.infoArtist, paramAudio521004.infoAlbum, paramAudio521004.infoYear,
      paramAudio521004.infoComment, paramAudio521004.infoUrl }) {
      if ((str != null) && (!str.isEmpty())) {
        localStringBuilder.append(localStringBuilder.length() > 0 ? "\n" : "").append(str);
      }
    }
    paramAudio521004.infoText = localStringBuilder.toString();
  }
  
  static void access$5300(Audio521004 paramAudio521004)
  {
    paramAudio521004.handler.removeCallbacks(paramAudio521004.trackInfoTimeout);
  }
  
  static void access$5500(Audio521004 paramAudio521004)
  {
    paramAudio521004.removeDialog(2);
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    setListAdapter(this.adapter);
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
      {
        showItemActions(playlist.items.get(paramInt));
        return true;
      }
    });
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    localIntentFilter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    localIntentFilter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    for (String str : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR" }) {
      localIntentFilter.addAction(CACHE_BROADCAST + str);
    }
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.registerReceiver(this.receiver, localIntentFilter);
    startService(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), this.connection, BIND_AUTO_CREATE);
    startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }
  
  @Override
  protected void onStop()
  {
    startService(new Intent("com.fennomex.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
      .putExtra(CACHE_EXTRA + "ONLY_IF_CHANGED", true));
    super.onStop();
  }
  
  @Override
  protected void onDestroy()
  {
    this.handler.removeCallbacks(this.trackInfoTimeout);
    this.broadcastManager.unregisterReceiver(this.receiver);
    unbindService(this.connection);
    super.onDestroy();
  }
  
  @Override
  protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
    if (this.cacheService != null) {
      this.cacheService.downloadQuiet(this.playlist.items.get(paramInt).url);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    if (paramInt == 2) {
      return new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText)
        .setPositiveButton(android.R.string.ok, null).create();
    }
    if (paramInt == 3) {
      return new AlertDialog.Builder(this).setMessage(R.string.fetching_track_info).create();
    }
    return super.onCreateDialog(paramInt);
  }
  
  private void onBroadcast(Intent paramIntent)
  {
    String str = paramIntent.getAction();
    if ((Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(str))
    {
      // Without a saved playlist, the one that the resources name is expanded from their arrays
      // and saved.
      if (Audio521004_PlaylistManager.getCurrentPlaylist() == null) {
        Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getString(R.string.playlist_id),
          getString(R.string.playlist_title)).build());
      }
      startService(new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio521004_PlaylistManager.class)
        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }
    else if (str.startsWith(Audio521004_PlaylistManager.getActionPrefix()))
    {
      this.playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
      useCache();
    }
    else if ((CACHE_BROADCAST + "ERROR").equals(str))
    {
      // A message stands under ERROR_MESSAGE; a file error has none, only an empty FILE.
      this.errorMessage = paramIntent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
      if (this.errorMessage == null) {
        this.errorMessage = paramIntent.getStringExtra(CACHE_EXTRA + "FILE");
      }
      showErrorMessage();
    }
    else
    {
      if ((CACHE_BROADCAST + "DOWNLOADED").equals(str)) {
        loadAudioInfo(paramIntent.getStringExtra(CACHE_EXTRA + "FROM_URI"), paramIntent.getStringExtra(CACHE_EXTRA + "TO_PATH"));
      }
      showItems();
    }
  }
  
  /**
   * Points the cache at the playlist's own file, once both are there. A previous playlist's cache
   * file that may still exist is merged into it and deleted.
   */
  private void useCache()
  {
    if ((this.playlist != null) && (this.cacheService != null))
    {
      String str1 = "cache_" + this.playlist.id;
      if (!str1.equals(this.cacheService.currentFilename))
      {
        this.cacheService.setCurrent(str1, true);
        SharedPreferences localSharedPreferences = getSharedPreferences("Audio521004", MODE_PRIVATE);
        String str2 = localSharedPreferences.getString("CACHE_FILENAME", str1);
        if ((!str2.equals(str1)) && (!AudioCacheService.isNotFound(this, str2))) {
          startService(new Intent(this, AudioCacheLoader.class).putExtra(CACHE_EXTRA + "FILENAME", str2)
            .putExtra(CACHE_EXTRA + "MERGE_AND_DELETE", true));
        }
        localSharedPreferences.edit().putString("CACHE_FILENAME", str1).apply();
      }
    }
    showItems();
  }
  
  private void showItems()
  {
    this.adapter.clear();
    if (this.playlist == null) {
      return;
    }
    for (AudioItem localAudioItem : this.playlist.items)
    {
      CacheItem localCacheItem = this.cacheService != null ? this.cacheService.getItem(localAudioItem.url) : CacheItem.empty();
      String str = localAudioItem.title + "  " + localCacheItem.status.name();
      if (localCacheItem.value > 0) {
        str = str + String.format("  %d:%02d", localCacheItem.value / 60000, localCacheItem.value / 1000 % 60);
      }
      this.adapter.add(str);
    }
  }
  
  private void showErrorMessage()
  {
    if ((this.errorMessage != null) && (!this.errorMessage.isEmpty())) {
      Toast.makeText(this, this.errorMessage, Toast.LENGTH_LONG).show();
    }
    this.errorMessage = null;
  }
  
  private void loadAudioInfo(String paramUrl, String paramPath)
  {
    if (this.playlist == null) {
      return;
    }
    for (AudioItem localAudioItem : this.playlist.items) {
      if (localAudioItem.url.equals(paramUrl))
      {
        new AudioInfoLoader(this, new Audio521004$16(this, localAudioItem))
        {
          @Override
          protected void onPostExecute(AudioInfo paramAudioInfo)
          {
            super.onPostExecute(paramAudioInfo);
            showErrorMessage();
          }
        }.execute(paramPath);
      }
    }
  }
  
  private void showItemActions(final AudioItem paramAudioItem)
  {
    new AlertDialog.Builder(this).setTitle(paramAudioItem.title).setItems(R.array.item_actions, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        if (paramInt == 0) {
          showTrackInfo(paramAudioItem);
        } else if (cacheService != null) {
          cacheService.deleteItem(paramAudioItem.url);
        }
      }
    }).show();
  }
  
  /**
   * Shows dialog 3 while the item's track info is fetched, from its cached file, or from its url
   * when online; with neither, dialog 2 shows its title and url alone.
   */
  private void showTrackInfo(AudioItem paramAudioItem)
  {
    showDialog(3);
    this.handler.postDelayed(this.trackInfoTimeout, TRACK_INFO_TIMEOUT);
    String str = null;
    if ((this.cacheService != null) && (this.cacheService.isDownloaded(paramAudioItem.url))) {
      str = this.cacheService.getItemPath(paramAudioItem.url);
    } else if (NetworkUtils.isOnline()) {
      str = paramAudioItem.url;
    }
    if (str == null) {
      this.handler.post(new Audio521004$18(this, paramAudioItem));
    } else {
      TrackInfo.fetch(str, new Audio521004$17(this, paramAudioItem));
    }
  }
}
