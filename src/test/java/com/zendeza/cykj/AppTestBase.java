package com.zendeza.cykj;

import com.facebook.soloader.SoLoader;
import com.zendeza.editor.utlis.SpUtils;

import org.junit.After;
import org.junit.BeforeClass;

import java.lang.reflect.Field;

import server.StandInServer;

/**
 * Starts the stand-in server once per sandbox and points the app's setting cykj.api.host at it,
 * before Robolectric creates the App. Fresco's SoLoader runs in its test mode on the JVM. Each test
 * has a new App, as a new process would; the app's preferences singleton is let go after each test,
 * so that the next App binds it to its own preferences.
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

    @After
    public void releasePreferences() throws Exception {
        Field instance = SpUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
