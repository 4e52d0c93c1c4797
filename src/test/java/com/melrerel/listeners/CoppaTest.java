/*
 * Tests that OnCoppaReciever, given a coppa_screen activity name and a coppa_link, posts a silent
 * notice under id 0. Tapping that notice goes through PushOpenIntentService and opens the named
 * activity with the link. The test replays the tap by taking the saved intent from the notice's
 * PendingIntent and starting the service with it by hand.
 */
package com.melrerel.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melrerel.SdkTestSupport;
import com.melrerel.push.PushOpenIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoppaTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void theCoppaNoticeIsPostedAndItsTapOpensTheCoppaScreen() throws Exception {
        Intent intent = new Intent().putExtra("coppa_screen", SdkTestSupport.DEFAULT_ACTIVITY)
                .putExtra("coppa_link", "http://example.test/privacy");
        new OnCoppaReciever().onReceive(sdk.app, intent);

        NotificationManager notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("CoPPA Alert", shadowOf(notice).getContentTitle().toString());
        assertTrue(shadowOf(notice).getContentText().toString().startsWith("Multiple messaging service was requested"));
        // The notice is expected to carry no sound.
        assertNull(notice.sound);

        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        // Starts the service with flags 0 and start id 1, as Android would when the notice is
        // tapped.
        Robolectric.buildService(PushOpenIntentService.class, tapped).create().startCommand(0, 1);
        // A lambda cannot assign a local variable, so it stores the intent it finds in this
        // one-slot array. The test polls because the activity is started asynchronously.
        Intent[] screens = new Intent[1];
        SdkTestSupport.waitFor(() -> (screens[0] = shadowOf(sdk.app).getNextStartedActivity()) != null);
        Intent screen = screens[0];
        assertEquals(SdkTestSupport.DEFAULT_ACTIVITY, screen.getComponent().getClassName());
        assertEquals("http://example.test/privacy", screen.getStringExtra("coppa_link"));
    }
}
