/*
 * Application subclass whose onCreate only defers to the platform implementation.
 */
package ru.melreno.app;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
