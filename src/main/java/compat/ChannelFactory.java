package compat;

import android.app.NotificationChannel;

public abstract class ChannelFactory {
    /**
     * NotificationChannel exists only from API 26; CallService calls this only there.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
