package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melrerel.asyncs.Setup;
import com.melrerel.asyncs.initAsync;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import serverstandin.MelrerelServer;

/** Starts the server stand-in for each test, and the SDK as an app does, against it. */
public class SdkTestSupport extends ExternalResource {

    /**
     * Must equal the settings' app_key. RegistrationTest relies on any other key failing.
     */
    public static final String APP_KEY = "app-key-1";
    public static final String APP_SECRET = "app-secret-1";
    public static final String DEFAULT_ACTIVITY = "com.melrerel.example.ExampleActivity";

    private final boolean started;
    public Application app;
    public File settingsFile;
    public JSONObject settings;
    public MelrerelServer server;

    public SdkTestSupport() {
        this(false);
    }

    /** With started, each test begins with the SDK started against the server stand-in. */
    public SdkTestSupport(boolean started) {
        this.started = started;
    }

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Run with -Dmelrerel.log=true to see the SDK's log on standard output.
        if (Boolean.getBoolean("melrerel.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // A new file for each test. Edits to settings take effect only once writeSettings rewrites
        // it.
        settingsFile = File.createTempFile("melrerel-settings", ".json");
        settingsFile.deleteOnExit();
        // app_conf id 42 comes back from getMelrerelAppID() as "42". mailboxTitle is the inbox
        // title. "news" heads getTagList(). Messages start empty.
        settings = new JSONObject()
                .put("app_key", APP_KEY)
                .put("app_conf", new JSONObject().put("id", 42).put("mailboxTitle", "My Inbox").put("RTL", "0")
                        .put("moreApps", "1").put("feedback", "1").put("powered", "1").put("google_pid", "123456789")
                        .put("sleep", "0").put("timeout", "300").put("UDIDHashed", "0"))
                .put("default_values", new JSONObject().put("first_name", "friend"))
                .put("tags", new JSONArray().put("news"))
                .put("messages", new JSONArray())
                .put("regions", new JSONObject().put("version", 1).put("regions", new JSONArray()));
        // The file must exist before the server reads it. Process state is reset before the URL
        // preferences are written, and the SDK starts last.
        writeSettings();
        server = MelrerelServer.start(settingsFile);
        newProcess();
        pointAtServer();
        if (started) {
            startSdk();
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Robolectric gives each test a new app, as a new process would have; the SDK's own process
     * state is made new here too, so that Setup runs again.
     */
    private static void newProcess() throws Exception {
        // startSdk waits on Setup.getInstance(). It is cleared so the wait follows this test's
        // Setup, not the last one.
        Field setup = Setup.class.getDeclaredField("instance");
        setup.setAccessible(true);
        setup.set(null, null);
        // The helper from the previous test's app is released only when one was opened.
        Field helper = MelrerelManager.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            OpenHelperManager.releaseHelper();
            helper.set(null, null);
        }
        // Static fields outlive the test in the same JVM, so each is put back to its starting
        // value.
        MelrerelManager.mReady = false;
        MelrerelManager.activityCounter = 0;
        MelrerelManager.getAdditionalRegistrationFields().clear();
        MelrerelManager.setCustomPushBuilder(null);
        MelrerelManager.setSmallIconResourceId(-1);
        MelrerelManager.setBigPictureStyle(null);
        MelrerelManager.setBigTextStyle(null);
    }

    public void writeSettings() throws Exception {
        Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What a run does before the server's app_conf answer: the SDK's URL points here. */
    public void pointAtServer() {
        MelrerelManager.setmContext(app);
        // Both preference file names must be the ones the SDK reads. Requests then go over plain
        // http to this test's server.
        app.getSharedPreferences("melrerel_pref", Context.MODE_PRIVATE).edit().putString("url_prefix", "http").commit();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("api_link", server.apiLink()).commit();
    }

    public void addMessage(long id, String title) throws Exception {
        settings.getJSONArray("messages").put(new JSONObject().put("id", id).put("link", "http://example.test/" + id)
                .put("title", title).put("desc", title + " text").put("postDate", "2026-12-0" + id + "T10:00:00"));
        writeSettings();
    }

    public void startSdk() throws Exception {
        startSdk(APP_KEY, null, null);
    }

    /** Starts the SDK as an app's activity does and waits for Setup to end. */
    public void startSdk(String key, String pushOpenActivity, MelrerelObserver observer) throws Exception {
        // The task runs off the main thread, so the test waits until Setup reports FINISHED.
        new initAsync(app, key, APP_SECRET, DEFAULT_ACTIVITY, true, pushOpenActivity, observer).execute();
        waitFor(() -> Setup.getInstance().getStatus() == AsyncTask.Status.FINISHED);
    }

    public MelrerelServer.Device device() {
        // The device is found by the SDK's device id, so this needs the SDK started.
        return server.device(MelrerelManager.getDeviceID());
    }

    /**
     * Runs the main looper until the condition holds, as background work posts to it; its clock
     * moves on with the time waited.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s. Each 20 ms of real sleep also moves the main looper clock on 20 ms,
        // so delayed posts come due. The final idle runs whatever is left.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
