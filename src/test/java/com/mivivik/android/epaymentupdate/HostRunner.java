package com.mivivik.android.epaymentupdate;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host: Robolectric, with the serial library left uninstrumented, so that its timeouts run on
 * the real clock as on the device rather than on Robolectric's paused one; so is the update server
 * stand-in with Jetty.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("co.kr.veldazo.android.epayment.serial")
                .doNotInstrumentPackage("com.example.vendor").doNotInstrumentPackage("org.eclipse.jetty").build();
    }
}
