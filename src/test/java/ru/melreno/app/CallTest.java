/*
 * Drives CallService only as the page and the user do: callStarted on the YoAndroid bridge asks
 * Android to start the service, which each test then runs by hand from the recorded intent, while
 * callEnded or destroying the page asks Android to stop it. The checks cover the foreground
 * notification and its channel, the wake and Wi-Fi locks, the foreground type reported back
 * through callServiceState, and the notification's hang-up action. They also cover the fallback
 * when Android refuses the microphone type. The field service holds the running controller so
 * stopService can destroy whatever a test leaves running.
 */
package ru.melreno.app;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<YoWebViewActivity> page;
  private WebView web;
  private ServiceController<CallService> service;

  @Before
  public void openTrustedPage() {
    page = Pages.home();
    web = Pages.showPage(page.get(), "https://webapp.example/call");
  }

  @After
  public void stopService() {
    // A test that destroys the service itself sets the field to null, so the service is not
    // destroyed twice.
    if (service != null) service.destroy();
  }

  /** Runs the start of CallService that the app asked Android for. */
  private CallService runStartedService() {
    // Robolectric only records startService. Nothing runs until this builds the service from that
    // same intent and delivers one start command (flags 0, start id 1), so the service sees
    // exactly the extras the bridge put in.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), started.getComponent().getClassName());
    service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    return service.get();
  }

  private void answerNotificationPermission() {
    // 1003 is the request code the app used for the notification permission it asks for on
    // callStarted, as the first test checks.
    page.get().onRequestPermissionsResult(1003, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
  }

  @Test
  public void pageStartsAndEndsACallInTheForeground() throws Exception {
    Pages.bridge(web, "callStarted", "Anna", "42");
    CallService call = runStartedService();

    Notification n = shadowOf(call).getLastForegroundNotification();
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("melreno_call"));
    assertEquals("melreno_call", n.getChannelId());
    assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("42", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
    assertEquals(YoWebViewActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(1, n.actions.length);
    // Both types are combined when Android accepts the microphone, and callServiceState then
    // reports "microphone".
    assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        call.getForegroundServiceType());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    assertEquals(1003, shadowOf(page.get()).getLastRequestedPermission().requestCode);
    assertEquals("microphone", Pages.bridge(web, "callServiceState"));
    answerNotificationPermission();
    // After a successful foreground start with the microphone, a granted answer starts nothing
    // new; the refused case below shows the opposite.
    assertNull(shadowOf(app).getNextStartedService());

    // callEnded only asks Android to stop the service, so the locks and foreground state are
    // checked after the destroy that Android would then perform.
    Pages.bridge(web, "callEnded");
    assertEquals(CallService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    service = null;
    assertFalse(wakeLock.isHeld());
    assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    assertTrue(shadowOf(call).isForegroundStopped());
    // Once the service is gone, the bridge reports "off".
    assertEquals("off", Pages.bridge(web, "callServiceState"));
  }

  @Test
  public void hangUpInTheNotificationReachesThePage() throws Exception {
    // An empty name and a null detail make the notification fall back to the fixed default title
    // asserted below.
    Pages.bridge(web, "callStarted", "", null);
    Notification n = shadowOf(runStartedService()).getLastForegroundNotification();
    assertEquals("\u0417\u0432\u043e\u043d\u043e\u043a", n.extras.getString(Notification.EXTRA_TITLE));

    n.actions[0].actionIntent.send();
    // Idling the main looper runs whatever the fired intent posted to the main thread before the
    // page's last script is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.dispatchEvent(new Event('melreno:native-hangup'))",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void pausingKeepsTheCallsWebViewRunningAndDestroyingEndsTheCall() throws Exception {
    Pages.bridge(web, "callStarted", "Anna", "42");
    // With a call on, pausing the activity must leave the WebView running, so the call's page
    // keeps working in the background.
    page.pause();
    assertFalse(shadowOf(web).wasOnPauseCalled());
    // Destroying the page during a call asks for the service to stop, just as callEnded does.
    page.stop().destroy();
    assertEquals(CallService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void untrustedPageCanNeitherStartNorEndACall() throws Exception {
    // Plain http makes the page untrusted, so neither bridge call may reach the service.
    Pages.showPage(page.get(), "http://webapp.example/");
    Pages.bridge(web, "callStarted", "Anna", "42");
    Pages.bridge(web, "callEnded");
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStoppedService());
  }

  /** Android refuses the microphone type, as it does while RECORD_AUDIO is not granted. */
  @Implements(Service.class)
  public static class MicrophoneRefused extends ShadowService {
    @Implementation
    protected void startForeground(int id, Notification notification, int type) throws Exception {
      // A bitwise test catches the microphone bit even when it is combined with playback, which is
      // how the first start asks for it.
      if ((type & FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0) throw new SecurityException("microphone");
      super.startForeground(id, notification, type);
    }
  }

  @Test
  @Config(shadows = MicrophoneRefused.class)
  public void refusedMicrophoneFallsBackToPlaybackAndThePermissionAnswerRetries() throws Exception {
    Pages.bridge(web, "callStarted", "Anna", "42");
    CallService call = runStartedService();
    // After the combined start is refused, the service is left with playback alone, and the bridge
    // reports "playback".
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, call.getForegroundServiceType());
    assertEquals("playback", Pages.bridge(web, "callServiceState"));

    // While the microphone type is missing, the permission answer makes the app ask for a new
    // service start, so the microphone can be tried again.
    answerNotificationPermission();
    assertEquals(CallService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
