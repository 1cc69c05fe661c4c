/*
 * An IntentService that handles each request on its worker thread. It opens an HTTP connection,
 * rejects error codes and listed MIME types, then streams the body into the target file while
 * broadcasting progress. Every broadcast is built by result, which copies all the request's
 * extras, so a receiver can tell requests apart by FROM_URI or TO_PATH. Cancelling is a single
 * flag that onDestroy sets and the copy loop polls.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Written on the main thread by onDestroy and read by the worker's loop, hence volatile; once
	 * set, it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A download under way stops at its next read and reports CANCELLED.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final File file = new File(intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.fennomex.songs.PrincessShahrzad.extra.ACCEPT_HEADER"));
			// Any status of 400 or more ends the request before the output file is opened.
			if (connection.getResponseCode() >= 400)
			{
				broadcastError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				return;
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fennomex.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableMimeTypes != null)
				for (String mimeType : unacceptableMimeTypes)
					if (contentType.startsWith(mimeType))
					{
						broadcastError(intent, "Unacceptable content type " + contentType);
						return;
					}
			broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
			// Minus one when the server sends no length; receivers get that value as is in
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so after a cancel at most the buffer
				// already being read is written and reported.
				while (!cancelled && (count = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					broadcastManager.sendBroadcast(result(intent, "PROGRESS")
							.putExtra("com.fennomex.songs.PrincessShahrzad.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.fennomex.songs.PrincessShahrzad.extra.TOTAL_BYTES", totalBytes));
				}
			}
			// A cancelled download leaves no file behind, and the IOException path below deletes
			// it too.
			if (cancelled)
				file.delete();
			broadcastManager.sendBroadcast(result(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
		}
		catch (IOException e)
		{
			file.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastError(Intent request, String errorMessage)
	{
		broadcastManager.sendBroadcast(result(request, "ERROR").putExtra("com.fennomex.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage));
	}

	private static Intent result(Intent request, String name)
	{
		return new Intent("com.fennomex.songs.PrincessShahrzad.FileDownloader.broadcast." + name)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
	}
}
