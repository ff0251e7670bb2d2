package com.brirafen.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brirafen.photo.util.AppLog;

public class BaseActivity extends FragmentActivity {

    public Activity getActivity() {
        return this;
    }

    // Records in the log that a screen was shown.
    public void logScreen(String screenName, Bundle params) {
        AppLog.info("Screen", screenName);
    }
}
