/*
 * Checks that the app_conf display_last setting limits how many push notifications stay posted,
 * and that the oldest ones are removed first.
 */
package com.melrerel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.melrerel.SdkTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The display limit is read once per process, when the first push is shown. */
@RunWith(RobolectricTestRunner.class)
public class DisplayLimitTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        // The limit is written into the settings before startSdk runs, because the class comment
        // says it is read only once per process.
        sdk.settings.getJSONObject("app_conf").put("display_last", 2);
        sdk.writeSettings();
        sdk.startSdk();
    }

    @Test
    public void onlyTheLastPushesStayShown() {
        PushReceiptTest.deliver(PushReceiptTest.push("21", "One", "1"));
        PushReceiptTest.deliver(PushReceiptTest.push("22", "Two", "2"));
        PushReceiptTest.deliver(PushReceiptTest.push("23", "Three", "3"));

        NotificationManager notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three pushes with a limit of 2 leave only 22 and 23. Each notification id is the push's
        // p value, so the first push, 21, must be gone.
        assertEquals(2, shadowOf(notifications).size());
        assertNull(shadowOf(notifications).getNotification(21));
    }
}
