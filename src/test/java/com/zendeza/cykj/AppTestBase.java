package com.zendeza.cykj;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;

import server.StandInServer;

/**
 * Starts the stand-in server once per sandbox and points the app's setting cykj.api.host at it,
 * before Robolectric creates the App. Fresco's SoLoader runs in its test mode on the JVM.
 */
public abstract class AppTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        System.setProperty("cykj.api.host", server.baseUrl());
        SoLoader.setInTestMode();
    }
}
