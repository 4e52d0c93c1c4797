package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() {
        sdk.server.stop();
    }

    @Test
    public void initAsyncRegistersTheDeviceAndTellsTheObserver() throws Exception {
        final List<Boolean> told = new ArrayList<>();
        sdk.startSdk(SdkTestSupport.APP_KEY, new MelrerelObserver() {
            @Override
            public void onRegistrationCompleted(boolean ready) {
                told.add(ready);
            }

            @Override
            public void onMessagesUpdateCompleted() {
            }
        });

        assertEquals("[true]", told.toString());
        assertTrue(Melrerel.isReady());
        assertEquals("42", Melrerel.getMelrerelAppID());
        JSONObject registration = (JSONObject) sdk.device().received("register").get(0);
        assertTrue(registration.getString("pushToken").startsWith("123456789:"));
        assertEquals(1, sdk.device().received("activation").size());
    }
}
