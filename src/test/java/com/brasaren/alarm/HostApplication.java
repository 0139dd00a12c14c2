/*
 * Used as the application class in tests so that AppHost.prepare sets up system state just before
 * AlarmApplication's own startup.
 */
package com.brasaren.alarm;

/**
 * AlarmApplication as this host starts it: the system's state is prepared first (Robolectric
 * resolves a bound service's binder when bindService is called, so AlarmMediaService's binder is
 * offered before the app's own onCreate binds it), as on a phone.
 */
public class HostApplication extends AlarmApplication {

    @Override
    public void onCreate() {
        AppHost.prepare(this);
        super.onCreate();
    }
}
