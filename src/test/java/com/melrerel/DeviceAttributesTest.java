/*
 * Robolectric test of the device attribute getters against the SdkTestSupport server. It checks
 * which attributes are answered with no server request and which cost one get each, and in what
 * order those requests arrive.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAttributesTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    @Test
    public void attributesComeFromTheRegistrationCacheElseFromTheServer() throws Exception {
        assertEquals(Build.VERSION.RELEASE, Melrerel.getDeviceOsName());
        assertEquals(Build.MODEL, Melrerel.getHardwareType());
        assertEquals(Locale.getDefault().toString(), Melrerel.getDeviceLocale());
        assertEquals(sdk.device().attributes.getString("resolution"), Melrerel.getDeviceResolution());
        assertEquals("2.7.2", Melrerel.getDeviceSdkVersion());
        assertEquals("42", Melrerel.getMelrerelAppID());
        // None of the six reads above sent a get to the server.
        assertEquals(0, sdk.device().received("get").size());

        // Not cached as text: asked from the server, which keeps Android's platform as code 1.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), Melrerel.getDeviceOsNumber());
        assertEquals("Android", Melrerel.getDevicePlatform());
        assertEquals(sdk.device().attributes.get("density").toString(), Melrerel.getDeviceDensity());
        List<String> asked = new ArrayList<>();
        // Each recorded get request is a JSON array whose first item is the attribute name asked
        // for.
        for (Object names : sdk.device().received("get")) {
            asked.add(((JSONArray) names).getString(0));
        }
        // Three calls gave exactly three gets, in call order.
        assertEquals("[osNumber, platform, density]", asked.toString());

        // The country is asked for by its own name, not answered from the cached time zone.
        assertEquals(Locale.getDefault().getCountry(), Melrerel.getDeviceCountry());
        // Index 3 is the fourth get, the one after the three above.
        assertEquals("countryCode", ((JSONArray) sdk.device().received("get").get(3)).getString(0));
    }
}
