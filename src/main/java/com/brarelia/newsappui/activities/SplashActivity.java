/*
 * Layout-less launch screen: it logs an app launch and locks small layouts to portrait. On each
 * resume it forwards the intent's extras to the main activity, then fades out and finishes.
 */
package com.brarelia.newsappui.activities;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.utils.ActivityStarter;

public class SplashActivity extends NBCActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate; the tracker field is set at construction, so it is usable
        // here.
        eventTracker.trackEventAppLaunch();
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isLargeLayout)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startNextActivity();
    }

    @Override
    public void setContentView() {
    }

    protected void startNextActivity() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        Uri data = getIntent().getData();
        // For a launch URI ending in a path segment such as ".../123", the whole URI string goes
        // under "id".
        if (data != null && !TextUtils.isEmpty(data.getLastPathSegment())) {
            extras.putString("id", data.toString());
        }

        ActivityStarter.startMainActivity(this, extras);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        finish();
    }
}
