/*
 * Tests PushActions directly. Background actions from a bgActions extra change the tags and custom
 * fields seen through sdk.device(). A foreground action reports the open and opens the app's
 * default activity, but only when its first argument is true.
 */
package com.melrerel.push.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melrerel.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushActionsTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void backgroundActionsSetTagsAndFields() throws Exception {
        Intent intent = new Intent().putExtra("bgActions", "["
                + "{\"type\":\"tag\",\"todo\":\"set\",\"name\":\"vip\",\"value\":\"\"},"
                + "{\"type\":\"custom\",\"todo\":\"set\",\"name\":\"color\",\"value\":\"blue\"},"
                + "{\"type\":\"custom\",\"todo\":\"inc\",\"name\":\"score\",\"value\":\"2\"}]");
        // The three actions reach the server asynchronously, so the test polls until all three
        // have landed.
        PushActions.checkActionsInIntentExtras(intent);

        SdkTestSupport.waitFor(() -> sdk.device().tags.contains("vip") && sdk.device().attributes.has("color")
                && sdk.device().attributes.has("score"));
        assertEquals("blue", sdk.device().attributes.getString("color"));
        // Incrementing the field score by 2 when it has no value yet gives 2, stored as a number.
        assertEquals(2, sdk.device().attributes.getLong("score"));
    }

    @Test
    public void aForegroundActionReportsTheOpenAndOpensTheApp() throws Exception {
        // With false, no activity is started.
        PushActions.checkForgroundFromPayload(false, 41, sdk.app, "button");
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        PushActions.checkForgroundFromPayload(true, 41, sdk.app, "button");
        SdkTestSupport.waitFor(() -> sdk.device().received("push_open").size() == 1);
        JSONObject report = (JSONObject) sdk.device().received("push_open").get(0);
        // The push_open report carries the id 41 and the type button that were passed in.
        assertEquals(41, report.getLong("id"));
        assertEquals("button", report.getString("type"));
        assertEquals(SdkTestSupport.DEFAULT_ACTIVITY, shadowOf(sdk.app).getNextStartedActivity().getComponent().getClassName());
    }
}
