/*
 * Runs each test class under Robolectric, keeping the Apache HTTP classes, the fleetserver package
 * and this runner out of Robolectric's instrumenting class loader. The app code and the tests
 * therefore load a single copy of them. The first runner constructed starts the fleet server and
 * publishes its base URL in the fleet.server system property, which tests read and temporarily
 * override.
 */
package com.alletec.frotasoft;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken from the class path as a phone's org.apache.http.legacy
 * library gives it (android-all's own old copy clashes with it), and the replacement fleet server
 * started once and set as fleet.server (this class and the server's are shared with the tests'
 * sandbox, so they reach the same server).
 */
public class FleetTestRunner extends RobolectricTestRunner {

    /**
     * Shared by every test class in the JVM. Tests clear its commands and outbox before counting
     * what a step sent.
     */
    public static fleetserver.FleetServer server;

    public FleetTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Locking on the class stops two runners built at once from starting two servers; later
        // constructors find it non-null and reuse it.
        synchronized (FleetTestRunner.class) {
            if (server == null) {
                server = fleetserver.FleetServer.start(0);
                System.setProperty("fleet.server", server.baseUrl());
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on Robolectric's default configuration. Each excluded package or class is loaded
        // outside the sandbox, so the static server field seen inside the tests is the same object
        // set here.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("fleetserver.")
                .doNotAcquireClass(FleetTestRunner.class.getName())
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
