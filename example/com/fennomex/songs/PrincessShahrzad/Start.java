/*
 * Runs the app under Robolectric against a local HTTP file server. Before the activity starts, the
 * duration of each song file is computed from its audio format. That duration is registered with
 * the media metadata shadow under the cache path of that song's url, so the app's duration lookup
 * after a download finds it. The activity is then built and each row is tapped in turn. After each
 * step host.run is called and the list is printed if its rows changed.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import fileserver.FileServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric: stubs/'s file server serves the songs on the port that the
 * playlist names, Audio521004 is launched, each of its rows is tapped, and the rows are printed
 * as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		final File audio = new File("stubs/audio");
		// The port has to match the one in the urls built below, or the metadata keys would name
		// files the server never serves.
		final HttpServer server = FileServer.start(8321, audio);
		try
		{
			// The device's part: the media stand-in answers each song's duration, read by the JDK.
			final AudioCacheMap paths = new AudioCacheMap(null);
			for (File file : audio.listFiles())
			{
				final AudioFormat format = AudioSystem.getAudioFileFormat(file).getFormat();
				// Frame count over frame rate gives seconds, and the factor 1000 gives
				// milliseconds: 88200 frames at 44100 frames per second give 2000.
				final long duration = (long) (1000 * AudioSystem.getAudioFileFormat(file).getFrameLength() / format.getFrameRate());
				// The metadata is keyed by the cache path that createItemPath derives from the
				// served url, not by the url itself.
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(paths.createItemPath("http://localhost:8321/" + file.getName())),
						MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
			}
			final Host host = new Host();
			final Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
			final ListView list = activity.getListView();
			host.run();
			print(list);
			// getCount is read again on every pass, so each row that exists at that moment is
			// tapped once, in order.
			for (int i = 0; i < list.getCount(); i++)
			{
				shadowOf(list).performItemClick(i);
				host.run();
				print(list);
			}
		}
		finally
		{
			// A delay of 0 stops the server without waiting for open exchanges. Being in finally,
			// it frees the port even when the test fails.
			server.stop(0);
		}
	}

	/**
	 * Holds the rows printed last. It starts empty, so a list that is still empty is never
	 * printed.
	 */
	private static List<Object> shown = new ArrayList<>();

	/**
	 * Prints the list's rows one per line, followed by a blank line, but only when they differ
	 * from the rows printed last. This keeps the output to actual changes.
	 */
	private static void print(ListView list)
	{
		final List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i));
		if (!rows.equals(shown))
			System.out.println(String.join("\n", rows.toArray(new String[0])) + "\n");
		shown = rows;
	}
}
