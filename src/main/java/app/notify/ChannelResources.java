/*
 * Exposes one mutable static int that holds a resource id literal.
 */
package app.notify;

public abstract class ChannelResources {
    public static int titleRes = 2131623982;
}
