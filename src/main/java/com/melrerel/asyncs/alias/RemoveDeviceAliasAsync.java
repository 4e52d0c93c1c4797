/*
 * Removes the device alias through the MelrerelAliasAPI singleton on a worker thread and passes
 * the Boolean outcome to RemoveAliasCallback on the main thread.
 */
package com.melrerel.asyncs.alias;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RemoveDeviceAliasAsync extends AsyncTask<Void, Void, Boolean> {
    DeviceAliasCallback delegate = null;

    public RemoveDeviceAliasAsync(DeviceAliasCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Each instance can be started only once; the thread pool is used when the capability check
     * returns true, otherwise execute().
     */
    public void removeAlias() {
        if (Utils.checkForParallelExecutionCapability())
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return MelrerelAliasAPI.getInstance().removeDeviceAlias();
    }

    protected void onPostExecute(Boolean result) {
        Utils.Log("RemoveDeviceAliasAsync result : " + result);
        // With a null delegate the result is only logged.
        if (delegate != null) delegate.RemoveAliasCallback(result);
    }
}
