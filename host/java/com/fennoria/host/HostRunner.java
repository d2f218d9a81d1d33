/*
 * Robolectric runner that resets process-wide state inside each test's sandbox before the
 * application is created. It clears EventBus's static defaultInstance field by reflection, calls a
 * static install() on com.fennoria.standin.AndroidKeyStoreProvider, and only then hands over to
 * Robolectric's own beforeTest.
 */
package com.fennoria.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric with the host's start: before each test's application is created, the default
 * EventBus of the sandbox is cleared, so App.onCreate can install it again.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Loads through the sandbox class loader because the sandbox has its own copy of EventBus,
        // and that copy is the one the app uses.
        Field bus = sandbox.getRobolectricClassLoader().loadClass("org.greenrobot.eventbus.EventBus")
                .getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // device stand-ins
        sandbox.getRobolectricClassLoader().loadClass("com.fennoria.standin.AndroidKeyStoreProvider").getMethod("install").invoke(null);
        // Called last, so both steps happen before the test's application starts.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
