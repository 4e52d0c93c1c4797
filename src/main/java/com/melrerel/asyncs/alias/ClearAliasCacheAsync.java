/*
 * Clears the alias cache through the MelrerelAliasAPI singleton on a worker thread and passes the
 * Boolean outcome to ClearAliasCacheCallback on the main thread.
 */
package com.melrerel.asyncs.alias;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClearAliasCacheAsync extends AsyncTask<Void, Void, Boolean> {
    DeviceAliasCallback delegate = null;

    public ClearAliasCacheAsync(DeviceAliasCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Each instance can be started only once, as AsyncTask allows; the thread pool is used when
     * the capability check returns true, otherwise plain execute().
     */
    public void clearAliasCache() {
        if (Utils.checkForParallelExecutionCapability())
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return MelrerelAliasAPI.getInstance().cleanAliasCache();
    }

    protected void onPostExecute(Boolean result) {
        Utils.Log("ClearAliasCacheAsync result: " + result);
        // A null delegate is allowed; the result is then only logged.
        if (delegate != null) delegate.ClearAliasCacheCallback(result);
    }
}
