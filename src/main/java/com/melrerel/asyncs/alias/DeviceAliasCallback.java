/*
 * Receives alias task results; each task calls only the method for its own operation.
 */
package com.melrerel.asyncs.alias;

public interface DeviceAliasCallback {
    void SetAliasCallback(Boolean result);

    void GetAliasCallback(String result);

    void RemoveAliasCallback(Boolean result);

    void ClearAliasCacheCallback(Boolean result);
}
