package com.melrerel.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's screens; FragmentActivity gives them getSupportLoaderManager().
 */
public class MelrerelBaseActivity extends FragmentActivity {
}
