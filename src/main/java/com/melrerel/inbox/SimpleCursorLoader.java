/*
 * Loads a Cursor through AsyncTaskLoader and keeps the latest result in mCursor. It closes any
 * cursor that is no longer used: the one a new result replaces, one that arrives after reset, and
 * one from a canceled load.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of a Cursor that subclasses fill in loadInBackground(). It keeps the cursor it
 * delivered and closes the one it replaces.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();

	@Override
	public void deliverResult(Cursor cursor) {
		// After reset nobody will use or close a late result, so it is closed here.
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// The old cursor is closed only after the new one is delivered, and never when it is the
		// same object, so the UI never holds a closed cursor.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// It reloads when the content changed or nothing was loaded yet; otherwise the kept cursor
		// alone is delivered again.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
