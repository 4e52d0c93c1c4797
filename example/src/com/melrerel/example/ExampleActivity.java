/*
 * An activity that hands initAsync its app keys, its own class name and an observer, and passes
 * its own start and stop to Melrerel.onStart and Melrerel.onStop. The observer's registration
 * callback sets the registered flag, which ExampleRun polls to learn when setup has finished.
 */
package com.melrerel.example;

import android.app.Activity;
import android.os.Bundle;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelObserver;
import com.melrerel.asyncs.initAsync;

/** The host app's activity: starts the SDK and reports its own start and stop. */
public class ExampleActivity extends Activity {

    static final String APP_KEY = "example-app-key";
    static final String APP_SECRET = "example-app-secret";

    /**
     * Written only from onRegistrationCompleted, which runs on the main thread, so it changes only
     * while that thread's looper runs.
     */
    boolean registered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // execute() runs the setup off the main thread and returns at once, so onCreate does not
        // wait for registration.
        new initAsync(this, APP_KEY, APP_SECRET, ExampleActivity.class.getName(), true, new MelrerelObserver() {
            @Override
            public void onRegistrationCompleted(boolean ready) {
                registered = ready;
                System.out.println("Registration completed, ready: " + ready);
            }

            @Override
            public void onMessagesUpdateCompleted() {
                System.out.println("Inbox messages updated");
            }
        }).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Melrerel.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Melrerel.onStop();
    }
}
