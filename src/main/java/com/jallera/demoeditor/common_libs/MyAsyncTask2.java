/*
 * Wraps AsyncTask so that subclasses implement doInBackground2 and onPostExecute2 while execute2
 * picks the executor. Each execute2 call builds a new AsyncTask, so the same object can be run
 * more than once.
 */
package com.jallera.demoeditor.common_libs;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Runs doInBackground2 off the main thread and then onPostExecute2 on it. When the first
 * parameter is an Executor the work runs on it, otherwise on AsyncTask's thread pool.
 */
public abstract class MyAsyncTask2<Params, Progress, Result> {

    protected abstract Result doInBackground2(Params... params);

    protected void onPostExecute2(Result result) {
    }

    @SafeVarargs
    public final void execute2(final Params... params) {
        // The whole params array, Executor included, still reaches doInBackground2:
        // execute2(executor, x) runs on that executor and the subclass sees both values.
        Executor executor = params.length > 0 && params[0] instanceof Executor
                ? (Executor) params[0] : AsyncTask.THREAD_POOL_EXECUTOR;
        new AsyncTask<Void, Progress, Result>() {
            @Override
            protected Result doInBackground(Void... nothing) {
                return doInBackground2(params);
            }

            @Override
            protected void onPostExecute(Result result) {
                onPostExecute2(result);
            }
        }.executeOnExecutor(executor);
    }
}
