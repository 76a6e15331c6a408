package ru.melreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The one way the tests reach the app: intents through the manifest, the WebView and its bridge. */
final class Pages {
  /** The web app's start URL, which the app loads when no link says otherwise. */
  static final String START = "https://webapp.example/";

  private Pages() {}

  /** Starts the activity that the manifest resolves for the intent, as Android does. */
  static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> expected) {
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    assertNotNull("no activity of the app takes " + intent, info);
    assertEquals(expected.getName(), info.activityInfo.name);
    return Robolectric.buildActivity(expected, intent).setup();
  }

  /** Starts LauncherActivity with the intent and follows its hand-off into YoWebViewActivity. */
  static ActivityController<YoWebViewActivity> launch(Intent intent) {
    LauncherActivity launcher = start(intent, LauncherActivity.class).get();
    assertTrue(launcher.isFinishing());
    Intent handOff = shadowOf(launcher).getNextStartedActivity();
    assertEquals(YoWebViewActivity.class.getName(), handOff.getComponent().getClassName());
    return Robolectric.buildActivity(YoWebViewActivity.class, handOff).setup();
  }

  /** Starts the app as the home screen does and follows the hand-off. */
  static ActivityController<YoWebViewActivity> home() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** The main WebView: the first child of the activity's content layout. */
  static WebView webView(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Tells the page's client that the main WebView started loading the URL. */
  static WebView showPage(Activity activity, String url) {
    WebView web = webView(activity);
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    return web;
  }

  /** Opens a popup as window.open does: the page's chrome client hands the WebView a transport. */
  static void openPopup(WebView web) {
    WebView.WebViewTransport transport = web.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
  }

  /** Calls a method of the JavaScript interface YoAndroid, as the page's script does. */
  static Object bridge(WebView web, String method, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("YoAndroid");
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(method);
  }
}
