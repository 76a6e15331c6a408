/*
 * Stand-in for the launcher activity of the trusted-web-activity helper library, which no
 * registry here serves: only the members that LauncherActivity uses.
 */
package launcher;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public class BaseLauncherActivity extends Activity {

    /** The link that started this activity, or null. */
    protected Uri getLaunchUri() {
        return getIntent() != null ? getIntent().getData() : null;
    }

    /** Subclasses that hand the link on themselves return false. */
    protected boolean isLaunchEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getLaunchUri();
        if (!isLaunchEnabled() || uri == null) {
            return;
        }
        new CustomTabsIntent.Builder().build().launchUrl(this, uri);
        finish();
    }
}
