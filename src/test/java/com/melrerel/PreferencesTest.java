/*
 * Checks that opt-outs and quiet time reach the server's device record and the SDK's local
 * getters. The SDK starts before each test. Each call's boolean result, the attribute the server
 * received and the local value are checked together.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.iid.InstanceID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void optOutsReachTheServerAndTheLocalValues() throws Exception {
        // Opting out with false is sent as "0", and opting in with true as "1".
        assertTrue(Melrerel.OptOut(Melrerel.OptOutValues.SOUND, false));
        assertEquals("0", sdk.device().attributes.getString("sound"));
        assertFalse(Melrerel.getSoundEnableValue());

        assertTrue(Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true));
        assertEquals("1", sdk.device().attributes.getString("inbox"));
        assertTrue(Melrerel.getInboxEnableValue());

        // Turning push off sends an empty token. Turning it back on sends the InstanceID token for
        // sender 123456789, the same number as google_pid in the settings.
        assertTrue(Melrerel.OptOut(Melrerel.OptOutValues.PUSH, false));
        assertEquals("", sdk.device().attributes.getString("pushToken"));
        assertFalse(Melrerel.getPushEnableValue());
        assertTrue(Melrerel.OptOut(Melrerel.OptOutValues.PUSH, true));
        assertEquals(InstanceID.getInstance(sdk.app).getToken("123456789", "GCM", null), sdk.device().attributes.getString("pushToken"));
        assertTrue(Melrerel.getPushEnableValue());

        // Feedback and badge are never changed here and still read as enabled.
        assertTrue(Melrerel.getFeedbackEnableValue());
        assertTrue(Melrerel.getBadgeEnableValue());
    }

    @Test
    public void quietTimeIsSentAndKept() throws Exception {
        // The quiet window is sent as quiet_from and quiet_to. It is also kept locally as the
        // custom fields startQuietTime and endQuietTime.
        assertTrue(Melrerel.SetQuietTime("quiet", "22:00", "07:00"));
        assertEquals("22:00", sdk.device().attributes.getString("quiet_from"));
        assertEquals("07:00", sdk.device().attributes.getString("quiet_to"));
        assertEquals("22:00", MelrerelManager.getCustomFieldString("startQuietTime"));
        assertEquals("07:00", MelrerelManager.getCustomFieldString("endQuietTime"));
    }
}
