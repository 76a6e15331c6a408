/*
 * Acts as a pass-through entry screen that starts the web view activity, forwarding the launch URI
 * only when the incoming intent carries data, then closes itself.
 */
package ru.melreno.app;

import launcher.BaseLauncherActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends BaseLauncherActivity {

    @Override
    protected Uri getLaunchUri() {
        return super.getLaunchUri();
    }

    @Override
    protected boolean isLaunchEnabled() {
        // Always reports launch as disabled to the base class.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Strictly greater, so API 26 itself keeps the earlier orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        Intent webViewActivityIntent = YoWebViewActivity.createLaunchIntent(
                this,
                getIntent() != null && getIntent().getData() != null ? this.getLaunchUri() : null
        );
        startActivity(webViewActivityIntent);
        // Zero resources suppress the transition animation before this screen finishes.
        overridePendingTransition(0, 0);
        finish();
    }
}
