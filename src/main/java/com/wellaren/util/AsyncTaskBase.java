package com.wellaren.util;

import android.os.AsyncTask;

/**
 * A task run on AsyncTask's default serial executor, so tasks run one after another in the order
 * they are started. status tells whether it is waiting, running or finished.
 */
public abstract class AsyncTaskBase {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    public volatile TaskStatus status = TaskStatus.PENDING;

    private final AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
        @Override
        protected void onPreExecute() {
            AsyncTaskBase.this.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            return AsyncTaskBase.this.doInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            status = TaskStatus.FINISHED;
            AsyncTaskBase.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            status = TaskStatus.FINISHED;
            AsyncTaskBase.this.onCancelled();
        }
    };

    public final void execute(Void... params) {
        status = TaskStatus.RUNNING;
        task.execute(params);
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
