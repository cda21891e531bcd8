package com.veltevex.hitin;

import android.os.AsyncTask;

/**
 * Base of the track info loaders: a background lookup that the screen keeps so that it can cancel
 * it.
 */
public abstract class ProgressUpdater<Params, Result> extends AsyncTask<Params, Void, Result> {
}
