package com.fenrelia.digicaisse;

import backoffice.BackOfficeServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * One run of the program for a test: the back-office stand-in on a copy of its sample data, and
 * the program started and logged in with the sample account; both end with the test.
 */
public class Run extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public Host host;
    private BackOfficeServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = LoginTest.startServer(folder.newFolder("data"));
    }

    /** Starts the program from its launcher and logs in: the dashboard shows. */
    public Application logIn() throws Exception {
        host = new Host(SplashScreen_.class);
        return LoginTest.logIn(host, "restaurant", "caisse");
    }

    @Override
    protected void after() {
        if (host != null) {
            host.close();
        }
        server.stop();
        folder.delete();
    }
}
