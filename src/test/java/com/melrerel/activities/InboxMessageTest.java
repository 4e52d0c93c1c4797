package com.melrerel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InboxMessageTest {

    private SdkTestSupport sdk;
    private ServerSocket reachableHost;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        sdk = new SdkTestSupport();
        sdk.settings.getJSONArray("messages")
                .put(new JSONObject().put("id", 1).put("link", "http://example.test/1").put("title", "First").put("desc", "one").put("postDate", "2026-12-01T10:00:00"));
        sdk.writeSettings();
        sdk.startSdk(SdkTestSupport.APP_KEY, null);
        reachableHost = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        sdk.server.stop();
        reachableHost.close();
    }

    @Test
    public void openMelrerelMessageLoadsItAndMarksItRead() throws Exception {
        Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true);
        MelrerelManager.getMessages("");
        Melrerel.openMelrerelMessage(Melrerel.getMessageByID(1));
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, started).setup().get();
        final WebView webView = screen.findViewById(R.id.melrerel_default_inbox_message_webview);
        SdkTestSupport.waitFor(() -> "http://example.test/1".equals(shadowOf(webView).getLastLoadedUrl()) && Melrerel.getMessageByID(1).isRead());
        assertEquals(1, sdk.device().received("rich_open").size());
    }
}
