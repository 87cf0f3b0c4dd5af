package com.fenrelia.digicaisse;

import backoffice.BackOfficeServer;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** Runs the back-office stand-in for one test, on a copy of its sample data. */
public class BackOffice extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        File data = folder.newFolder("data");
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }
}
