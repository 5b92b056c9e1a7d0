package ir.zallenix.haminja.common;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

/**
 * Keeps only a weak reference to the activity, so a running task does not hold a closed screen.
 * onPostExecute should check canContinue() before it touches any view.
 */
public abstract class MyAsyncTask extends AsyncTask<Object, Void, Object> {
    private final WeakReference<FragmentActivity> activity;

    public MyAsyncTask(FragmentActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * False once the activity is gone, finishing or destroyed, or the task was cancelled.
     */
    public boolean canContinue() {
        FragmentActivity act = activity.get();
        return act != null && !act.isFinishing() && !act.isDestroyed() && !isCancelled();
    }

    @Override
    protected abstract Object doInBackground(Object... params);
}
