/*
 * Runs an ongoing call as a foreground service. start() sends a CALL_START intent carrying a title
 * and text. onStartCommand builds the notification, creating the channel on first use, and enters
 * the foreground first with microphone plus media-playback type, then with media playback alone.
 * It then holds a partial wake lock and a Wi-Fi lock. Two static volatile flags publish the
 * foreground and microphone state to other code, and onDestroy clears them, releases the locks and
 * removes the notification after stop() is called.
 */
package ru.melreno.app;

import app.notify.NotificationBuilders;
import app.notify.NotificationIcons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import compat.ChannelFactory;

/**
 * Foreground-сервис идущего звонка: уведомление в шторке с кнопкой завершения,
 * WakeLock и WifiLock на время звонка.
 */
public class CallService extends Service {

    /** true, если foreground реально запущен; сбрасывается в onDestroy. */
    static volatile boolean foregroundActive = false;
    /** true, если foreground запущен с типом microphone. */
    static volatile boolean microphoneActive = false;

    /**
     * On O and later startForegroundService obliges onStartCommand to call startForeground
     * promptly. A RuntimeException from either start call is logged and swallowed, so callers
     * cannot tell whether the service started.
     */
    static void start(Context ctx, String title, String text) {
        Intent i = new Intent(ctx, CallService.class);
        i.setAction("ru.melreno.app.CALL_START");
        i.putExtra("title", title);
        i.putExtra("text", text);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (RuntimeException e) { Log.w("MelreNoCall", "start failed", e); }
    }

    /**
     * Stopping the service leads to onDestroy, which does all the teardown. If the service is not
     * running, the call has no effect.
     */
    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    /**
     * Returns whether promotion worked so onStartCommand can retry with the narrower type.
     * Releases before Q take no foreground type argument.
     */
    private boolean startForegroundSafely(Notification n, boolean withMicrophone) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Both branches use id 4201, so a retry or a repeated start replaces the same
                // notification.
                startForeground(4201, n, withMicrophone
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(4201, n);
            }
            // Set only after startForeground returns, so the flag never claims a microphone type
            // the platform refused.
            microphoneActive = withMicrophone;
            return true;
        } catch (RuntimeException e) {
            Log.w("MelreNoCall", "startForeground failed (microphone=" + withMicrophone + ")", e);
            return false;
        }
    }

    private Notification buildNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        // Channels exist only from O. The lookup creates the channel once and skips it on later
        // calls.
        if (sdk >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel("melreno_call") == null) {
            NotificationChannel channel = ChannelFactory.createChannel("melreno_call",
                    "\u0418\u0434\u0443\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("\u041f\u043e\u043a\u0430 \u0438\u0434\u0451\u0442 \u0437\u0432\u043e\u043d\u043e\u043a, \u042e\u0441\u0430\u0439\u043d \u0441\u043b\u044b\u0448\u0438\u0442 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0438 \u0432 \u0441\u0432\u0451\u0440\u043d\u0443\u0442\u043e\u043c \u0432\u0438\u0434\u0435");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE exists from M. Below that the value is 0, so the PendingIntents are
        // mutable there.
        int immutable = sdk >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent open = new Intent(this, YoWebViewActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int piFlags = immutable | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, piFlags);
        Intent hangup = new Intent("ru.melreno.app.CALL_HANGUP");
        // setPackage makes the hangup broadcast explicit, so it reaches receivers in this app
        // only.
        hangup.setPackage(getPackageName());
        // Request code 1 and the broadcast kind keep this PendingIntent separate from the content
        // one with code 0.
        PendingIntent hangupIntent = PendingIntent.getBroadcast(this, 1, hangup, piFlags);
        Notification.Builder builder;
        // The single-argument builder used below O has no channel.
        if (sdk >= Build.VERSION_CODES.O) {
            builder = NotificationBuilders.createBuilder(this, "melreno_call");
        } else {
            builder = new Notification.Builder(this);
        }
        // The action uses icon 0 and a fixed label, and it fires the hangup broadcast.
        builder.setSmallIcon(NotificationIcons.smallIconRes).setContentTitle(title).setContentText(text)
                .setContentIntent(contentIntent).setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(new Notification.Action.Builder(0, "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c",
                hangupIntent).build());
        if (sdk >= Build.VERSION_CODES.S) {
            // On S and later this skips the system's delay in showing foreground-service
            // notifications.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The intent may be null, so both extras are read defensively.
        String title = i != null ? i.getStringExtra("title") : null;
        String text = i != null ? i.getStringExtra("text") : null;
        // Missing or empty extras fall back to fixed default strings.
        Notification n = buildNotification(title != null && !title.isEmpty() ? title : "\u0417\u0432\u043e\u043d\u043e\u043a", text != null && !text.isEmpty() ? text : "\u0418\u0434\u0451\u0442 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440");
        // Сначала с микрофоном, при отказе — без него.
        foregroundActive = startForegroundSafely(n, true)
                || startForegroundSafely(n, false);
        // If both attempts fail, the service stops itself without taking locks. START_NOT_STICKY
        // keeps the system from recreating it after a kill.
        if (!foregroundActive) { stopSelf(); return START_NOT_STICKY; }
        // Repeated start commands reuse locks that are already held, because acquireLocks checks
        // each field for null.
        acquireLocks();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is unsupported. The service is driven only by start and stop.
        return null;
    }

    /**
     * Non-null only between acquireLocks and releaseLocks.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Each lock is created only while its field is null, so a second CALL_START adds no lock.
     */
    private void acquireLocks() {
        if (this.wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelreNo:call");
                // With reference counting off, the single release in releaseLocks frees the lock
                // however many acquires ran. The acquire has no timeout.
                this.wakeLock.setReferenceCounted(false);
                this.wakeLock.acquire();
            }
        }
        if (this.wifiLock == null) {
            // The application context is used for WifiManager because fetching it from a service
            // context can leak on older releases.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL_LOW_LATENCY exists from Q. Older releases use HIGH_PERF.
                this.wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MelreNo:call");
                this.wifiLock.setReferenceCounted(false);
                this.wifiLock.acquire();
            }
        }
    }

    private void releaseLocks() {
        // Each lock is released only if it is still held, and its field is cleared so a later
        // start creates fresh locks.
        if (this.wakeLock != null && this.wakeLock.isHeld()) this.wakeLock.release();
        this.wakeLock = null;
        if (this.wifiLock != null && this.wifiLock.isHeld()) this.wifiLock.release();
        this.wifiLock = null;
    }

    @Override
    public void onDestroy() {
        // The flags are cleared before teardown, so readers stop treating the call as live right
        // away.
        foregroundActive = false;
        microphoneActive = false;
        releaseLocks();
        // STOP_FOREGROUND_REMOVE needs N. The boolean overload also removes the notification on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }
}
