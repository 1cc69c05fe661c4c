/*
 * Drives the Audio521004 activity's list under Robolectric. setUp clears the static current
 * playlist, registers a null map for the cache file cache_princess_shahrzad, builds the activity
 * and runs the Host; after that, the list shows the expanded playlist. Each row reads as the
 * item's title, two spaces and its cache status, followed by two more spaces and a duration once
 * that is known. The tests then tap, long-press or push cache broadcasts, and check rows, started
 * services, dialogs and toasts.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test
{
	private static final String SONG = "http://localhost:8321/song1.wav";
	private final Host host = new Host();
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerMap("cache_princess_shahrzad", null);
		list = Robolectric.buildActivity(Audio521004.class).setup().get().getListView();
		host.run();
	}

	private List<Object> rows()
	{
		final List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i));
		return rows;
	}

	/** Long-presses the first row and asks for its track info; answers the dialog shown. */
	private AlertDialog trackInfo()
	{
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The tests rely on entry 0 of the long-press menu being the track info entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listsThePlaylistAfterTheFirstExpansion()
	{
		assertEquals(Arrays.asList("Song one  READY", "Song two  READY", "Song three  READY"), rows());
		assertEquals("cache_princess_shahrzad", host.cacheService.currentFilename);
		// The expansion also saved the playlist to the app file named playlist.
		assertEquals(true, host.app.getFileStreamPath("playlist").exists());
	}

	@Test
	public void aTapDownloadsTheItem()
	{
		shadowOf(list).performItemClick(0);
		Host.idle();
		assertEquals("Song one  QUEUED", rows().get(0));
		// The queued status already shows, before any download has run.
		final Intent download = shadowOf(host.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(SONG, download.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI"));
	}

	@Test
	public void showsTheTagsOfATrack()
	{
		// The key must match what TrackInfo.fetch passes for an http source, the URL with an empty
		// header map, or the shadow returns no tags.
		final DataSource source = DataSource.toDataSource(SONG, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		final AlertDialog dialog = trackInfo();
		assertEquals("Song one", shadowOf(dialog).getTitle());
		// The message lists artist, album and year, one per line, and then the URL.
		assertEquals("Artist\nAlbum\n2001\n" + SONG, shadowOf(dialog).getMessage());
	}

	@Test
	public void offlineAndNotCachedShowsTheTitleAndUrl()
	{
		// With no active network info, NetworkUtils.isOnline answers false.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final AlertDialog dialog = trackInfo();
		assertEquals("Song one", shadowOf(dialog).getTitle());
		assertEquals(SONG, shadowOf(dialog).getMessage());
	}

	@Test
	public void reportsAFetchThatDoesNotAnswerInTime()
	{
		// The replacement executor drops every task, so the fetch never answers and only the
		// activity's timeout can end the wait.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		trackInfo();
		// Fifteen seconds of main-looper time is long enough for that timeout to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheDurationOfADownloadedItem()
	{
		// 65000 ms is 65 seconds, which the row shows as 1:05.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/song1.wav"), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		host.cacheService.broadcastDownloaded(SONG, "/song1.wav");
		Host.idle();
		assertEquals("Song one  READY  1:05", rows().get(0));
		// No duration is registered with the shadow for song2.wav, so reading it fails and a toast
		// names the path.
		host.cacheService.broadcastDownloaded("http://localhost:8321/song2.wav", "/song2.wav");
		Host.idle();
		assertEquals("Unable to read /song2.wav", ShadowToast.getTextOfLatestToast());
	}
}
