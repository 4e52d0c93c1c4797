/*
 * Reads the device alias through the MelrerelAliasAPI singleton on a worker thread and hands the
 * String to GetAliasCallback on the main thread.
 */
package com.melrerel.asyncs.alias;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GetDeviceAliasAsync extends AsyncTask<Void, Void, String> {
    DeviceAliasCallback delegate = null;

    public GetDeviceAliasAsync(DeviceAliasCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Each instance can be started only once; the thread pool is used when the capability check
     * returns true, otherwise execute().
     */
    public void getAlias() {
        if (Utils.checkForParallelExecutionCapability())
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return MelrerelAliasAPI.getInstance().getDeviceAlias();
    }

    protected void onPostExecute(String alias) {
        Utils.Log("GetDeviceAliasAsync result : " + alias);
        // With a null delegate the alias is only logged.
        if (delegate != null) delegate.GetAliasCallback(alias);
    }
}
