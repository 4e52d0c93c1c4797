/*
 * Robolectric tests of the device alias against the server run by the SdkTestSupport rule, whose
 * device record lists the requests it got by name. One test checks the synchronous set, cached
 * read, cache clear and remove. The other drives the same steps through AliasInvocationClass and
 * its callback.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrerel.asyncs.alias.AliasInvocationClass;
import com.melrerel.asyncs.alias.DeviceAliasCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliasTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void aliasIsSetReadFromCacheOrServerAndRemoved() throws Exception {
        // Counting before the calls makes the later check compare only the sets this test caused.
        int sets = sdk.device().received("set").size();
        assertTrue(Melrerel.setDeviceAlias("bob"));
        assertEquals("bob", sdk.device().attributes.getString("alias"));
        // Unchanged alias and cached reads skip the server.
        assertTrue(Melrerel.setDeviceAlias("bob"));
        assertEquals("bob", Melrerel.getDeviceAlias());
        // Two setDeviceAlias calls with the same value raise the server's set count by exactly
        // one.
        assertEquals(sets + 1, sdk.device().received("set").size());
        assertEquals(0, sdk.device().received("get").size());

        assertTrue(Melrerel.cleanAliasCache());
        assertEquals("bob", Melrerel.getDeviceAlias());
        // Once the cache is cleared, a single read costs exactly one server get.
        assertEquals(1, sdk.device().received("get").size());

        assertTrue(Melrerel.removeDeviceAlias());
        assertEquals("", sdk.device().attributes.getString("alias"));
        // A removed alias is kept on the server as an empty string, and that is what the read
        // returns.
        assertEquals("", Melrerel.getDeviceAlias());
    }

    @Test
    public void aliasInvocationClassAnswersTheCallback() throws Exception {
        final List<Object> results = new ArrayList<>();
        DeviceAliasCallback callback = new DeviceAliasCallback() {
            public void SetAliasCallback(Boolean result) {
                results.add(result);
            }

            public void GetAliasCallback(String result) {
                results.add(result);
            }

            public void RemoveAliasCallback(Boolean result) {
                results.add(result);
            }

            public void ClearAliasCacheCallback(Boolean result) {
                results.add(result);
            }
        };

        // Each call waits until the callback has added its result before the next starts, so the
        // list order matches the call order.
        AliasInvocationClass.setDeviceAliasAsync(callback, "carol");
        SdkTestSupport.waitFor(() -> results.size() == 1);
        AliasInvocationClass.clearDeviceAliasAsync(callback);
        SdkTestSupport.waitFor(() -> results.size() == 2);
        AliasInvocationClass.getDeviceAliasAsync(callback);
        SdkTestSupport.waitFor(() -> results.size() == 3);
        AliasInvocationClass.removeDeviceAliasAsync(callback);
        SdkTestSupport.waitFor(() -> results.size() == 4);

        // The list holds set true, clear true, "carol" read back after the clear, and remove true.
        assertEquals("[true, true, carol, true]", results.toString());
        assertEquals("", sdk.device().attributes.getString("alias"));
    }
}
