/*
 * Runs Audio521004_PlaylistManager's requests straight through onHandleIntent under Robolectric
 * and checks each one by a single string: the status the manager persists, then the names of the
 * broadcasts it sent, in order. A local receiver registered in setUp collects the five result
 * broadcasts, and setUp also clears the static current playlist so that tests don't see each
 * other's. The tests cover a full expand, save and load round trip, null header fields, load
 * failures, max age, and cancelling before and during work.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio521004_PlaylistManagerTest
{
	private static final String PREFIX = Audio521004_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.example.songs.PrincessShahrzad.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private Audio521004_PlaylistManager manager;

	@Before
	public void setUp()
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildIntentService(Audio521004_PlaylistManager.class).create().get();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Handles a request; answers the status and the broadcasts' names. */
	private String handle(Intent intent)
	{
		// Only this request's broadcasts count, so earlier ones are dropped.
		received.clear();
		manager.onHandleIntent(intent);
		// Lets the main looper deliver the local broadcasts before they are read.
		Host.idle();
		final StringBuilder result = new StringBuilder(Audio521004_PlaylistManager.getStatus(app).name());
		for (Intent broadcast : received)
			result.append(' ').append(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
		return result.toString();
	}

	private static Intent request(String action, String filename)
	{
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent expand(String filename)
	{
		// With SAVE_AFTER_EXPANDING, a successful expand also saves, which is why an expand ends
		// in SAVED with two broadcasts.
		return request("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsSavesAndLoadsAPlaylistWhole()
	{
		final Playlist.PlaylistExpander named = new Playlist.PlaylistExpander("id", "Title");
		named.description = "Description";
		named.category = "Category";
		named.author = "Author";
		named.language = "fa";
		// Expanding needs a current playlist; this one supplies the header, and expand adds the
		// three resource items to it.
		Audio521004_PlaylistManager.setCurrentPlaylist(named.build());
		assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand("list")));
		assertEquals(3, Audio521004_PlaylistManager.getCurrentPlaylist().items.size());
		// The manager also hands the current playlist, the same object, to AudioService.
		assertSame(Audio521004_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		// Clearing the current playlist first means the load's result can only come from the file.
		assertEquals("FRESH PLAYLIST_LOADED", handle(Audio521004_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals("list", received.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
		assertSame(loaded, AudioService.playlist);
		// Every header field survives the file round trip through PlaylistFileStore.
		assertEquals("id Title Description Category Author fa",
				String.join(" ", loaded.id, loaded.title, loaded.description, loaded.category, loaded.author, loaded.language));
		final StringBuilder items = new StringBuilder();
		for (AudioItem item : loaded.items)
			items.append(String.join(",", item.url, item.title, item.description, item.trackType)).append(';');
		assertEquals("http://localhost:8321/song1.wav,Song one,The first song,song;"
				+ "http://localhost:8321/song2.wav,Song two,The second song,song;"
				+ "http://localhost:8321/song3.wav,Song three,The third song,song;", items.toString());
	}

	@Test
	public void savesAndLoadsNullHeaderFields()
	{
		// There is no current playlist yet, so nothing can be saved.
		assertEquals("ERROR_SAVING ERROR", handle(request("SAVE", "named")));
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", null).build());
		assertEquals("ERROR_SAVING ERROR", handle(request("SAVE", "")));
		assertEquals("SAVED PLAYLIST_SAVED", handle(request("SAVE", "named")));
		assertEquals("FRESH PLAYLIST_LOADED", handle(Audio521004_PlaylistManager.createLoadIntent(app, "named")));
		// A null title is written as a false flag and read back as null; an expander that was
		// never expanded gives zero items.
		assertNull(Audio521004_PlaylistManager.getCurrentPlaylist().title);
		assertEquals(0, Audio521004_PlaylistManager.getCurrentPlaylist().items.size());
	}

	@Test
	public void reportsWhatCanNotBeLoaded() throws Exception
	{
		// A missing file reports NOT_FOUND with PLAYLIST_NOT_LOADED, not ERROR.
		assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", handle(Audio521004_PlaylistManager.createLoadIntent(app, "missing")));
		assertEquals("ERROR_LOADING ERROR", handle(Audio521004_PlaylistManager.createLoadIntent(app, "")));
		try (OutputStream out = app.openFileOutput("truncated", 0))
		{
			// Three bytes are fewer than the eight that the timestamp's readLong needs, so the
			// read fails with EOFException.
			out.write(new byte[] {0, 0, 1});
		}
		// Unlike the empty filename above, a corrupt file answers PLAYLIST_NOT_LOADED rather than
		// ERROR.
		assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", handle(Audio521004_PlaylistManager.createLoadIntent(app, "truncated")));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Title").build());
		handle(request("SAVE", "old"));
		// Sleeping 20 ms makes the saved timestamp older than the 10 ms max age.
		Thread.sleep(20);
		final Intent load = Audio521004_PlaylistManager.createLoadIntent(app, "old");
		assertEquals("STALE PLAYLIST_NOT_LOADED", handle(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		// putExtra replaces the earlier max age on the same intent, and 60000 ms covers the 20 ms
		// wait.
		assertEquals("FRESH PLAYLIST_LOADED", handle(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
	}

	@Test
	public void expandingNeedsACurrentPlaylist()
	{
		assertEquals("ERROR_EXPANDING ERROR", handle(expand("list")));
		// A failed expand leaves the manager neither loading nor expanding.
		assertEquals(false, Audio521004_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void aCancelStopsTheRequests()
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Title").build());
		// CANCEL goes in through onStartCommand, as startService would deliver it, rather than
		// through the handle helper; the requests handled after it then report cancelled.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertEquals("CANCELLED_LOADING ERROR", handle(Audio521004_PlaylistManager.createLoadIntent(app, "list")));
		assertEquals("CANCELLED_EXPANDING ERROR", handle(expand("list")));
	}

	@Test
	public void aCancelUnderWayStopsTheReadAndTheExpansion() throws Exception
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		Audio521004_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
		handle(request("SAVE", "list"));
		final Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		// The wrapper sets CANCELLED after read has set READING and before the header is read; the
		// header still reads whole, but the item loop stops before its first item.
		store.read(new ContextWrapper(app)
		{
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException
			{
				// The manager's cancel, once the read has begun.
				store.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				return super.openFileInput(name);
			}
		}, "list");
		assertEquals(true, store.isCancelled());
		assertEquals(0, store.items.size());
		final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
		cancelled.cancel();
		// Cancelling before expand keeps the state out of PENDING, so expand never moves it to
		// RUNNING and adds nothing.
		assertEquals(0, cancelled.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build().items.size());
		assertEquals(true, cancelled.isCancelled());
	}
}
