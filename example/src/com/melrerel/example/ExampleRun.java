/*
 * Runs ExampleActivity under Robolectric against a local MelrerelServer read from
 * example/settings.json, then calls the SDK's public methods and prints each answer. It first
 * writes the server address into preferences. Then it builds the activity and runs the main looper
 * until the observer sets registered, and reads what the server recorded for the device. After
 * that it exercises the alias and tag calls and feeds a push to MelrerelGcmListenerService,
 * reading back the notification it posted. Last, it stops the activity and counts the activation
 * reports. The server is stopped whatever happens.
 */
package com.melrerel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.melrerel.Melrerel;
import com.melrerel.gcm.MelrerelGcmListenerService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import serverstandin.MelrerelServer;

/**
 * Runs the example app under Robolectric, its Android host, against the server stand-in, and
 * prints what the SDK gives back. Started by the README's command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        MelrerelServer server = MelrerelServer.start(new File("example/settings.json"));
        try {
            // Point the SDK at the server stand-in until its app_conf answer does.
            Application app = RuntimeEnvironment.getApplication();
            // Both values are written with commit() before the activity is built, so they are
            // already stored when setup begins.
            app.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE).edit().putString("url_prefix", "http").commit();
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("api_link", server.apiLink()).commit();
            System.out.println("Server stand-in at " + server.apiLink());

            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            // Each round sleeps 20 ms and then lets the main looper run 20 ms of queued work,
            // where onPostExecute delivers the result; 500 rounds caps the wait at about 10 s, and
            // the loop ends early once registered turns true.
            for (int i = 0; i < 500 && !controller.get().registered; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            MelrerelServer.Device device = server.device("");
            System.out.println("Registered on the server: " + !device.received("register").isEmpty()
                    + ", app id " + Melrerel.getMelrerelAppID() + ", push token " + device.attributes.optString("pushToken"));

            System.out.println("setDeviceAlias: " + Melrerel.setDeviceAlias("example-user"));
            // Clearing the local alias makes the next getDeviceAlias ask the server, so the
            // printed value is the server's copy of "example-user".
            Melrerel.cleanAliasCache();
            System.out.println("getDeviceAlias (from the server): " + Melrerel.getDeviceAlias());
            System.out.println("addTagsToDevice: " + Melrerel.addTagsToDevice(new ArrayList<>(Arrays.asList("sports", "music"))));
            System.out.println("getDeviceTags: " + Melrerel.getDeviceTags());
            System.out.println("getTagList: " + Melrerel.getTagList());

            Bundle push = new Bundle();
            push.putString("collapse_key", "do_not_collapse");
            push.putString("p", "101");
            push.putString("title", "Hello from the example");
            push.putString("message", "Hi {first_name-caps}, a new offer is waiting");
            // The push is handed straight to the service's onMessageReceived with "100200300" as
            // the sender, with no real push delivery involved.
            Robolectric.buildService(MelrerelGcmListenerService.class).create().get().onMessageReceived("100200300", push);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up under 101, the value the push carried in "p".
            Notification notification = shadowOf(notifications).getNotification(101);
            System.out.println("Notification posted: title \"" + shadowOf(notification).getContentTitle()
                    + "\", text \"" + shadowOf(notification).getContentText() + "\"");

            // Pausing and stopping the activity calls Melrerel.onStop through
            // ExampleActivity.onStop before the server's activation records are counted.
            controller.pause().stop();
            System.out.println("Activations reported: " + device.received("activation").size());
        } finally {
            // Runs even when a step throws, so the server never outlives the run.
            server.stop();
        }
    }
}
