/*
 * Tests how links enter and leave the WebView. App links and melreno deep links, arriving through
 * the launcher's hand-off or directly, are reduced to START unless they name https on the web
 * app's host or a subdomain of it. A running single-task page takes new links in place. The client
 * decides which navigations stay in the WebView. Back works in a fixed order. openInBrowser picks
 * a browser's Custom Tab. Intents are resolved through the manifest by Pages, so these are the
 * filters Android would apply.
 */
package ru.melreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.melreno.app.Pages.START;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static Intent view(String link) {
    // The browsable category matches what a browser sends for a tapped link, so the manifest's
    // filters are tested as they would be in use.
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
  }

  private static String loaded(Activity page) {
    return shadowOf(Pages.webView(page)).getLastLoadedUrl();
  }

  /** A main-frame navigation as the WebView reports it to its client. */
  private static WebResourceRequest navigation(String url, boolean redirect, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return redirect; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void appLinkOpensThroughTheLauncherAndUntrustedLinksGiveTheStartPage() {
    // An implicit app link resolves to LauncherActivity through the manifest and keeps its path
    // and query.
    assertEquals("https://webapp.example/chat/1?x=2",
        loaded(Pages.launch(view("https://webapp.example/chat/1?x=2")).get()));
    // Each row holds a link and the URL the page must load. The explicit class below bypasses the
    // manifest's host filter, so the launcher's own check decides. A subdomain passes. Plain http
    // falls back to START, as does a host that only begins with the web app's name, and one that
    // ends with its text without a dot before it.
    String[][] links = {
      {"https://sub.webapp.example/a", "https://sub.webapp.example/a"},
      {"http://webapp.example/a", START},
      {"https://webapp.example.evil.example/", START},
      {"https://evilwebapp.example/", START},
    };
    for (String[] link : links) {
      Intent explicit = view(link[0]).setClass(app, LauncherActivity.class);
      assertEquals(link[0], link[1], loaded(Pages.launch(explicit).get()));
    }
  }

  @Test
  public void deepLinkOpensItsPathAndPathsThatLeaveTheSiteGiveTheRoot() {
    // u must be a path with one leading slash, and "/chat/7" is joined to the web app's origin. A
    // missing, relative, protocol-relative ("//evil.example/x" names another host) or %5C
    // backslash path gives START.
    String[][] links = {
      {"melreno://open?u=/chat/7", "https://webapp.example/chat/7"},
      {"melreno://open", START},
      {"melreno://open?u=chat", START},
      {"melreno://open?u=//evil.example/x", START},
      {"melreno://open?u=/a%5Cb", START},
    };
    for (String[] link : links) {
      assertEquals(link[0], link[1], loaded(Pages.start(view(link[0]), YoWebViewActivity.class).get()));
    }
  }

  @Test
  public void runningPageTakesNewLinksInPlace() {
    // singleTask makes Android deliver a new link to the running page through onNewIntent instead
    // of starting a second page.
    ActivityInfo info = app.getPackageManager().resolveActivity(view("melreno://open"), 0).activityInfo;
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    ActivityController<YoWebViewActivity> page = Pages.home();
    WebView web = Pages.showPage(page.get(), START);

    page.newIntent(view("melreno://open?u=/chat/7"));
    // A deep link to a running page becomes a script call with the path passed as a quoted string
    // whose slashes are escaped, so "/chat/7" arrives as "\/chat\/7".
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("(\"\\/chat\\/7\")"));

    // The page now reports a subdomain. An app link forwarded by the launcher is then a full load
    // of the new URL, as the last assertion checks.
    Pages.showPage(page.get(), "https://sub.webapp.example/");
    LauncherActivity launcher = Pages.start(view("https://webapp.example/b"), LauncherActivity.class).get();
    page.newIntent(shadowOf(launcher).getNextStartedActivity());
    assertEquals("https://webapp.example/b", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void trustedHostsStayInsideAndOtherLinksOpenOutside() {
    WebView web = Pages.webView(Pages.home().get());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Each false means the WebView loads the URL itself. This holds for the web app's host, a
    // subdomain of a listed host, a redirect to another host, a navigation without a gesture, and
    // an uppercase host through the string overload.
    assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://webapp.example/x", false, true)));
    assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://a.vk.ru/x", false, true)));
    assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://other.example/", true, true)));
    assertFalse(client.shouldOverrideUrlLoading(web, navigation("https://other.example/", false, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, "https://M.VK.COM/"));
    assertNull(shadowOf(app).getNextStartedActivity());

    // Each true means the app sent the URL to another app as ACTION_VIEW. This covers a host that
    // merely ends with a listed name, a tel link even as a redirect without a gesture, and a host
    // that merely begins with a listed name.
    assertTrue(client.shouldOverrideUrlLoading(web, navigation("https://xvk.ru/", false, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, navigation("tel:123", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://vk.com.evil.example/"));
    // The newest start comes back first.
    for (String outside : new String[] {"https://vk.com.evil.example/", "tel:123", "https://xvk.ru/"}) {
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(outside, opened.getDataString());
    }

    // checkActivities(true) makes startActivity throw when no app resolves. The client still
    // claims the navigation and shows the fixed toast asserted next.
    shadowOf(app).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, navigation("tg://resolve", false, true)));
    assertEquals("\u041d\u0435\u0447\u0435\u043c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backClosesFullscreenThenPopupThenAsksTheCallPageThenHistory() throws Exception {
    ActivityController<YoWebViewActivity> page = Pages.home();
    WebView web = Pages.showPage(page.get(), START);
    ViewGroup layout = (ViewGroup) web.getParent();
    boolean[] hidden = {false};
    shadowOf(web).getWebChromeClient().onShowCustomView(new View(page.get()), () -> hidden[0] = true);
    Pages.openPopup(web);
    // The layout now holds the main WebView, the fullscreen view and the popup.
    assertEquals(3, layout.getChildCount());

    // The first back hides fullscreen through its callback and shows the main WebView again; the
    // second closes the popup; the third, with history present, goes back in the WebView.
    page.get().onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web.getVisibility());
    page.get().onBackPressed();
    assertEquals(1, layout.getChildCount());
    shadowOf(web).setCanGoBack(true);
    page.get().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    Pages.bridge(web, "callStarted", "Anna", "42");
    // During a call, back asks the page through history.back() in a script instead of calling
    // goBack, and waits for its answer.
    page.get().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("history.back()"));
    assertFalse(shadowOf(page.get()).isTaskMovedToBack());
    // A "false" answer means the page did not go back, so the task moves to the background while
    // the call goes on.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(page.get()).isTaskMovedToBack());
  }

  private void installBrowser(String pkg, boolean customTabs) {
    // Registers an activity for https views with the default and browsable categories and,
    // optionally, a Custom Tabs service. These are what BrowserLookup.query asks the package
    // manager about.
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
    https.addCategory(Intent.CATEGORY_DEFAULT);
    https.addCategory(Intent.CATEGORY_BROWSABLE);
    https.addDataScheme("https");
    pm.addIntentFilterForActivity(main, https);
    if (customTabs) {
      ComponentName service = new ComponentName(pkg, pkg + ".Tabs");
      pm.addServiceIfNotPresent(service);
      pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }
  }

  @Test
  public void openInBrowserUsesACustomTabOfTheBrowserThatOffersThem() throws Exception {
    WebView web = Pages.showPage(Pages.home().get(), START);
    installBrowser("com.plain", false);
    // With no browser offering Custom Tabs, the intent still carries the session extra but no
    // package, so Android picks the handler.
    Pages.bridge(web, "openInBrowser", "https://webapp.example/doc");
    Intent tab = shadowOf(app).getNextStartedActivity();
    assertEquals("https://webapp.example/doc", tab.getDataString());
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertNull(tab.getPackage());

    installBrowser("com.tabs", true);
    Pages.bridge(web, "openInBrowser", "https://webapp.example/doc");
    // Once an installed browser offers the service, the tab is pinned to its package.
    assertEquals("com.tabs", shadowOf(app).getNextStartedActivity().getPackage());

    // A subdomain URL starts nothing. openInBrowser accepts less than navigation inside the
    // WebView does.
    Pages.bridge(web, "openInBrowser", "https://sub.webapp.example/doc");
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
