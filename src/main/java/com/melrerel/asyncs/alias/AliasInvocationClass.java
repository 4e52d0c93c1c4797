/*
 * Static entry points for the four alias operations: each builds a new task around the caller's
 * callback and starts it at once, so results arrive later through that callback, not as return
 * values.
 */
package com.melrerel.asyncs.alias;

public class AliasInvocationClass {
    public static void getDeviceAliasAsync(DeviceAliasCallback delegate) {
        new GetDeviceAliasAsync(delegate).getAlias();
    }

    public static void setDeviceAliasAsync(DeviceAliasCallback delegate, String aliasToSet) {
        new SetDeviceAliasAsync(delegate).setAlias(aliasToSet);
    }

    public static void removeDeviceAliasAsync(DeviceAliasCallback delegate) {
        new RemoveDeviceAliasAsync(delegate).removeAlias();
    }

    public static void clearDeviceAliasAsync(DeviceAliasCallback delegate) {
        new ClearAliasCacheAsync(delegate).clearAliasCache();
    }
}
