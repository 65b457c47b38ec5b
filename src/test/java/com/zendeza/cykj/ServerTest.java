package com.zendeza.cykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.UpFileBean;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.eventbus.LoginEvent;
import com.zendeza.editor.http.CPresenter;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.model.HttpHeaders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The app's CPresenter against the stand-in server: the calls the screens make, and their errors. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTestBase {

    /** Result of one call: the bean, or "error" when the view's error() ran. */
    static class Reply<T> implements BaseView<T> {
        final AtomicReference<Object> value = new AtomicReference<>();
        @Override public void result(T bean) { value.set(bean); }
        @Override public void error() { value.set("error"); }
        @SuppressWarnings("unchecked")
        T await() throws InterruptedException {
            for (int i = 0; i < 200 && value.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no reply from the server", value.get());
            assertNotEquals("error (" + ShadowToast.getTextOfLatestToast() + ")", "error", value.get());
            return (T) value.get();
        }
    }

    private CPresenter presenter() {
        return new CPresenter(RuntimeEnvironment.getApplication());
    }

    private String loginBySms(String phone) throws Exception {
        Reply<com.zendeza.editor.BaseBean> sent = new Reply<>();
        presenter().sendSMS(phone, sent);
        assertEquals(0, sent.await().getCode());
        Reply<UserBean> login = new Reply<>();
        presenter().postLoginCode(phone, server.smsCode(phone), login);
        return login.await().getData().getToken();
    }

    /** What the login screens do with a new token: keep it and send it as Authorization from then on. */
    private static void signIn(String token) {
        MainToken.INSTANCE.setToken(token);
        HttpHeaders headers = new HttpHeaders();
        headers.put("Authorization", token);
        EasyHttp.getInstance().addCommonHeaders(headers);
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        String token = loginBySms("13800000001");
        assertFalse(token.isEmpty());
    }

    /** A wrong SMS code, and a code asked for an empty phone field, come back refused. */
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        Reply<com.zendeza.editor.BaseBean> empty = new Reply<>();
        presenter().sendSMS("", empty);
        assertNotEquals(0, empty.await().getCode());
        Reply<com.zendeza.editor.BaseBean> sent = new Reply<>();
        presenter().sendSMS("13800000002", sent);
        sent.await();
        String wrong = "000000".equals(server.smsCode("13800000002")) ? "111111" : "000000";
        Reply<UserBean> login = new Reply<>();
        presenter().postLoginCode("13800000002", wrong, login);
        assertNotEquals(0, login.await().getCode());
    }

    @Test
    public void templateListPagesByLastId() throws Exception {
        Reply<TemplateBean> first = new Reply<>();
        presenter().getTmpData("", "1", first);
        TemplateBean page = first.await();
        assertEquals(0, page.getCode());
        assertFalse(page.getData().getList().isEmpty());
    }

    @Test
    public void photosUpload() throws Exception {
        signIn(loginBySms("13800000003"));
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slot.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<File> files = new ArrayList<>();
        files.add(photo);
        Reply<UpFileBean> up = new Reply<>();
        presenter().upDataTempFile(files, "103", (written, total, done) -> { }, up);
        UpFileBean bean = up.await();
        assertEquals(0, bean.getCode());
        assertTrue(bean.getData().get(0).getKoutu_share_img_url().startsWith(server.baseUrl()));
    }

    static class LoginEvents {
        final ArrayList<Integer> types = new ArrayList<>();
        @Subscribe public void on(LoginEvent event) { types.add(event.getType()); }
    }

    /** A code between 40000 and 50000 means the session is gone: the app logs out. */
    @Test
    public void expiredTokenLogsOut() throws Exception {
        signIn("no-such-token");
        LoginEvents events = new LoginEvents();
        EventBus.getDefault().register(events);
        presenter().getMyWorks("", new Reply<>());
        for (int i = 0; i < 200 && events.types.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        EventBus.getDefault().unregister(events);
        assertEquals(0, (int) events.types.get(0));
        assertFalse(MainToken.INSTANCE.getLogin());
    }
}
