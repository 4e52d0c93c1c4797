/*
 * Checks device registration through initAsync. The observer records each registration outcome,
 * and the tests compare it with the ready state, the app ID and the requests the server received.
 * A wrong app key leaves the SDK not ready. After that, each call that would reach the server
 * returns false, null or zero and sends nothing, even after Setup runs with the right key.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    /**
     * Holds one entry per onRegistrationCompleted call, in call order.
     */
    private final List<Boolean> told = new ArrayList<>();
    private final MelrerelObserver observer = new MelrerelObserver() {
        @Override
        public void onRegistrationCompleted(boolean ready) {
            told.add(ready);
        }

        @Override
        public void onMessagesUpdateCompleted() {
        }
    };

    @Test
    public void initAsyncRegistersTheDeviceAndTellsTheObserver() throws Exception {
        // Fields added before the start go out in the register request. The date token, the
        // numeric value and the empty value show three different outcomes.
        Melrerel.addCustomFieldToRegistration("level", 3);
        Melrerel.addCustomFieldToRegistration("signup", "apx_current_date");
        Melrerel.addCustomFieldToRegistration("empty", "");

        sdk.startSdk(SdkTestSupport.APP_KEY, null, observer);

        // Exactly one callback, reporting success.
        assertEquals("[true]", told.toString());
        assertTrue(Melrerel.isReady());
        // The app ID is the id from app_conf, 42.
        assertEquals("42", Melrerel.getMelrerelAppID());
        JSONObject registration = (JSONObject) sdk.device().received("register").get(0);
        // The push token begins with the google_pid number followed by a colon.
        assertTrue(registration.getString("pushToken").startsWith("123456789:"));
        // Starting the SDK also sends one activation.
        assertEquals(1, sdk.device().received("activation").size());
        // Registration fields reach the server and the local store; the date token becomes today.
        JSONObject customFields = registration.getJSONObject("customFields");
        assertEquals(3, customFields.getInt("level"));
        // The date token becomes today's date in year-month-day form, followed by the T separator.
        assertTrue(customFields.getString("signup").startsWith(new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date())));
        // A field with an empty string value is left out of the request.
        assertFalse(customFields.has("empty"));
        assertEquals(3, MelrerelManager.getCustomFieldInt("level"));
    }

    @Test
    public void theNonSecureUrlHasOneSchemeAndOneSlash() {
        // The expected value has a single scheme and single slashes between host and path
        // segments.
        assertEquals("http://saas.melrerel.com/api/v3/device", MelrerelManager.GetUrlNonSecure());
    }

    @Test
    public void aWrongAppKeyLeavesTheSdkNotReady() throws Exception {
        sdk.startSdk("not-the-app-key", null, observer);

        // One callback reporting failure, and the server has received nothing for this device.
        assertEquals("[false]", told.toString());
        assertFalse(Melrerel.isReady());
        assertTrue(sdk.device().received.isEmpty());

        // Not ready, nothing goes to the server even with the right key.
        Melrerel.Setup(SdkTestSupport.APP_KEY, SdkTestSupport.APP_SECRET, SdkTestSupport.DEFAULT_ACTIVITY, true, new Configuration() {
        });
        assertFalse(Melrerel.setDeviceAlias("bob"));
        assertFalse(Melrerel.addTagsToDevice(new ArrayList<>(Arrays.asList("a"))));
        assertNull(Melrerel.getTagList());
        assertFalse(Melrerel.increaseInAppPayment(2f));
        // The purchase count stays 0 because the increase above was refused.
        assertEquals(0, Melrerel.getNumProductPurchased().intValue());
        assertFalse(MelrerelManager.getClient().increaseNumericCustomField("score", 1));
        assertTrue(sdk.device().received.isEmpty());
    }
}
