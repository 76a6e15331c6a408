/*
 * Wraps the channel-aware Notification.Builder constructor, which requires Android O, so callers
 * get a builder bound to a given channel.
 */
package app.notify;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
