/*
 * Takes the path from execute's first argument, deletes it on the AsyncTask's background thread,
 * and passes the boolean to the callback given at construction.
 */
package com.fennomex.songs.PrincessShahrzad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and gives the result to its callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Further paths are ignored; delete also answers false for a directory that still holds
		// files.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteResult(success);
	}
}
