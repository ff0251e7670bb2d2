package com.brirafen.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brirafen.photo.util.AppLog;

/**
 * The base of the app's screens.
 */
public class BaseActivity extends FragmentActivity {

    public Activity getActivity() {
        return this;
    }

    /**
     * Records in the log that a screen was shown, with its parameters when there are any.
     */
    public void logScreen(String screenName, Bundle params) {
        AppLog.info("Screen", screenName + (params == null ? "" : " " + params));
    }
}
