/*
 * Tests AudioCacheService and its helper services against a local HTTP file server that serves a
 * 20000-byte song.wav and a small page.html from a temp directory. A local receiver records each
 * cache broadcast as its name followed by its STATUS, else its ERROR_MESSAGE, else for ERROR its
 * FILE, so the tests compare plain lists such as STATUS_CHANGE:QUEUED. Host runs the started
 * services. The tests cover downloading, failed and cancelled downloads, deletion, saving and
 * loading the cache file, merging files, and the order of a save and a load of one file.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import fileserver.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.fennomex.songs.PrincessShahrzad.extra.";
	private static final String CACHE = "com.fennomex.songs.PrincessShahrzad.AudioCache.";
	private final Host host = new Host();
	private final AudioCacheService service = host.cacheService;
	private final List<String> received = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception
	{
		final File served = Files.createTempDirectory("served").toFile();
		Files.write(new File(served, "song.wav").toPath(), new byte[20000]);
		Files.write(new File(served, "page.html").toPath(), "<html/>".getBytes());
		// base uses the port the running server reports, not the 0 given to start.
		server = FileServer.start(0, served);
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
			filter.addAction(CACHE + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				final String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// The action is cut after the cache prefix and broadcast., leaving names such as
				// DOWNLOADED.
				received.add(intent.getAction().substring(CACHE.length() + "broadcast.".length())
						+ (status != null ? ":" + status : message != null ? ":" + message : intent.getAction().endsWith("ERROR") ? ":" + intent.getStringExtra(EXTRA + "FILE") : ""));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Points the service at a cache file that isn't there yet. */
	private void useCache(String filename) throws Exception
	{
		// The file isn't there, so the load's own broadcasts are cleared before the test looks.
		service.setCurrent(filename, false);
		host.run();
		received.clear();
	}

	@Test
	public void downloadsAnItemIntoTheCache() throws Exception
	{
		useCache("downloads");
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// The PendingIntent lets the test check, among the app's broadcasts, that the download
		// fired it.
		assertTrue(service.download(base + "song.wav", false, true, autoplay));
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		host.run();
		// Each status change comes before the matching plain broadcast, and the cache is saved
		// last.
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED", "SAVED"), received);
		assertTrue(service.isDownloaded(base + "song.wav"));
		assertEquals(20000, new File(service.getItemPath(base + "song.wav")).length());
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		assertTrue(service.downloadQuiet(base + "song.wav"));
		Host.idle();
		// An item already in the cache answers READY and ALREADY_IN_CACHE with only the main
		// looper idled.
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), received);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void reportsDownloadsThatFail() throws Exception
	{
		useCache("failures");
		service.downloadQuiet(base + "page.html");
		service.downloadQuiet(base + "missing.wav");
		host.run();
		// These are the messages FileDownloader builds for an unacceptable content type and for a
		// status of 400 or more.
		assertTrue(received.contains("ERROR:Unacceptable content type text/html"));
		assertTrue(received.contains("ERROR:HTTP 404 Not Found"));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + "missing.wav").status);

		// A downloader stopped part way.
		service.downloadQuiet(base + "song.wav");
		final Intent request = shadowOf(host.app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// Calling onDestroy before handling sets the downloader's cancelled flag, so its copy loop
		// never reads: the file is deleted and CANCELLED is broadcast.
		downloader.onDestroy();
		Host.handle(downloader, request);
		host.run();
		assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(base + "song.wav").status);

		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the download is refused at once and the foreground state is left
		// stopped.
		assertFalse(service.downloadQuiet(base + "other.wav"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() throws Exception
	{
		useCache("deletions");
		service.downloadQuiet(base + "song.wav");
		host.run();
		final String path = service.getItemPath(base + "song.wav");
		received.clear();
		assertTrue(service.deleteItem(base + "song.wav"));
		Host.idle();
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), received);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(base + "song.wav"));

		// A directory that holds a file can't be deleted.
		final File directory = Files.createTempDirectory("kept").toFile();
		// File.delete answers false on a directory that still holds a file, so this path can't be
		// removed.
		new File(directory, "file").createNewFile();
		service.setItemFlag("kept", true);
		// The item is pointed at that directory by hand, without any download.
		service.cacheMap.setItemPath("kept", directory.getPath());
		received.clear();
		service.deleteItem("kept");
		Host.idle();
		assertEquals(Arrays.asList("ERROR:Unable to delete " + directory.getPath()), received);
	}

	@Test
	public void savesAndLoadsTheCacheFile() throws Exception
	{
		service.setCurrent("saved", false);
		host.run();
		// No file named saved exists yet, so the load ends in this one ERROR.
		assertEquals(Arrays.asList("ERROR:"), received);
		service.cacheMap.setItemPath("key", "/path");
		service.setItemFlag("key", true);
		service.setItemValue("key", 7);
		service.setItemState("key", CacheItem.ItemStatus.DOWNLOADED);
		// With ONLY_IF_CHANGED, a save request does nothing when the map has not changed since the
		// last save, as the second request shows.
		final Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 0);
		host.run();
		assertTrue(received.contains("SAVED"));
		service.onStartCommand(save, 0, 0);
		assertNull(shadowOf(host.app).getNextStartedService());
		// A change made after the saver wrote, before its result came, is saved again.
		service.queueSave("saved");
		final Intent saving = shadowOf(host.app).getNextStartedService();
		// Handling the saver directly lets the change below fall between its write and the
		// delivery of its result.
		Host.handle(Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get(), saving);
		// The short sleep keeps the change's time later than the saver's write.
		Thread.sleep(2);
		service.setItemState("key", CacheItem.ItemStatus.DOWNLOADED);
		Host.idle();
		service.onStartCommand(save, 0, 0);
		// The change after the write counts, so the same request now starts a saver.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		host.run();

		// Dropping the registered map, then switching away and back, makes setCurrent read the
		// saved file.
		AudioCacheService.registerMap("saved", null);
		service.setCurrent("other", false);
		service.setCurrent("saved", false);
		assertFalse(service.isLoaded("key"));
		received.clear();
		host.run();
		assertEquals(Arrays.asList("LOADED"), received);
		final CacheItem item = service.getItem("key");
		assertEquals("/path true 7 DOWNLOADED", item.path + " " + item.downloaded + " " + item.value + " " + item.status);
	}

	@Test
	public void mergesAnOlderCacheFileAndDeletesIt() throws Exception
	{
		useCache("older");
		service.setItemFlag("old", true);
		service.setItemState("old", CacheItem.ItemStatus.DOWNLOADED);
		service.queueSave("older");
		host.run();
		useCache("newer");
		service.setItemState("new", CacheItem.ItemStatus.QUEUED);
		// MERGE_AND_DELETE is sent both for the saved file and for one that never existed.
		for (String filename : new String[] {"older", "gone"})
			host.app.startService(new Intent(host.app, AudioCacheLoader.class)
					.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		assertTrue(service.isDownloaded("old"));
		assertTrue(service.isLoaded("new"));
		// The merged map is still the one registered for newer.
		assertEquals(service.cacheMap, AudioCacheService.getCacheMap("newer"));
		assertFalse(host.app.getFileStreamPath("older").exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "older"));
		// Both the merged-and-deleted file and the never-written one now read as not found.
		assertTrue(AudioCacheService.isNotFound(host.app, "gone"));
	}

	@Test
	public void recordsADownloadOfAnotherCacheFileInThatFile() throws Exception
	{
		useCache("first");
		service.downloadQuiet(base + "song.wav");
		// Switching files while the download is queued leaves the new current map without the
		// item.
		service.setCurrent("second", false);
		host.run();
		assertFalse(service.isLoaded(base + "song.wav"));
		assertTrue(received.contains("DOWNLOADED"));
		// The result is written to first's own cache file.
		assertTrue(AudioCacheMap.load(host.app, "first").isDownloaded(base + "song.wav"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aLoadWaitsForTheSaveOfItsFile() throws Exception
	{
		useCache("queued");
		service.queueSave("queued");
		// A load of a file with a queued save starts only the saver.
		service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "queued"), 0, 0);
		final Intent save = shadowOf(host.app).getNextStartedService();
		// The loader waits: no second service has started yet.
		assertNull(shadowOf(host.app).getNextStartedService());
		Host.handle(Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get(), save);
		Host.idle();
		// Once the saver's result is delivered on the main looper, the loader starts.
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aMergeKeepsOneFileOfAKey() throws Exception
	{
		final File ours = File.createTempFile("ours", ".wav");
		final File theirs = File.createTempFile("theirs", ".wav");
		final AudioCacheMap registered = new AudioCacheMap(null);
		registered.setItemFlag("key", true);
		registered.setItemPath("key", ours.getPath());
		AudioCacheService.registerMap("registered", registered);
		service.setItemFlag("key", true);
		service.cacheMap.setItemPath("key", theirs.getPath());
		// Switching with true merges the current map's entry into registered, as the result shows:
		// the key keeps the path to ours, and the file at theirs is deleted with a DELETED
		// broadcast.
		service.setCurrent("registered", true);
		Host.idle();
		assertEquals(Arrays.asList("DELETED"), received);
		assertFalse(theirs.exists());
		assertEquals(ours.getPath(), service.getItemPath("key"));
	}
}
