/*
 * Exercises the features the activity wires into the main WebView, reaching each one through the
 * clients it installed. These are camera and microphone requests matched against Android
 * permissions, the file chooser, downloads, popups, fullscreen video, renderer crashes, and
 * restore after recreation. The fields launch a fresh page for each test instance, and JUnit
 * creates one instance per test method. Small subclasses of PermissionRequest, FileChooserParams
 * and RenderProcessGoneDetail supply what the WebView provider would pass in. Each records or
 * fixes just the values the app reads.
 */
package ru.melreno.app;

import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.melreno.app.Pages.START;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ActivityController<YoWebViewActivity> page = Pages.home();
  private final WebView web = Pages.webView(page.get());
  private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

  /** A page's camera or microphone request, keeping the app's answer. */
  private static class MediaRequest extends PermissionRequest {
    private final String origin;
    private final String[] resources;
    String[] granted;
    boolean denied;

    MediaRequest(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] resources) { granted = resources; }
    public void deny() { denied = true; }
  }

  @Test
  public void cameraAndMicrophoneGoOnlyToTheWebAppAndOnlyAsHeld() {
    // A request from another origin is denied at once, with no Android permission asked.
    MediaRequest foreign = new MediaRequest("https://evil.example/", RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(foreign);
    assertTrue(foreign.denied);

    // Both resources from the web app lead to one Android request with code 1002 for RECORD_AUDIO
    // and CAMERA. The page's request stays unanswered until the reply.
    MediaRequest both = new MediaRequest(START, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(both);
    ShadowActivity.PermissionsRequest asked = shadowOf(page.get()).getLastRequestedPermission();
    assertEquals(1002, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
        asked.requestedPermissions);
    assertNull(both.granted);
    // The shadow grant matches the result array below, so any later check of held permissions sees
    // the microphone as granted.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    page.get().onRequestPermissionsResult(1002, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    // Only the part Android granted is passed on: audio capture alone.
    assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, both.granted);

    MediaRequest held = new MediaRequest(START, RESOURCE_AUDIO_CAPTURE);
    // With RECORD_AUDIO already held, a microphone request is granted without waiting for a
    // permission reply.
    chrome.onPermissionRequest(held);
    assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, held.granted);

    MediaRequest camera = new MediaRequest(START, RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(camera);
    // When the only resource asked for is refused, the request ends in deny rather than an empty
    // grant.
    page.get().onRequestPermissionsResult(1002, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(camera.denied);
  }

  /** What a page's file input asks for. */
  private static class FileInput extends WebChromeClient.FileChooserParams {
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[] {"*/*"}; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  }

  /** The WebView provider's parsing of a chooser's result, which Robolectric lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ProviderParsesResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
    }
  }

  @Test
  @Config(shadows = ProviderParsesResult.class)
  public void fileChooserAnswersEachCallbackOnce() {
    List<String> answers = new ArrayList<>();
    // A second chooser while the first is pending leaves only the newer callback waiting for the
    // result. The first is answered with null, as the order of answers shows.
    assertTrue(chrome.onShowFileChooser(web, files -> answers.add("first " + files), new FileInput()));
    assertTrue(chrome.onShowFileChooser(web, files -> answers.add("second " + ((Uri[]) files)[0]),
        new FileInput()));
    // Request code 1001 marks the chooser's result.
    ShadowActivity.IntentForResult chooser = shadowOf(page.get()).getNextStartedActivityForResult();
    assertEquals(1001, chooser.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());

    Intent picked = new Intent().setData(Uri.parse("content://files/1"));
    shadowOf(page.get()).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
    // A repeated delivery of the same result reaches no callback, so the list holds exactly one
    // answer per chooser.
    shadowOf(page.get()).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
    assertEquals(List.of("first null", "second content://files/1"), answers);

    shadowOf(app).checkActivities(true);
    // When no app takes GET_CONTENT, onShowFileChooser returns false, telling the WebView its
    // callback will not be called.
    assertFalse(chrome.onShowFileChooser(web, files -> answers.add("third"), new FileInput()));
  }

  @Test
  public void downloadsCarryTheSessionIntoDownloadsOrOpenOutside() {
    String url = "https://webapp.example/files/report.pdf";
    // The cookie stored for the URL must go along as a Cookie header, before the user agent, so
    // the download runs in the page's session.
    CookieManager.getInstance().setCookie(url, "sid=7");
    shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", null, "application/pdf", 10);
    DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
    List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
    assertEquals(List.of(Pair.create("Cookie", "sid=7"), Pair.create("User-Agent", "UA/1")), headers);
    // The file lands in the public downloads directory under the last segment of the URL path.
    assertTrue(shadowOf(request).getDestination().getPath()
        .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
    // The toast shows a fixed prefix followed by the file name.
    assertEquals("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u0442\u0441\u044f: report.pdf",
        ShadowToast.getTextOfLatestToast());

    // A blob: URL is not queued with DownloadManager; it is handed to another app as a view
    // intent.
    shadowOf(web).getDownloadListener().onDownloadStart("blob:" + url, "UA/1", null, "application/pdf", 10);
    assertEquals("blob:" + url, shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void onePopupAtATimeAndFullscreenOverThePage() {
    ViewGroup layout = (ViewGroup) web.getParent();
    Pages.openPopup(web);
    WebView first = (WebView) layout.getChildAt(1);
    // A second popup destroys and replaces the first, so the layout keeps exactly two children.
    Pages.openPopup(web);
    WebView popup = (WebView) layout.getChildAt(1);
    assertNotSame(first, popup);
    assertTrue(shadowOf(first).wasDestroyCalled());
    assertEquals(2, layout.getChildCount());
    // The popup's own chrome client closes it when the page calls window.close.
    shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
    assertEquals(1, layout.getChildCount());

    View video = new View(page.get());
    boolean[] hidden = {false};
    // Fullscreen video is added above the main WebView, which goes GONE. Hiding it calls the
    // callback and makes the WebView visible again.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertSame(video, layout.getChildAt(1));
    assertEquals(View.GONE, web.getVisibility());
    chrome.onHideCustomView();
    assertTrue(hidden[0]);
    assertEquals(1, layout.getChildCount());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  private static class Crash extends RenderProcessGoneDetail {
    /**
     * Reports a real crash with priority 0, so the client handles a crashed renderer rather than
     * one the system killed.
     */
    public boolean didCrash() { return true; }
    public int rendererPriorityAtExit() { return 0; }
  }

  @Test
  public void deadRendererGetsANewWebViewAndADeadPopupIsDropped() {
    Pages.showPage(page.get(), "https://webapp.example/chat");
    ViewGroup layout = (ViewGroup) web.getParent();
    Pages.openPopup(web);
    WebView popup = (WebView) layout.getChildAt(1);
    // A crashed popup is handled by removing it. The main WebView stays the same object.
    assertTrue(shadowOf(popup).getWebViewClient().onRenderProcessGone(popup, new Crash()));
    assertEquals(1, layout.getChildCount());
    assertSame(web, Pages.webView(page.get()));

    // A crashed main renderer gets a new WebView, which reloads the last URL the page reported.
    assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, new Crash()));
    WebView fresh = Pages.webView(page.get());
    assertNotSame(web, fresh);
    assertEquals("https://webapp.example/chat", shadowOf(fresh).getLastLoadedUrl());
    // When the last reported URL is outside the web app, the replacement loads START instead.
    Pages.showPage(page.get(), "https://evil.example/");
    shadowOf(fresh).getWebViewClient().onRenderProcessGone(fresh, new Crash());
    assertEquals(START, shadowOf(Pages.webView(page.get())).getLastLoadedUrl());
  }

  @Test
  public void recreatedPageRestoresItsWebViewInsteadOfReloading() {
    // The history entry gives the WebView a URL. After recreate, the new WebView shows it, where a
    // reload would have shown START.
    shadowOf(web).pushEntryToHistory("https://webapp.example/chat");
    page.recreate();
    WebView restored = Pages.webView(page.get());
    assertEquals("https://webapp.example/chat", restored.getUrl());
  }
}
