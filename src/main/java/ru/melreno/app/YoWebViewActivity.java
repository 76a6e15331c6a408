package ru.melreno.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import browser.BrowserLookup;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONObject;

public class YoWebViewActivity extends Activity {
  /**
   * Host list for isTrustedHost, which keeps a navigation inside the WebView. Each entry also
   * matches its subdomains. isTrustedUrl does not read this list and checks the first host on its
   * own.
   */
  private static final String[] trustedHosts = {
      "webapp.example",
      "id.vk.ru", "oauth.vk.ru", "vk.ru", "m.vk.ru", "login.vk.ru",
      "id.vk.com", "oauth.vk.com", "vk.com", "m.vk.com", "login.vk.com",
      "oauth.yandex.ru", "oauth.yandex.com", "passport.yandex.ru",
      "yoomoney.ru", "yookassa.ru"
  };

  /**
   * Replaced by createWebView after a renderer crash and set to null in onDestroy, so callers
   * check it for null.
   */
  private WebView webView;
  private FrameLayout contentLayout;
  /**
   * A non-null customView means fullscreen content is showing and webView is GONE.
   */
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Pending chooser result, answered by onActivityResult. A newer chooser first answers the older
   * one with null.
   */
  private ValueCallback<Uri[]> fileChooserCallback;
  private PermissionRequest permissionRequest;
  private WebView popupWebView;
  /**
   * Volatile because JsBridge methods run off the UI thread, and currentPageUrl is read there.
   */
  private volatile boolean inCall = false;
  private BroadcastReceiver hangupReceiver;
  /**
   * The caller details are kept so restartCallService can restart the service with the same
   * values.
   */
  private String callerName = "";
  private String callerId = "";
  /**
   * Last main-frame URL, taken from onPageStarted and doUpdateVisitedHistory for the main WebView
   * only. It gates the bridge methods and navigateTo.
   */
  private volatile String currentPageUrl = null;

  /**
   * Falls back to "0" so the user-agent suffix always carries a version.
   */
  private String getAppVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "0";
    }
  }

  /**
   * Pads the container by the system bar and keyboard insets so the page is not drawn under them.
   * The insets are returned unconsumed. API 30+ combines systemBars and ime; older releases use
   * the system-window insets.
   */
  private void applyInsetsPadding(View view) {
    view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Insets i = insets.getInsets(
              WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
          left = i.left;
          top = i.top;
          right = i.right;
          bottom = i.bottom;
        } else {
          left = insets.getSystemWindowInsetLeft();
          top = insets.getSystemWindowInsetTop();
          right = insets.getSystemWindowInsetRight();
          bottom = insets.getSystemWindowInsetBottom();
        }

        view.setPadding(left, top, right, bottom);
        return insets;
      }
    });
  }

  /**
   * The runtime permission exists only on API 33+. Its result comes back under code 1003, which
   * calls restartCallService.
   */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
      requestPermissions(
          new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1003);
    }
  }

  private void closePopupWebView() {
    if (popupWebView == null) return;
    contentLayout.removeView(popupWebView);
    popupWebView.destroy();
    popupWebView = null;
  }

  /**
   * Used for both the main and the popup WebView. Multiple-window support plus automatic window
   * opening routes window.open to onCreateWindow. File and content access are off and mixed
   * content is blocked. The user agent gets an app marker and version appended.
   */
  private void configureWebSettings(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setUserAgentString(
        settings.getUserAgentString() + " MelreNoWebView/" + getAppVersion());
    view.setBackgroundColor(Color.BLACK);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
  }

  /**
   * Any URI can be placed in the extra. onCreate and onNewIntent use it only if it passes
   * isTrustedUrl. With null data the activity opens its default URL.
   */
  static Intent createLaunchIntent(Context context, Uri data) {
    Intent intent = new Intent(context, YoWebViewActivity.class);
    if (data != null) {
      intent.putExtra("ru.melreno.app.LAUNCH_URL", data.toString());
    }
    return intent;
  }

  /**
   * Called from onCreate and again after a renderer crash. Index 0 puts the WebView below any
   * popup or custom view added later.
   */
  private void createWebView() {
    webView = new WebView(this);
    configureWebSettings(webView);
    webView.addJavascriptInterface(new JsBridge(), "YoAndroid");
    webView.setWebViewClient(new PageWebClient());
    webView.setWebChromeClient(new ChromeClient());
    webView.setDownloadListener(new DownloadHandler());
    contentLayout.addView(webView, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private static String getDeepLinkUrl(Intent intent) {
    if (intent == null || intent.getData() == null) {
      return null;
    }
    Uri data = intent.getData();
    if (!"melreno".equals(data.getScheme()) || !"open".equals(data.getHost())) {
      return null;
    }
    String path = data.getQueryParameter("u");
    if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\")) {
      path = "/";
    }
    return "https://webapp.example" + path;
  }

  /**
   * Undoes callStarted in reverse: clears the flag, stops the service, then lets renderer priority
   * drop when not visible.
   */
  private void endCall() {
    inCall = false;
    CallService.stop(this);
    setRendererPriority(false);
  }

  /**
   * Back is handled in this order: close fullscreen video, close the popup, step back in the
   * page's history during a call, step back in WebView history. If none applies, the task moves to
   * the background instead of finishing, so the activity and any call stay alive.
   */
  private void handleBackPress() {
    if (customView != null) {
      hideCustomView();
      return;
    }

    if (popupWebView != null) {
      closePopupWebView();
      return;
    }
    // During a call, only navigate back inside the web app's own history; otherwise keep the call running in the background
    if (inCall && webView != null) {
      // The script returns true only when history.state has an idx above 0 (the shape navigateTo
      // pushes), and then calls history.back(). evaluateJavascript returns JSON, so a boolean true
      // arrives as the string "true".
      String js =
          "(function(){try{var s=history.state;"
              + "if(s&&typeof s.idx==='number'&&s.idx>0){history.back();return true}"
              + "}catch(e){}return false})()";
      webView.evaluateJavascript(
          js,
          new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
              if (!"true".equals(value)) {
                moveTaskToBack(true);
              }
            }
          });
      return;
    }
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      moveTaskToBack(true);
    }
  }

  private boolean shouldOverrideUrl(Uri uri, boolean isRedirect, boolean hasGesture) {
    String scheme = uri.getScheme();
    if (scheme == null) return false;
    if (!scheme.equals("https") && !scheme.equals("http")) {
      openExternally(uri);
      return true;
    }
    if (isTrustedHost(uri.getHost())) return false;
    if (!isRedirect && hasGesture) {
      openExternally(uri);
      return true;
    }
    return false;
  }

  /**
   * Below API 23 permissions are granted at install, so this reports true.
   */
  private boolean hasPermission(String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * WebView visibility is restored before onCustomViewHidden tells the page that fullscreen has
   * ended.
   */
  private void hideCustomView() {
    if (customView == null) return;
    contentLayout.removeView(customView);
    customView = null;
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
    }
    if (customViewCallback != null) {
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

  /**
   * Case-insensitive match on the whole host or on a dot-separated suffix. The dot means entry
   * "a.ru" matches "m.a.ru" but not "xa.ru".
   */
  private static boolean isTrustedHost(String host) {
    if (host == null) return false;
    String lower = host.toLowerCase();
    for (String trusted : trustedHosts) {
      if (lower.equals(trusted) || lower.endsWith("." + trusted)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Narrower than isTrustedHost: it needs https and the web app host or a subdomain of it. It
   * gates launch URLs, bridge calls, permission origins, navigateTo and renderer recovery.
   */
  private static boolean isTrustedUrl(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    return "https".equals(uri.getScheme())
        && host != null
        && (host.equals("webapp.example") || host.endsWith(".webapp.example"));
  }

  /**
   * The second argument is waivedWhenNotVisible. During a call it is false, so the renderer keeps
   * important priority in the background. Otherwise priority may be waived when the view is
   * hidden. Requires API 26.
   */
  private void setRendererPriority(boolean important) {
    if (webView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    webView.setRendererPriorityPolicy(
        WebView.RENDERER_PRIORITY_IMPORTANT, !important);
  }

  /**
   * Order of precedence: deep link, then the checked launch extra, then the default resource URL.
   */
  private String getLaunchUrl() {
    String deepLink = getDeepLinkUrl(getIntent());
    if (deepLink != null) {
      return deepLink;
    }
    String url =
        getIntent() != null
            ? getIntent().getStringExtra("ru.melreno.app.LAUNCH_URL")
            : null;
    if (isTrustedUrl(url)) {
      return url;
    }

    return getString(R.string.web_app_url);
  }

  /**
   * If no app handles the URI, a short toast is shown instead of throwing.
   */
  private void openExternally(Uri uri) {
    try {
      Intent intent =
          new Intent(Intent.ACTION_VIEW, uri)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Нечем открыть ссылку", Toast.LENGTH_SHORT).show();
    }
  }

  private void navigateTo(String url) {
    if (webView == null) return;
    Uri uri = Uri.parse(url);
    // Same-site navigation is pushed into the web app's router instead of reloading the page
    if (isTrustedUrl(currentPageUrl)
        && "webapp.example".equals(Uri.parse(currentPageUrl).getHost())
        && "webapp.example".equals(uri.getHost())) {
      String path =
          (uri.getEncodedPath() != null ? uri.getEncodedPath() : "/")
              + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "")
              + (uri.getEncodedFragment() != null ? "#" + uri.getEncodedFragment() : "");
      // Pushes a state with usr, key and an incremented idx, then fires popstate so the page's
      // router renders the path. If an exception is thrown it falls back to location.href.
      // JSONObject.quote turns the path into a JS string literal.
      String js =
          "(function(p){try{var s=history.state||{};"
              + "history.pushState("
              + "{usr:null,key:Math.random().toString(36).slice(2,10),"
              + "idx:(typeof s.idx==='number'?s.idx:0)+1},'',p);"
              + "window.dispatchEvent(new PopStateEvent('popstate'));"
              + "}catch(e){location.href=p}})("
              + JSONObject.quote(path)
              + ")";
      webView.evaluateJavascript(js, null);
    } else if (!inCall && isTrustedUrl(url)) {
      webView.loadUrl(url);
    }
  }

  private void openInCustomTab(Uri uri) {
    String browserPackage = null;
    try {
      // If the lookup throws, no package is set and the system chooses the handler.
      browserPackage = BrowserLookup.query(getPackageManager()).packageName;
    } catch (RuntimeException ignored) {
    }
    try {
      CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
      if (browserPackage != null) {
        tab.intent.setPackage(browserPackage);
      }
      tab.launchUrl(this, uri);
    } catch (ActivityNotFoundException e) {
      openExternally(uri);
    }
  }

  /**
   * On API 33+ the receiver is not exported, so only broadcasts from this app reach it. The hangup
   * is passed to the page as a melreno:native-hangup window event.
   */
  private void registerHangupReceiver() {
    hangupReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (webView == null) return;
            webView.evaluateJavascript(
                "window.dispatchEvent(new Event('melreno:native-hangup'))", null);
          }
        };
    IntentFilter filter = new IntentFilter("ru.melreno.app.CALL_HANGUP");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(hangupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(hangupReceiver, filter);
    }
  }

  private void restartCallService() {
    // Does nothing outside a call, or when the service already reports both foreground and
    // microphone active. Otherwise it restarts the service, for example after the notification or
    // microphone permission has just been answered.
    if (!inCall || (CallService.foregroundActive && CallService.microphoneActive)) {
      return;
    }
    CallService.start(this, callerName, callerId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_FILE_CHOOSER) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // The field is cleared before the callback runs. parseResult yields null when the chooser was
    // cancelled.
    ValueCallback<Uri[]> callback = fileChooserCallback;
    fileChooserCallback = null;
    if (callback == null) return;
    callback.onReceiveValue(
        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
  }

  @Override
  public void onBackPressed() {
    handleBackPress();
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window and system bars are painted black to match the page background.
    getWindow().setBackgroundDrawableResource(android.R.color.black);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);

    contentLayout = new FrameLayout(this);
    contentLayout.setBackgroundColor(Color.BLACK);
    setContentView(contentLayout);
    applyInsetsPadding(contentLayout);

    createWebView();
    registerHangupReceiver();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // API 33+ delivers back through this dispatcher. Older releases use onBackPressed; both call
      // handleBackPress.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
              handleBackPress();
            }
          });
    }

    if (savedInstanceState != null) {
      // If the restored state has a URL, it is kept and the launch URL is not loaded.
      webView.restoreState(savedInstanceState);
      if (webView.getUrl() != null) {
        return;
      }
    }
    webView.loadUrl(getLaunchUrl());
  }

  @Override
  protected void onDestroy() {
    // The call is ended first so the service stops with the activity. unregisterReceiver throws
    // IllegalArgumentException if the receiver is not registered, and that is ignored.
    if (inCall) {
      endCall();
    }
    if (hangupReceiver != null) {
      try {
        unregisterReceiver(hangupReceiver);
      } catch (IllegalArgumentException ignored) {

      }
      hangupReceiver = null;
    }
    closePopupWebView();
    if (webView != null) {
      contentLayout.removeView(webView);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getLaunchUrl, used later in renderer recovery, read the newest intent.
    setIntent(intent);
    String url = getDeepLinkUrl(intent);
    if (url == null) {
      String raw = intent == null ? null : intent.getStringExtra("ru.melreno.app.LAUNCH_URL");
      if (isTrustedUrl(raw)) {
        url = raw;
      }
    }
    if (url != null) {
      navigateTo(url);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // During a call the WebView is not paused, so the page keeps running in the background.
    if (webView != null && !inCall) {
      webView.onPause();
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // The notification permission result only restarts the call service.
    if (requestCode == 1003) {
      restartCallService();
      return;
    }
    if (requestCode != REQUEST_MEDIA_PERMISSIONS) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Grants only the requested resources whose OS permission is now held. For example, if audio
    // and video were asked for and only the microphone was allowed, only audio is granted; with
    // none it denies.
    restartCallService();
    PermissionRequest request = permissionRequest;
    permissionRequest = null;
    if (request == null) return;

    List<String> allowed = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          && hasPermission(Manifest.permission.RECORD_AUDIO)) {
        allowed.add(resource);
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          && hasPermission(Manifest.permission.CAMERA)) {
        allowed.add(resource);
      }
    }
    if (allowed.isEmpty()) {
      request.deny();
    } else {
      request.grant(allowed.toArray(new String[0]));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  /**
   * Activity request codes. The notification request uses the literal 1003.
   */
  private static final int REQUEST_FILE_CHOOSER = 1001;
  private static final int REQUEST_MEDIA_PERMISSIONS = 1002;

  private class ChromeClient extends WebChromeClient {
    @Override
    public void onCloseWindow(WebView w) {
      closePopupWebView();
    }

    @Override
    public boolean onCreateWindow(
        WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
      // Only one popup exists: an existing one is destroyed first. The popup gets its own
      // PageWebClient, so its loads follow the same routing, but it gets no bridge. It is added on
      // top of the main WebView.
      closePopupWebView();
      popupWebView = new WebView(YoWebViewActivity.this);
      configureWebSettings(popupWebView);
      popupWebView.setWebViewClient(new PageWebClient());
      popupWebView.setWebChromeClient(
          new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView w) {
              closePopupWebView();
            }
          });
      contentLayout.addView(popupWebView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // The transport gives the new WebView back to the opener, which loads the requested page
      // into it.
      WebView.WebViewTransport transport =
          (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popupWebView);
      resultMsg.sendToTarget();
      return true;
    }

    @Override
    public void onHideCustomView() {
      hideCustomView();
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
      // The request is handled on the UI thread, since it may start a permission dialog and sets
      // shared fields.
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              handlePermissionRequest(request);
            }
          });
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
      // Cleared only when it is the same request, so a newer pending request is not lost.
      if (permissionRequest == request) {
        permissionRequest = null;
      }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // While fullscreen is already showing, a second request is refused at once.
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      customView = view;
      customViewCallback = callback;
      contentLayout.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      webView.setVisibility(View.GONE);
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams params) {
      // The older pending callback is answered with null so it is not left waiting. Returning
      // false when no activity can pick files tells WebView the chooser did not open.
      if (fileChooserCallback != null) {
        fileChooserCallback.onReceiveValue(null);
      }
      fileChooserCallback = filePathCallback;
      try {
        startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
        return true;
      } catch (ActivityNotFoundException e) {
        fileChooserCallback = null;
        return false;
      }
    }
  }

  private void handlePermissionRequest(PermissionRequest request) {
    if (!isTrustedUrl(String.valueOf(request.getOrigin()))) {
      request.deny();
      return;
    }
    List<String> denied = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
        denied.add(Manifest.permission.RECORD_AUDIO);
      }
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          && !hasPermission(Manifest.permission.CAMERA)) {
        denied.add(Manifest.permission.CAMERA);
      }
    }
    if (denied.isEmpty()) {
      request.grant(request.getResources());
      return;
    }
    // The request stays pending until onRequestPermissionsResult with REQUEST_MEDIA_PERMISSIONS
    // answers it.
    permissionRequest = request;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(
          denied.toArray(new String[0]),
          REQUEST_MEDIA_PERMISSIONS);
    } else {
      request.grant(request.getResources());
    }
  }

  /**
   * Queues downloads in DownloadManager with the WebView's cookies and user agent so session-bound
   * files download. Below API 29, without WRITE_EXTERNAL_STORAGE, or on any runtime failure or a
   * missing manager, the URL is given to another app.
   */
  private class DownloadHandler implements DownloadListener {
    @Override
    public void onDownloadStart(
        String url,
        String userAgent,
        String contentDisposition,
        String mimeType,
        long contentLength) {
      Uri uri = Uri.parse(url);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
          && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        openExternally(uri);
        return;
      }
      try {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
          request.addRequestHeader("Cookie", cookie);
        }
        if (userAgent != null) {
          request.addRequestHeader("User-Agent", userAgent);
        }
        String fileName =
            URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setMimeType(mimeType);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager =
            (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
          openExternally(uri);
        } else {
          manager.enqueue(request);
          Toast.makeText(
              YoWebViewActivity.this,
              "Скачивается: " + fileName,
              Toast.LENGTH_SHORT).show();
        }
      } catch (RuntimeException e) {
        openExternally(uri);
      }
    }
  }

  /**
   * Exposed to pages as window.YoAndroid. Its methods run on a WebView background thread, so state
   * changes are posted to the UI thread. Calls are accepted only when currentPageUrl passes
   * isTrustedUrl.
   */
  private class JsBridge {
    @JavascriptInterface
    public void callStarted(final String name, final String id) {
      if (!isTrustedUrl(currentPageUrl)) return;
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              inCall = true;
              // Null names and ids become empty strings so the service always gets non-null
              // values.
              callerName = name == null ? "" : name;
              callerId = id != null ? id : "";
              CallService.start(
                  YoWebViewActivity.this, callerName, callerId);
              setRendererPriority(true);
              requestNotificationPermission();
            }
          });
    }

    @JavascriptInterface
    public void callEnded() {
      if (!isTrustedUrl(currentPageUrl)) return;
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              endCall();
            }
          });
    }

    @JavascriptInterface
    public String callServiceState() {
      if (!CallService.foregroundActive) {
        return "off";
      }
      return CallService.microphoneActive ? "microphone" : "playback";
    }

    @JavascriptInterface
    public void openInBrowser(final String url) {
      if (!isTrustedUrl(currentPageUrl) || url == null) return;
      final Uri target = Uri.parse(url);
      // Only https URLs on the exact app host are opened, in a custom tab.
      if (!"https".equals(target.getScheme()) || !"webapp.example".equals(target.getHost())) {
        return;
      }
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              openInCustomTab(target);
            }
          });
    }
  }

  /**
   * Shared by the main and popup WebViews. URL tracking applies only to the main one.
   */
  private class PageWebClient extends WebViewClient {
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      if (view == webView) {
        currentPageUrl = url;
      }
      super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (view == webView) {
        currentPageUrl = url;
      }
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean onRenderProcessGone(
        WebView view, RenderProcessGoneDetail detail) {
      // If the popup's renderer died, only the popup is dropped. Returning true keeps the app
      // running; false for an unknown view lets the system end the process.
      if (view == popupWebView) {
        popupWebView = null;
        contentLayout.removeView(view);
        view.destroy();
        return true;
      }
      if (view != webView) {
        return false;
      }
      android.util.Log.w(
          "MelreNoWebView", "renderer gone, crash=" + detail.didCrash());
      // The main WebView is rebuilt and its call priority restored. It reloads the last page if
      // that passes isTrustedUrl, otherwise the launch URL.
      String url = currentPageUrl;
      contentLayout.removeView(webView);
      webView.destroy();
      createWebView();
      if (inCall) {
        setRendererPriority(true);
      }
      webView.loadUrl(isTrustedUrl(url) ? url : getLaunchUrl());
      return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return shouldOverrideUrl(
          request.getUrl(), request.isRedirect(), request.hasGesture());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      if (scheme != null && !scheme.equals("https") && !scheme.equals("http")) {
        openExternally(uri);
        return true;
      }
      if (isTrustedHost(uri.getHost())) return false;
      openExternally(uri);
      return true;
    }
  }
}
