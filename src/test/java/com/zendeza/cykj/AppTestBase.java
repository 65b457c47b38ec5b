package com.zendeza.cykj;

import com.facebook.soloader.SoLoader;
import com.zendeza.editor.utlis.SpUtils;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.BeforeClass;

import java.lang.reflect.Field;

import server.StandInServer;

/**
 * Starts the stand-in server once per sandbox and points the app's setting cykj.api.host at it,
 * before Robolectric creates the App. Fresco's SoLoader runs in its test mode on the JVM. Each test
 * has a new App, as a new process would; the app's preferences singleton and its event bus are let go
 * after each test, so that the next App binds its own preferences and no screen left open by an
 * earlier test hears the next test's events.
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
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
