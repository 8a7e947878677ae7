package app.cnc;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The app's background task: an AsyncTask whose work may be written as doInBackground,
 * loadInBackground or runInBackground, and whose result may be taken in onPostExecute or onResult.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** One shared pool, known under the names the callers use. */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor DEFAULT_EXECUTOR = EXECUTOR;
    public static final Executor THREAD_POOL_EXECUTOR = EXECUTOR;
    public static final Executor executor = EXECUTOR;

    @Override
    protected Result doInBackground(Params... params) {
        return loadInBackground(params);
    }

    protected Result loadInBackground(Params... params) {
        return (Result) runInBackground(params);
    }

    protected Object runInBackground(Object[] params) {
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
    }

    protected void onResult(Object result) {
    }

    public final BackgroundTask<Params, Progress, Result> execute(Executor exec) {
        return executeOn(exec);
    }

    public final BackgroundTask<Params, Progress, Result> executeOn(Executor exec) {
        executeOnExecutor(exec, (Params[]) null);
        return this;
    }
}
