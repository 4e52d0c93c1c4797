/*
 * Checks that foreground and background reports go out only at the first onStart and the last
 * onStop. The SDK starts before each test, which already sends one activation. Extra starts and
 * stops in between must add no reports. The background report carries the time spent in whole
 * seconds.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void onlyTheFirstStartAndTheLastStopAreReported() throws Exception {
        // Only the start in setup has been reported so far.
        final List<Object> activations = sdk.device().received("activation");
        assertEquals(1, activations.size());

        // The first onStart after setup adds the second activation. The second onStart adds none.
        Melrerel.onStart();
        SdkTestSupport.waitFor(() -> sdk.device().received("activation").size() == 2);
        Melrerel.onStart();
        // Waiting over a second makes timeSpent at least 1.
        Thread.sleep(1100);
        // The first onStop balances the second onStart and sends nothing. The second onStop sends
        // the third activation.
        Melrerel.onStop();
        Melrerel.onStop();
        SdkTestSupport.waitFor(() -> sdk.device().received("activation").size() == 3);

        // The time since Setup's start, in whole seconds.
        JSONObject background = (JSONObject) sdk.device().received("activation").get(2);
        assertTrue(background.getLong("timeSpent") >= 1);
        // After a further pause the count is still 3, so neither stop was reported twice.
        Thread.sleep(200);
        assertEquals(3, sdk.device().received("activation").size());
    }
}
