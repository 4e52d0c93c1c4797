/*
 * Checks the Inbox list screen that ShowInbox opens: row order, the header title, row and button
 * clicks, date display, long-press delete, pull-to-refresh and the empty state. showInbox starts
 * the SDK, opts into the inbox, builds the started activity and waits until the adapter holds the
 * expected number of rows. Messages must be written to the server settings before showInbox,
 * because rows come from that first fetch. The touch helper sends only a down and an up event, so
 * its result depends on how far those two points lie apart.
 */
package com.melrerel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melrerel.Melrerel;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;
import com.melrerel.widgets.PullToRefreshListView;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxScreenTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    /**
     * Set by showInbox, then used by the helpers and the tests.
     */
    private Inbox inbox;
    private PullToRefreshListView list;

    private void showInbox(int expectedRows) throws Exception {
        sdk.startSdk();
        Melrerel.OptOut(Melrerel.OptOutValues.INBOX, true);
        Melrerel.ShowInbox();
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        inbox = Robolectric.buildActivity(Inbox.class, started).setup().get();
        list = inbox.findViewById(R.id.melrerel_default_inbox_list);
        // populateItems runs only after the wait, so getChildAt returns rows holding the fetched
        // data.
        SdkTestSupport.waitFor(() -> list.getAdapter().getCount() == expectedRows);
        shadowOf(list).populateItems();
    }

    /**
     * A down event, then an up event 300 ms later at x 10. From 5 to 300 is a downward pull of 295
     * px. Equal Y values make a tap.
     */
    private void touch(float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /**
     * row is a child index among the visible rows, not an adapter position.
     */
    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.melrerel_default_inbox_message_title)).getText().toString();
    }

    @Test
    public void showInboxListsTheServersMessagesAndOpensThem() throws Exception {
        sdk.addMessage(1, "First");
        sdk.addMessage(2, "Second");
        showInbox(2);

        // The newest message is on top: message 2, then message 1.
        assertEquals("Second", title(0));
        assertEquals("First", title(1));
        // The header shows mailboxTitle from app_conf.
        assertEquals("My Inbox", ((TextView) inbox.findViewById(R.id.melrerel_default_inbox_title)).getText().toString());

        // Row 1 is message 1, and the intent carries its ID and link.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(InboxMessage.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("messageId", 0));
        assertEquals("http://example.test/1", open.getStringExtra("url"));

        // Both buttons are enabled in app_conf, feedback and moreApps set to "1", and each opens
        // its own screen.
        inbox.findViewById(R.id.feedback_button).performClick();
        assertEquals(Feedback.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(R.id.moreapps_button).performClick();
        assertEquals(MoreApps.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postDatesShowInTheDevicesZone() throws Exception {
        // The default zone is saved and restored in finally, so later tests keep their own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // The post time is half an hour before midnight, close enough that any shift from time
            // zone conversion would change the shown day.
            sdk.settings.getJSONArray("messages").put(new JSONObject().put("id", 3).put("link", "http://example.test/3")
                    .put("title", "Late").put("desc", "Late text").put("postDate", "2026-12-01T23:30:00"));
            sdk.writeSettings();
            showInbox(1);
            // London keeps GMT in December, without daylight saving time.
            TextView date = list.getChildAt(0).findViewById(R.id.melrerel_default_inbox_message_date);
            // Day, month and two-digit year, on the posted day.
            assertEquals("01/12/26", date.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aLongPressShowsDeleteWhichRemovesTheRow() throws Exception {
        sdk.addMessage(1, "First");
        sdk.addMessage(2, "Second");
        showInbox(2);

        View row = list.getChildAt(0);
        // The long press calls the listener directly for the top row, message 2.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        View delete = row.findViewById(R.id.melrerel_default_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        // The delete removes the row in the background, leaving 1, and marks message 2 deleted.
        SdkTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(Melrerel.getMessageByID(2).isDeleted());
    }

    @Test
    public void aTouchOnTheDeleteRowKeepsItsButtonWhenScrolled() throws Exception {
        // Post days 1 to 20 give twenty distinct dates, so rows sort newest first.
        for (int id = 1; id <= 20; id++) {
            sdk.settings.getJSONArray("messages").put(new JSONObject().put("id", id).put("link", "http://example.test/" + id)
                    .put("title", "Message " + id).put("desc", "text").put("postDate", String.format("2026-11-%02dT10:00:00", id)));
        }
        sdk.writeSettings();
        showInbox(20);
        // A screenful of rows, scrolled down by five.
        list.setSelection(5);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);

        // Child 0 is the first visible row, at adapter position first, and the long press uses
        // that position.
        View row = list.getChildAt(0);
        list.getOnItemLongClickListener().onItemLongClick(list, row, first, 0);
        long now = SystemClock.uptimeMillis();
        // A down event at y 1 falls inside that top row, whose delete button must stay visible.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1, 0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.melrerel_default_delete_button).getVisibility());
    }

    @Test
    public void pullingDownRefreshesFromTheServer() throws Exception {
        sdk.addMessage(1, "First");
        showInbox(1);
        // Message 2 is added after the first fetch, so only the refresh can bring it in.
        sdk.addMessage(2, "Second");

        // A downward pull from near the top starts a refresh at once.
        touch(5, 300);
        assertTrue(list.isRefreshing());

        // Two rows, with refreshing finished, and the new message on top.
        SdkTestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && !list.isRefreshing());
        shadowOf(list).populateItems();
        assertEquals("Second", title(0));
    }

    @Test
    public void anEmptyInboxSaysSoAndTakesTapsAndPulls() throws Exception {
        // No messages, so the empty view shows.
        showInbox(0);
        SdkTestSupport.waitFor(() -> inbox.findViewById(R.id.melrerel_default_empty_inbox).getVisibility() == View.VISIBLE);

        int fetches = sdk.device().received("messages").size();
        // A tap of no distance sends no fetch. Only the pull adds exactly one messages request.
        touch(50, 50);
        touch(5, 300);
        SdkTestSupport.waitFor(() -> sdk.device().received("messages").size() == fetches + 1);
    }

    @Test
    public void theInboxOpensOnlyWhenEnabled() throws Exception {
        // The SDK starts without the inbox opt-in, so ShowInbox starts no activity.
        sdk.startSdk();
        Melrerel.ShowInbox();
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
        assertFalse(Melrerel.getInboxEnableValue());
    }
}
