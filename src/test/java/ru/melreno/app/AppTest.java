/*
 * Checks two entry points through the manifest, as Android resolves them: a home-screen launch
 * that ends with the WebView loading the start URL, and the trusted-web-activity service bound by
 * its action.
 */
package ru.melreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.TrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void launcherHandsOffToTheWebViewWhichLoadsTheWebApp() {
    YoWebViewActivity page = Pages.home().get();
    assertEquals(Pages.START, shadowOf(Pages.webView(page)).getLastLoadedUrl());
  }

  @Test
  public void delegationServiceBindsThroughItsActionAndRefusesUnverifiedCallers() {
    // The package limits resolution to this app, so the assertion below tests the manifest's
    // filter for this action and the default category.
    Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0);
    assertEquals(DelegationService.class.getName(), info.serviceInfo.name);

    IBinder binder = Robolectric.buildService(DelegationService.class, bind).create().get().onBind(bind);
    ITrustedWebActivityService service = ITrustedWebActivityService.Stub.asInterface(binder);
    // The test's caller is not a client the app has verified, so the first call through the stub
    // must throw rather than return an icon id.
    assertThrows(SecurityException.class, service::getSmallIconId);
  }
}
