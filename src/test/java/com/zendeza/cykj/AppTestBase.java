package com.zendeza.cykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.soloader.SoLoader;
import com.zendeza.editor.BaseBean;
import com.zendeza.editor.BaseView;
import com.zendeza.cykj.utli.TempOpenUtil;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.eventbus.LoginEvent;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.SpUtils;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.model.HttpHeaders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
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
        // work that goes on while its dialog shows (the AI picture polls) ends with the test, as with its process
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    }

    /** Lets the main looper run steps times, its clock 20 ms a step, while the app's threads work. */
    protected static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run until value gives non-null, and returns it; fails, naming what, after about seconds. */
    protected static <T> T await(String what, int seconds, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            T v = value.get();
            if (v != null) return v;
            idle(1);
        }
        T v = value.get();
        assertNotNull(what + " timed out (last toast: " + ShadowToast.getTextOfLatestToast() + ")", v);
        return v;
    }

    /** Lets the main looper run until done holds; fails, naming what, after about seconds. */
    protected static void until(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        await(what, seconds, () -> done.getAsBoolean() ? true : null);
    }

    /** A JSON template as Template2Activity reads it: its details by id, then its materials_json. */
    protected static TempData openJianTemplate(String id) throws Exception {
        TemplateBean list = call(v -> new CPresenter(RuntimeEnvironment.getApplication()).getTemplatesDetails(id, v));
        TemplateData temp = list.getData().getList().get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> json = new AtomicReference<>();
        TempOpenUtil.INSTANCE.openJianying(activity, temp, text -> { json.set(text); return kotlin.Unit.INSTANCE; });
        until("materials_json", 10, () -> json.get() != null);
        TempData tmp = new TempData();
        tmp.setJianjson(json.get());
        tmp.setTmpDetail(temp.getTmpDetail());
        tmp.setTmp_title(temp.getTmp_title());
        return tmp;
    }

    /** The bean of one CPresenter request, once the server has answered; the view's error() fails. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<BaseView<T>> request) throws InterruptedException {
        AtomicReference<Object> reply = new AtomicReference<>();
        request.accept(new BaseView<T>() {
            @Override public void result(T bean) { reply.set(bean); }
            @Override public void error() { reply.set("error"); }
        });
        Object bean = await("the server's reply", 6, reply::get);
        assertNotEquals("error reply", "error", bean);
        return (T) bean;
    }

    /** Signs in by SMS code as the login screens do: the token is kept and sent as Authorization. */
    protected static String signIn(String phone) throws InterruptedException {
        CPresenter presenter = new CPresenter(RuntimeEnvironment.getApplication());
        BaseBean sent = call(v -> presenter.sendSMS(phone, v));
        assertEquals(0, sent.getCode());
        UserBean user = call((BaseView<UserBean> v) -> presenter.postLoginCode(phone, server.smsCode(phone), v));
        String token = user.getData().getToken();
        MainToken.INSTANCE.setToken(token);
        HttpHeaders headers = new HttpHeaders();
        headers.put("Authorization", token);
        EasyHttp.getInstance().addCommonHeaders(headers);
        return token;
    }

    /** Notes the type of each LoginEvent posted on the default bus. */
    public static class LoginEvents {
        public final ArrayList<Integer> types = new ArrayList<>();
        @Subscribe public void on(LoginEvent event) { types.add(event.getType()); }
    }
}
