/*
 * Robolectric tests that pass push payloads straight to
 * MelrerelGcmListenerService.onMessageReceived and then inspect the shadow NotificationManager.
 * They cover {field-format} placeholders, push styles, rich layouts, custom builders, opt-out,
 * background actions and token refresh. DisplayLimitTest reuses the static push and deliver
 * helpers. Each payload's p value is also the id the tests use to look up its notification. setUp
 * starts the SDK before any push arrives.
 */
package com.melrerel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;
import com.melrerel.push.notificationbuilder.BigPictureStyleNotificationBuilder;
import com.melrerel.push.notificationbuilder.BigTextStyleNotificationBuilder;
import com.melrerel.push.notificationbuilder.CustomNotificationBuilder;
import com.melrerel.push.notificationbuilder.NotificationBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        sdk.startSdk();
        notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the smallest payload the tests send. title and message become the notification text,
     * and p becomes its id.
     */
    static Bundle push(String id, String title, String message) {
        Bundle data = new Bundle();
        data.putString("collapse_key", "do_not_collapse");
        data.putString("p", id);
        data.putString("title", title);
        data.putString("message", message);
        return data;
    }

    static void deliver(Bundle data) {
        // Creates a new service for each push and calls onMessageReceived on the test thread. The
        // notification is therefore posted before deliver returns, while background actions still
        // have to be polled for.
        Robolectric.buildService(MelrerelGcmListenerService.class).create().get().onMessageReceived("123456789", data);
    }

    private View view(Notification notification, int viewId) {
        // Inflates the expanded RemoteViews into a throwaway FrameLayout so that the views the SDK
        // filled can be read back. This needs bigContentView to be set; otherwise it throws
        // NullPointerException.
        return notification.bigContentView.apply(sdk.app, new FrameLayout(sdk.app)).findViewById(viewId);
    }

    private String text(Notification notification, int viewId) {
        return ((TextView) view(notification, viewId)).getText().toString();
    }

    @Test
    public void aPushPostsANotificationWithItsDynamicText() {
        // With no stored first_name, the placeholder takes the server's default value. That
        // default shows as Friend under caps and as FRIEND under upper, as the rich payload test
        // shows.
        deliver(push("11", "Hello", "Hi {first_name-caps}"));
        Notification notification = shadowOf(notifications).getNotification(11);
        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hi Friend", shadowOf(notification).getContentText().toString());

        // A stored value wins over the server's default.
        Melrerel.setCustomField("first_name", "ada");
        // The stored value ada, under the upper format, becomes ADA.
        deliver(push("12", "Hello", "Hi {first_name-upper}"));
        assertEquals("Hi ADA", shadowOf(shadowOf(notifications).getNotification(12)).getContentText().toString());

        // A stored number shows even when the server has no default for it.
        Melrerel.setCustomField("points", 7);
        deliver(push("18", "Hello", "You have {points-regular} points"));
        assertEquals("You have 7 points", shadowOf(shadowOf(notifications).getNotification(18)).getContentText().toString());
    }

    @Test
    public void aPushStyleGivesAStyledNotification() {
        // The style is set before delivery. Big text style puts the filled message into
        // EXTRA_BIG_TEXT and posts the notification at PRIORITY_MAX.
        MelrerelManager.setPushStyle(NotificationBuilder.PushStyle.BIG_TEXT_STYLE);
        deliver(push("13", "Styled", "A longer text for {first_name-caps}"));
        Notification notification = shadowOf(notifications).getNotification(13);
        assertEquals("Styled", shadowOf(notification).getContentTitle().toString());
        assertEquals("A longer text for Friend", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.PRIORITY_MAX, notification.priority);
    }

    @Test
    public void stylesBuiltFromSettersKeepTheSdkIcon() {
        // These styles are built from setters alone and set no icon, yet both posted notifications
        // are expected to use the SDK's default icon.
        BigPictureStyleNotificationBuilder picture = new BigPictureStyleNotificationBuilder();
        picture.setBigContentTitle("Picture");
        MelrerelManager.setBigPictureStyle(picture.createBigPictureStyle());
        BigTextStyleNotificationBuilder text = new BigTextStyleNotificationBuilder();
        text.setSummaryText("Summary");
        MelrerelManager.setBigTextStyle(text.createBigTextStyle());

        // Changing the style between the two pushes sends each push through a different style
        // path.
        MelrerelManager.setPushStyle(NotificationBuilder.PushStyle.BIG_PICTURE_STYLE);
        deliver(push("19", "Styled", "picture"));
        MelrerelManager.setPushStyle(NotificationBuilder.PushStyle.BIG_TEXT_STYLE);
        deliver(push("20", "Styled", "text"));
        assertEquals(R.drawable.melrerel_default_icon, shadowOf(notifications).getNotification(19).icon);
        assertEquals(R.drawable.melrerel_default_icon, shadowOf(notifications).getNotification(20).icon);
    }

    @Test
    public void aRichPayloadFillsTheSdkLayout() {
        Bundle data = push("14", "Rich", "plain text");
        // apx_rp holds the rich payload as a JSON string. Placeholders in the Subject text are
        // filled like plain message text, and the Desc text, not the message, goes into the
        // layout.
        data.putString("apx_rp", "{\"background\":\"#336699\",\"icon\":\"\",\"Subject\":{\"text\":\"Dear {first_name-upper}\"},"
                + "\"Desc\":{\"text\":\"rich text\"}}");
        deliver(data);
        Notification notification = shadowOf(notifications).getNotification(14);
        assertEquals(R.layout.melrerel_default_custom_push, notification.bigContentView.getLayoutId());
        assertEquals("Dear FRIEND", text(notification, R.id.melrerel_default_push_subject));
        assertEquals("rich text", text(notification, R.id.melrerel_default_push_message));
        // The background colour must be set as a ColorDrawable on the image view; otherwise this
        // cast throws.
        assertEquals(Color.parseColor("#336699"),
                ((ColorDrawable) view(notification, R.id.melrerel_default_push_image).getBackground()).getColor());
    }

    @Test
    public void anAppsCustomBuilderIsUsed() {
        CustomNotificationBuilder builder = new CustomNotificationBuilder();
        // Every id set here must belong to the chosen layout, so the test reuses the SDK's own
        // layout and its ids.
        builder.layout = R.layout.melrerel_default_custom_push;
        builder.layoutSubjectId = R.id.melrerel_default_push_subject;
        builder.layoutMessageId = R.id.melrerel_default_push_message;
        builder.statusBarIconDrawableId = R.drawable.melrerel_default_icon;
        builder.pushPriority = Notification.PRIORITY_HIGH;
        MelrerelManager.setCustomPushBuilder(builder);

        deliver(push("15", "Custom", "own layout for {first_name-caps}"));
        Notification notification = shadowOf(notifications).getNotification(15);
        // The builder's priority, the title and the filled message all reach the notification.
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals("Custom", text(notification, R.id.melrerel_default_push_subject));
        assertEquals("own layout for Friend", text(notification, R.id.melrerel_default_push_message));
    }

    @Test
    public void anIncompleteCustomBuilderFallsBackToTheSdkLayout() {
        // A builder with no layout or ids, given a push with no rich payload, still yields the SDK
        // layout showing the message.
        MelrerelManager.setCustomPushBuilder(new CustomNotificationBuilder());
        deliver(push("21", "Custom", "no rich payload"));
        Notification notification = shadowOf(notifications).getNotification(21);
        assertEquals(R.layout.melrerel_default_custom_push, notification.bigContentView.getLayoutId());
        assertEquals("no rich payload", text(notification, R.id.melrerel_default_push_message));
    }

    @Test
    public void anOptedOutDeviceShowsNothing() {
        // After the device opts out of push, a delivered push posts no notification.
        Melrerel.OptOut(Melrerel.OptOutValues.PUSH, false);
        deliver(push("16", "Hello", "Hi"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void backgroundActionsRunOnReceipt() throws Exception {
        Bundle data = push("17", "Hello", "Hi");
        data.putString("bgActions", "[{\"type\":\"tag\",\"todo\":\"set\",\"name\":\"vip\",\"value\":\"\"}]");
        deliver(data);
        // The tag reaches sdk.device() asynchronously, so the test polls for it. The push is still
        // shown as usual.
        SdkTestSupport.waitFor(() -> sdk.device().tags.contains("vip"));
        assertNotNull(shadowOf(notifications).getNotification(17));
    }

    @Test
    public void aTokenRefreshSendsTheToken() throws Exception {
        // Records the token and the number of set calls before the refresh, so the refresh must
        // show up as exactly one more set.
        String registered = sdk.device().attributes.getString("pushToken");
        int sets = sdk.device().received("set").size();
        Robolectric.buildService(MelrerelInstanceIDListenerService.class).create().get().onTokenRefresh();
        SdkTestSupport.waitFor(() -> sdk.device().received("set").size() == sets + 1);
        // The refresh sends the same token again and also adds a pushToken_bk attribute.
        assertEquals(registered, sdk.device().attributes.getString("pushToken"));
        assertTrue(sdk.device().attributes.has("pushToken_bk"));
    }
}
