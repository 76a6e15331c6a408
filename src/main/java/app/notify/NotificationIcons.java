/*
 * Exposes the notification small-icon resource id as a mutable static field.
 */
package app.notify;

import ru.melreno.app.R;

public abstract class NotificationIcons {
    public static int smallIconRes = R.drawable.ic_notification;
}
