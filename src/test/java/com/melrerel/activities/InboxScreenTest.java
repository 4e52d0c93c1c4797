package com.melrerel.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrerel.Melrerel;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;
import com.melrerel.widgets.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InboxScreenTest {

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        sdk = new SdkTestSupport();
        sdk.settings.getJSONArray("messages")
                .put(new JSONObject().put("id", 1).put("link", "http://example.test/1").put("title", "First").put("desc", "one").put("postDate", "2026-12-01T10:00:00"))
                .put(new JSONObject().put("id", 2).put("link", "http://example.test/2").put("title", "Second").put("desc", "two").put("postDate", "2026-12-02T10:00:00"));
        sdk.writeSettings();
        sdk.startSdk(SdkTestSupport.APP_KEY, null);
    }

    @After
    public void tearDown() {
        sdk.server.stop();
    }

    @Test
    public void showInboxListsTheServersMessages() throws Exception {
        Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true);
        Melrerel.ShowInbox();
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        ActivityController<Inbox> controller = Robolectric.buildActivity(Inbox.class, started).setup();
        final Inbox inbox = controller.get();
        final PullToRefreshListView list = inbox.findViewById(R.id.melrerel_default_inbox_list);
        SdkTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("Second", ((TextView) first.findViewById(R.id.melrerel_default_inbox_message_title)).getText().toString());
    }
}
