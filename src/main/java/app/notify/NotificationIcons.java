package app.notify;

public abstract class NotificationIcons {
    /**
     * CallService reads this on every notification build, so reassigning it changes later
     * notifications.
     */
    public static int smallIconRes = 2131165278;
}
