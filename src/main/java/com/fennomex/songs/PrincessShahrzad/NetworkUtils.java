/*
 * Answers connectivity from a static method by reaching the application Context through reflection
 * and asking ConnectivityManager for the active network.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	/**
	 * Tells whether the device has a connected network. Its callers hold no Context, so the
	 * application's own is taken from the process's ActivityThread.
	 */
	static boolean isOnline()
	{
		try
		{
			final Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = manager.getActiveNetworkInfo();
			// No active network counts as offline, and so does one that is still connecting.
			return info != null && info.isConnected();
		}
		catch (ReflectiveOperationException e)
		{
			// A failed reflective lookup also reads as offline.
			return false;
		}
	}
}
