/*
 * Robolectric tests that open each of the SDK's web page activities and check the URL that its
 * WebView last loaded. Some tests also check the close icon or the height of the page. Each
 * activity is built with setup(), which runs create, start and resume, before its views are read.
 */
package com.melrerel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrerel.Melrerel;
import com.melrerel.R;
import com.melrerel.SdkTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport(true);

    /**
     * Robolectric's WebView shadow records the last loadUrl call instead of fetching anything. The
     * id must name a WebView, or the assignment throws ClassCastException.
     */
    private static String loadedUrl(Activity activity, int webViewId) {
        WebView webView = activity.findViewById(webViewId);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void showFeedbackLoadsTheFeedbackPage() {
        Melrerel.ShowFeedback();
        // ShowFeedback only starts an activity. The test takes that intent from the application's
        // shadow and builds Feedback from it, so the activity gets the same extras Android would
        // pass.
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        Feedback feedback = Robolectric.buildActivity(Feedback.class, started).setup().get();
        // The feedback URL is plain http built on the server's API link. Feedback shows it in the
        // view with the moreapps WebView id.
        assertEquals("http://" + sdk.server.apiLink() + "/AppBoxWebClient/feedback/feedback.aspx",
                loadedUrl(feedback, R.id.melrerel_default_moreapps_webview));
    }

    @Test
    public void moreAppsLoadsTheAppsPage() {
        MoreApps moreApps = Robolectric.buildActivity(MoreApps.class).setup().get();
        // MoreApps is built without an intent, so the 42 in the path comes from state outside any
        // intent extras.
        assertEquals("https://saas.melrerel.com/MoreApps/42", loadedUrl(moreApps, R.id.melrerel_default_moreapps_webview));
    }

    @Test
    public void theSplashScreenLoadsItsLinkOrCloses() {
        // A close value of 1 is expected to make the close icon visible, and the id is passed as a
        // long extra.
        Intent withLink = new Intent(sdk.app, SplashScreen.class).putExtra("id", 3L)
                .putExtra("link", "http://example.test/splash").putExtra("close", 1);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, withLink).setup().get();
        assertEquals("http://example.test/splash", loadedUrl(splash, R.id.melrerel_default_inbox_message_webview));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.melrerel_default_inbox_message_close_icon).getVisibility());

        // With no link extra, the splash screen finishes itself during setup.
        SplashScreen empty = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void theLandingPageLoadsItsUrlFullSize() {
        Intent intent = new Intent(sdk.app, LandingPage.class).putExtra("url", "http://example.test/landing");
        LandingPage page = Robolectric.buildActivity(LandingPage.class, intent).setup().get();
        assertEquals("http://example.test/landing", loadedUrl(page, R.id.melrerel_default_moreapps_webview));
        // Full size here means that the WebView's layout height is MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                page.findViewById(R.id.melrerel_default_moreapps_webview).getLayoutParams().height);
    }
}
