/*
 * Checks the InboxMessage screen in four cases: opened from the inbox, opened from a notification,
 * opened for a deleted message, and handed a second notification. Setup stores message 1 through a
 * fetch, so lookups by ID find it. It also holds a local socket on port 80 for the server host's
 * reachability check. The tests watch the web view's loaded URL, the visibility of the error view,
 * the activities started next and the rich_open and push_open requests. Most results arrive on
 * background work, so the tests wait on the main looper rather than asserting at once.
 */
package com.melrerel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;
import com.melrerel.inbox.Message;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InboxMessageTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    // The server's host name is mapped to this machine (src/test/resources/hosts); this answers
    // the reachability check on its port.
    private ServerSocket serverHost;

    @Before
    public void setUp() throws Exception {
        // The message must be in the settings before the SDK starts, and the fetch stores it
        // locally.
        sdk.addMessage(1, "First");
        sdk.startSdk();
        Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true);
        MelrerelManager.getMessages(MelrerelManager.getLastMessageID_V3());
        // A backlog of 50 on the loopback address.
        serverHost = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        // Closing frees port 80 so the next test can bind it again.
        serverHost.close();
    }

    /**
     * Opens the message the way an app does. openMelrerelMessage starts an activity on the
     * application, and that intent builds the screen through create, start and resume.
     */
    private InboxMessage open(Message message) {
        Melrerel.openMelrerelMessage(message);
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        return Robolectric.buildActivity(InboxMessage.class, started).setup().get();
    }

    @Test
    public void openMelrerelMessageLoadsItAndMarksItRead() throws Exception {
        InboxMessage screen = open(Melrerel.getMessageByID(1));
        final WebView webView = screen.findViewById(R.id.melrerel_default_inbox_message_webview);

        // A one-element array lets the anonymous client count, since a local captured by it must
        // be effectively final.
        final int[] pagesLoaded = {0};
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                pagesLoaded[0]++;
            }
        });
        // One simulated successful load fires onReceivedTitle once, so the count below is 1.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        // Marking the message read happens in the background, so the test waits for it.
        SdkTestSupport.waitFor(() -> Melrerel.getMessageByID(1).isRead());
        assertEquals("http://example.test/1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, pagesLoaded[0]);
        // Opening from the inbox reports rich_open with ID 1 and no push_open.
        assertEquals(1L, ((JSONObject) sdk.device().received("rich_open").get(0)).getLong("id"));
        assertEquals(0, sdk.device().received("push_open").size());
    }

    @Test
    public void aMessageNotYetStoredIsFetchedWithoutHoldingTheMainThread() throws Exception {
        // The messages request count before the screen opens, so the wait below detects a new
        // fetch.
        int fetches = sdk.device().received("messages").size();
        // Message 2 is neither stored nor on the server yet, so the screen has to fetch it.
        Intent fromNotification = new Intent(sdk.app, InboxMessage.class)
                .putExtra("OPENED_FROM_NOTIFICATION", true)
                .putExtra("messageId", 2L)
                .putExtra("hasMessage", true);
        InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, fromNotification).setup().get();
        final WebView webView = screen.findViewById(R.id.melrerel_default_inbox_message_webview);
        SdkTestSupport.waitFor(() -> sdk.device().received("messages").size() > fetches);
        // Message 2 is added only after the screen's first fetch, so only a later fetch can find
        // it.
        sdk.addMessage(2, "Second");

        long start = System.currentTimeMillis();
        // Handling the inbox-update broadcast and idling the main looper must take under 500 ms,
        // so the refetch has to run off the main thread.
        sdk.app.sendBroadcast(new Intent("MELREREL_INBOX_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 500);

        // The later fetch finds message 2, and the web view loads its link.
        SdkTestSupport.waitFor(() -> "http://example.test/2".equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void aDeletedMessageShowsTheErrorView() throws Exception {
        // The message is looked up before the delete because open needs the object.
        Message message = Melrerel.getMessageByID(1);
        Melrerel.deleteMessage(1);
        final InboxMessage screen = open(message);

        // A deleted message shows the error view and sends no rich_open.
        SdkTestSupport.waitFor(() -> screen.findViewById(R.id.melrerel_default_inbox_message_error_message).getVisibility() == View.VISIBLE);
        assertEquals(0, sdk.device().received("rich_open").size());
    }

    @Test
    public void aSecondNotificationHandsOnItsOwnExtras() throws Exception {
        // The SDK is started again, this time with the default activity as the push-open activity.
        sdk.startSdk(SdkTestSupport.APP_KEY, SdkTestSupport.DEFAULT_ACTIVITY, null);
        Intent first = new Intent(sdk.app, InboxMessage.class).putExtra("OPENED_FROM_NOTIFICATION", true)
                .putExtra("messageId", 6L).putExtra("hasMessage", false).putExtra("title", "first");
        ActivityController<InboxMessage> controller = Robolectric.buildActivity(InboxMessage.class, first).setup();
        // For a notification without content, the screen starts another activity carrying the
        // intent's title.
        assertEquals("first", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("title"));

        // A copy of the first intent with a new ID and title. Pause, new intent and resume deliver
        // it to the running screen, which must hand on the second title, not the first.
        Intent second = new Intent(first).putExtra("messageId", 7L).putExtra("title", "second");
        controller.pause().newIntent(second).resume();
        assertEquals("second", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void anEmptyMessageFromANotificationReportsThePushOpen() throws Exception {
        Intent fromNotification = new Intent(sdk.app, InboxMessage.class)
                .putExtra("OPENED_FROM_NOTIFICATION", true)
                .putExtra("messageId", 5L)
                .putExtra("hasMessage", false);
        InboxMessage screen = Robolectric.buildActivity(InboxMessage.class, fromNotification).setup().get();

        SdkTestSupport.waitFor(() -> sdk.device().received("push_open").size() == 1);
        // push_open carries the notification's message ID, 5.
        assertEquals(5L, ((JSONObject) sdk.device().received("push_open").get(0)).getLong("id"));
        // The screen closes to the app's default activity.
        assertEquals(SdkTestSupport.DEFAULT_ACTIVITY, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
