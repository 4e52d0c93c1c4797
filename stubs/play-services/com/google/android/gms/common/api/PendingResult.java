// Stand-in for Google Play Services: a call whose result is already known.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns at once; the real await blocks until the call completes.
     */
    public R await() {
        return result;
    }
}
