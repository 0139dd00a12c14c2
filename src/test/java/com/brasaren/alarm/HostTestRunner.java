/*
 * A JUnit runner that gives each test method its own Robolectric sandbox, so the app's static
 * state never carries over from one test to the next.
 */
package com.brasaren.alarm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so that every test starts the app in a fresh process,
 * as Android does: the app keeps much of its state in static fields, which a shared sandbox
 * would carry from one test to the next.
 */
public class HostTestRunner extends RobolectricTestRunner {

    /**
     * Grows by one for each test method configured, so every method gets a different value.
     */
    private static int process;

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The excluded class name differs for each method (process1, process2, …), so no two
        // methods share a configuration or a sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.brasaren.process" + (++process))
                // The hidden ITelephony is the stand-in from stubs/ (API 35 has no endCall).
                .doNotAcquireClass("com.android.internal.telephony.ITelephony")
                .build();
    }
}
