/*
 * Checks the inbox data calls against messages the server holds. Each test begins with messages 1
 * and 2 written to the server settings before the SDK starts, and with the inbox opted in. The
 * tests then check three things: what the local store keeps after fetching, how reads and deletes
 * move the counters, and that an entry that cannot be parsed does not drop its neighbours. The
 * custom inbox stays off throughout, so any fetch here is made directly through MelrerelManager.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxDataTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Before
    public void setUp() throws Exception {
        sdk.addMessage(1, "First");
        sdk.addMessage(2, "Second");
        sdk.startSdk();
        Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true);
    }

    @Test
    public void theCustomInboxIsNotLicensed() {
        // Inbox opt-in alone does not enable the custom inbox, and no messages request has been
        // made yet, so index 0 of that list belongs to the first fetch below.
        assertNull(Melrerel.getInboxMessages());
        assertFalse(Melrerel.isCustomInboxEnabled());
        assertTrue(sdk.device().received("messages").isEmpty());
    }

    @Test
    public void messagesAreFetchedCountedAndDeleted() throws Exception {
        // After the fetch, the stored last ID is the newest ID fetched, 2.
        assertEquals(2, MelrerelManager.getMessages(MelrerelManager.getLastMessageID_V3()).size());
        assertEquals("2", MelrerelManager.getLastMessageID_V3());
        assertEquals("Second", Melrerel.getMessageByID(2).getTitle());
        // Both messages start unread: 2 unread, 0 read.
        assertEquals(2, Melrerel.getUnreadMessages());
        assertEquals(0, Melrerel.getReadMessages());

        // Deleting message 1 moves it from unread to read, so the counts go from 2 and 0 to 1 and
        // 1.
        Melrerel.deleteMessage(1);
        assertTrue(Melrerel.getMessageByID(1).isDeleted());
        assertEquals(1, Melrerel.getUnreadMessages());
        assertEquals(1, Melrerel.getReadMessages());

        // Only newer messages come from the server; deleted ones stay out.
        sdk.addMessage(3, "Third");
        assertEquals(new TreeSet<>(java.util.Arrays.asList(2L, 3L)),
                new TreeSet<>(MelrerelManager.getMessages(MelrerelManager.getLastMessageID_V3()).keySet()));
        // Index 1 is the second messages request, the one made at the line above; it asks from
        // last_id 2.
        assertEquals("2", ((org.json.JSONObject) sdk.device().received("messages").get(1)).getString("last_id"));
    }

    @Test
    public void aNewestEntryThatDoesNotParseLeavesTheOthers() throws Exception {
        // The newest entry has no post date.
        sdk.settings.getJSONArray("messages").put(new org.json.JSONObject().put("id", 3).put("link", "http://example.test/3")
                .put("title", "Third").put("desc", "Third text"));
        sdk.writeSettings();
        // Fetching from "0" still yields 1 and 2 although entry 3 comes last in the list.
        assertEquals(new TreeSet<>(java.util.Arrays.asList(1L, 2L)),
                new TreeSet<>(MelrerelManager.getMessages("0").keySet()));
    }
}
