/*
 * Build a Host before the code under test runs, so that every later bindService to
 * AudioCacheService gets the binder of the one instance made here. Call run after each step that
 * starts services. Before taking each started intent, run empties the main looper, so results
 * posted by the previous service arrive before the next intent is handled.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part under Robolectric: hands the bound AudioCacheService to its clients, and
 * runs each service that the app starts, as Android would, until none is left.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService;

	Host()
	{
		// LocalBroadcastManager is a static of the support library, which Robolectric doesn't
		// reset: without this, the services of earlier tests would still receive.
		try
		{
			final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// Both the binder and the start commands go to this one instance, so bound and started
		// clients see the same state.
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// AsyncTasks run at once; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This must follow the line that creates cacheService, since it registers that instance's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	void run() throws Exception
	{
		// idle() always returns true. It sits in the condition only to empty the main looper
		// before each intent is taken, including the last check that ends the loop.
		for (Intent intent; idle() && (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Robolectric records bindService's intent, which has no action, among the started ones.
			if (type == AudioCacheService.class)
			{
				// Start commands reach the existing instance rather than a new one, with flags and
				// start id both 0.
				if (intent.getAction() != null)
					cacheService.onStartCommand(intent, 0, 0);
			}
			else
				handle(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
		}
	}

	static void handle(IntentService service, Intent intent) throws Exception
	{
		// getDeclaredMethod searches only the service's own class, so an onHandleIntent inherited
		// from a superclass fails here. An exception thrown inside it arrives wrapped in
		// InvocationTargetException, and then onDestroy is skipped.
		final Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		method.invoke(service, intent);
		service.onDestroy();
	}

	static boolean idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}
}
