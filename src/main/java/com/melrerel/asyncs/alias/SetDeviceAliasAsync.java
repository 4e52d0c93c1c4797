/*
 * Sets the device alias through the MelrerelAliasAPI singleton on a worker thread and passes the
 * Boolean outcome to SetAliasCallback on the main thread.
 */
package com.melrerel.asyncs.alias;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.melrerel.api.alias.MelrerelAliasAPI;
import com.melrerel.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetDeviceAliasAsync extends AsyncTask<String, Void, Boolean> {
    private DeviceAliasCallback delegate = null;
    String aliasToSet = "";

    public SetDeviceAliasAsync(DeviceAliasCallback delegate) {
        this.delegate = delegate;
    }

    public void setAlias(String aliasToSet) {
        // The field is stored before either start path, because doInBackground reads it instead of
        // its params; the execute() branch passes no argument and still sets the given alias.
        this.aliasToSet = aliasToSet;
        if (Utils.checkForParallelExecutionCapability())
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.aliasToSet);
        else
            execute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params is ignored here; the value comes from the aliasToSet field.
        return MelrerelAliasAPI.getInstance().setDeviceAlias(aliasToSet);
    }

    protected void onPostExecute(Boolean result) {
        Utils.Log("SetDeviceAliasAsync result : " + result);
        // With a null delegate the result is only logged.
        if (delegate != null) delegate.SetAliasCallback(result);
    }
}
