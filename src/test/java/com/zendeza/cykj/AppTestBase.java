package com.zendeza.cykj;

import com.facebook.soloader.SoLoader;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.SpUtils;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.BeforeClass;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import server.StandInServer;

/**
 * Starts the stand-in server once per sandbox and points the app's setting cykj.api.host at it,
 * before Robolectric creates the App. Fresco's SoLoader runs in its test mode on the JVM. Each test
 * has a new App, as a new process would; the app's preferences singleton, its event bus and the
 * template in hand (Constants.tempData) are let go after each test, so that the next App binds its
 * own preferences and no screen left open by an earlier test hears the next test's events. OpenCV's native library, which App loads with
 * System.loadLibrary on a device (a no-op under Robolectric), is loaded here once per sandbox.
 */
public abstract class AppTestBase {
    protected static StandInServer server;
    private static boolean openCvLoaded;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        System.setProperty("cykj.api.host", server.baseUrl());
        SoLoader.setInTestMode();
        loadOpenCv();
    }

    /**
     * The Linux build of the OpenCV AAR's native library, from the openpnp jar that the build copies
     * to target/opencv (kept off the class path). A library binds to one class loader and each
     * Robolectric sandbox is its own, so each sandbox loads its own temporary copy.
     */
    private static void loadOpenCv() throws Exception {
        if (openCvLoaded) return;
        String arch = System.getProperty("os.arch").equals("aarch64") ? "ARMv8" : "x86_64";
        File so = File.createTempFile("opencv_java490", ".so");
        so.deleteOnExit();
        try (ZipFile jar = new ZipFile("target/opencv/opencv-natives.jar");
             InputStream in = jar.getInputStream(jar.getEntry("nu/pattern/opencv/linux/" + arch + "/libopencv_java490.so"))) {
            Files.copy(in, so.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.load(so.getAbsolutePath());
        openCvLoaded = true;
    }

    @After
    public void releasePreferences() throws Exception {
        Field instance = SpUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Constants.INSTANCE.setTempData(null);
    }
}
