/*
 * Runs when a push notification is tapped: it first queues a report of the open, keyed by a
 * message id taken from the intent extras, then starts an activity. The target comes from action
 * extras (store link, URL, activity name, deep link). When none applies or none resolves, it is
 * the activity class named in the extras, or else the app's launcher activity. Reports run one at
 * a time on a single-thread executor owned by the service, so onHandleIntent does not wait for the
 * network call, and a failed report does not stop the activity from opening.
 */
package com.melrerel.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.activities.LandingPage;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * IntentService handles each tap intent in turn on its worker thread and stops itself once its
 * queue is empty, which leads to onDestroy.
 */
public class PushOpenIntentService extends IntentService {

    private static final String URL_SCHEME_KEY = "apx_url";
    private static final String STORE_LINK_KEY = "apx_aid";
    private static final String TAG = "PushOpenIntentService";
    private static final String ACTIVITY_BY_NAME_KEY = "apx_vc";
    private static final String DEEP_LINK_KEY = "apx_dpl";
    public static final String PUSH_OPEN_CLASS_NAME_EXTRA_KEY = "PushOpenIntentService.activityName";

    private static final String COLLAPSE_KEY_EXTRA = "collapse_key";
    private static final String DO_NOT_COLLAPSE = "do_not_collapse";

    /**
     * One executor per service instance; tasks submitted to it run in submission order on a single
     * background thread.
     */
    ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

    public PushOpenIntentService() {
        super("PushOpenIntentService");
    }

    /** A queued report still goes out; the pool's thread then ends. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadPool.shutdown();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.Debug("push opened");

        // A missing or non-numeric message id throws here; it is caught so the activity is still
        // opened, just without a report.
        try {
            long messageId = getMessageId(intent);
            reportDevicePushOpen(messageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent activityToOpenIntent = getActivityToOpenIntent(intent);
        if (activityToOpenIntent != null) {
            startActivity(activityToOpenIntent);
        } else {
            Utils.Error("Can't find activity to open");
        }
    }

    /**
     * Action extras take priority; only when they yield nothing is the incoming intent itself
     * retargeted to the default activity, so every push extra reaches that activity unchanged.
     */
    private Intent getActivityToOpenIntent(Intent intent) {
        Intent remoteActionIntent = getRemoteActionIntent(intent);
        if (remoteActionIntent == null) {
            String activityToOpenClassName = getDefaultActivity(intent);
            if (activityToOpenClassName == null) {
                return null;
            }
            intent.setClassName(this, activityToOpenClassName);
            // Started from a service, so the activity needs a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return remoteActionIntent;
    }

    /**
     * Class.forName only checks that the named class can be loaded in this process; if it cannot,
     * or no name was given, the package's launcher activity is used instead.
     */
    private String getDefaultActivity(Intent intent) {
        String activityToOpenClassName = intent.getStringExtra(PUSH_OPEN_CLASS_NAME_EXTRA_KEY);
        if (activityToOpenClassName != null) {
            try {
                Class.forName(activityToOpenClassName);
                return activityToOpenClassName;
            } catch (ClassNotFoundException ex) {
                Utils.DebugException(ex);
            }
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return launchIntent.getComponent().getClassName();
    }

    private Intent getRemoteActionIntent(Intent intent) {
        PackageManager packageManager = getPackageManager();
        String packageName = intent.getStringExtra(STORE_LINK_KEY);
        String url = intent.getStringExtra(URL_SCHEME_KEY);
        String activity = intent.getStringExtra(ACTIVITY_BY_NAME_KEY);
        String deepLink = intent.getStringExtra(DEEP_LINK_KEY);

        // Later checks overwrite earlier ones, so the precedence is deep link, then activity name,
        // then URL, then store link; for example an intent carrying both apx_url and apx_dpl opens
        // the deep link.
        String type = null;

        if (packageName != null) {
            type = STORE_LINK_KEY;
        }

        if (url != null) {
            type = URL_SCHEME_KEY;
        }

        if (activity != null) {
            type = ACTIVITY_BY_NAME_KEY;
        }

        if (deepLink != null) {
            type = DEEP_LINK_KEY;
        }

        if (type == null) {
            // no notification action
            return null;
        }
        // A fresh intent carrying copies of all push extras so the target can read them; getExtras
        // is not null here because at least one action extra was found.
        Intent newIntent = new Intent();
        newIntent.putExtras(intent.getExtras());
        switch (type) {
            case STORE_LINK_KEY:
                newIntent.setAction(Intent.ACTION_VIEW);
                newIntent.setData(Uri.parse("market://details?id=" + packageName));
                break;
            case URL_SCHEME_KEY:
                String urlToOpen = url;
                if ((!urlToOpen.startsWith("http://") )&& (!urlToOpen.startsWith("https://"))) {
                    urlToOpen = "http://" + urlToOpen;
                }
                newIntent.setClass(this, LandingPage.class);
                newIntent.putExtra("url", urlToOpen);
                break;
            case ACTIVITY_BY_NAME_KEY:
                String activityToOpen = findIfActivityIsAvailable(activity);
                if (activityToOpen == null) {
                    return null;
                }
                newIntent.setClassName(this, activityToOpen);
                break;
            case DEEP_LINK_KEY:
                newIntent.setAction(Intent.ACTION_VIEW);
                newIntent.setData(Uri.parse(deepLink));
                newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                break;
            default:
                return null;
        }
        ComponentName resolvedActivity = newIntent.resolveActivity(packageManager);
        if (resolvedActivity == null) {
            return null;
        }
        // Replaces the flag set with FLAG_ACTIVITY_NEW_TASK, which is required because the
        // activity is started from a service context.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return newIntent;
    }

    /**
     * The id comes from collapse_key unless it is the literal do_not_collapse, in which case the
     * "p" extra is read, then "apbdc" if p is absent. For example collapse_key "4711" gives 4711,
     * and do_not_collapse with p "82" gives 82. No collapse_key, no id under do_not_collapse, or a
     * non-numeric value (NumberFormatException) all throw unchecked exceptions to the caller.
     */
    public static long getMessageId(Intent intent) {
        String collapseKey = intent.getStringExtra(COLLAPSE_KEY_EXTRA);
        if (collapseKey == null) {
            throw new RuntimeException("no collapse key");
        }
        if (DO_NOT_COLLAPSE.equals(collapseKey)) {
            Utils.Debug("Extracting Melrerel MessageID");
            String messageIdString = intent.getStringExtra("p");
            if (messageIdString == null) {
                // fall back to the alternative message id extra
                messageIdString = intent.getStringExtra("apbdc");
            }
            if (messageIdString != null) {
                long messageId = Long.parseLong(messageIdString);
                Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId =" + messageId);
                return messageId;
            } else {
                throw new RuntimeException("do not collapse, but no collapse key");
            }
        } else {
            long messageId = Long.parseLong(collapseKey);
            Utils.Debug("Application Opened from PushNotification, Reporting PushOpenId =" + messageId);
            return messageId;
        }
    }

    /**
     * Sets the manager's context to this service before queuing, then returns without waiting; the
     * client call itself runs later on mThreadPool.
     */
    private void reportDevicePushOpen(long messageId) {
        Utils.Debug("reporting push open with id " + messageId);
        MelrerelManager.setmContext(this);
        mThreadPool.submit(new ReportDevicePushOpenTask(messageId));
    }

    /**
     * Static, so a queued task keeps only the id and no reference to the service instance.
     */
    private static class ReportDevicePushOpenTask implements Runnable {

        private final long messageId;

        ReportDevicePushOpenTask(long messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {

            try {
                Utils.Debug("Application Opened from PushNotification, doInBackground PushOpenID =" + messageId);
                // The boolean result is only logged; the two checked failures are logged and
                // dropped with no retry, and any unchecked exception stays in the Future that
                // submit returns, which is not read.
                boolean success = MelrerelManager.getClient().reportDevicePushOpen_V3(messageId);

                Utils.Debug("push open report success: " + success);
            } catch (MelrerelClientException e) {
                Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
                Utils.DebugException(e);
            } catch (JSONException e) {
                Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
                Utils.DebugException(e);
            }
        }
    }

    /**
     * Matches by suffix against the fully qualified names of this package's declared activities
     * and returns the first match in the order PackageManager lists them; "MainActivity" matches
     * "com.example.ui.MainActivity". Null, empty, a failed package lookup or no match returns
     * null.
     */
    public String findIfActivityIsAvailable(String activityName) {
    	if(activityName == null || activityName.length() < 1) return null;
        PackageInfo packageInfo=null;
        try{
        	PackageManager pm = getPackageManager();
        	packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
			  Log.e(TAG, "error: " + e);
			  return null;
		}
        ActivityInfo[] activityArray = packageInfo.activities;
        for (ActivityInfo activity : activityArray) {
            if (activity.name.endsWith(activityName)) {
                return activity.name;
            }
        }
        return null;
    }
}
