/*
 * Stand-in for the browser lookup of the trusted-web-activity helper library, which no registry
 * here serves: picks the installed browser that opens https links and offers Custom Tabs.
 */
package browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.LinkedHashSet;
import java.util.Set;

public class BrowserLookup {

    /** The chosen browser's package, or null when no browser offers Custom Tabs. */
    public final String packageName;

    private BrowserLookup(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The default browser comes first, then the other browsers in the package manager's order,
     * each asked about Custom Tabs once.
     */
    public static BrowserLookup query(PackageManager pm) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        Set<String> browsers = new LinkedHashSet<>();
        ResolveInfo preferred = pm.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        if (preferred != null && preferred.activityInfo != null) {
            browsers.add(preferred.activityInfo.packageName);
        }
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        for (String browser : browsers) {
            Intent customTabs = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            if (pm.resolveService(customTabs.setPackage(browser), 0) != null) {
                return new BrowserLookup(browser);
            }
        }
        return new BrowserLookup(null);
    }
}
