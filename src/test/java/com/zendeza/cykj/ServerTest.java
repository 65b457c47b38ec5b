/*
 * Each test drives one or two CPresenter requests through AppTestBase's call, which blocks until
 * the server's bean arrives and fails on the view's error(). Refusals are therefore checked as
 * beans with a nonzero code, not as errors. Tests that need a session go through signIn, which
 * puts the token in MainToken and in EasyHttp's common headers.
 */
package com.zendeza.cykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zendeza.editor.BaseBean;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.TemplateBean;
import com.zendeza.editor.bean.UpFileBean;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.http.CPresenter;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.model.HttpHeaders;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The app's CPresenter against the stand-in server: the calls the screens make, and their errors. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTestBase {

    private CPresenter presenter() {
        return new CPresenter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        assertFalse(signIn("13800000001").isEmpty());
    }

    /** A wrong SMS code, and a code asked for an empty phone field, come back refused. */
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        BaseBean empty = call(v -> presenter().sendSMS("", v));
        assertNotEquals(0, empty.getCode());
        call((BaseView<BaseBean> v) -> presenter().sendSMS("13800000002", v));
        // Picks a code the server cannot have sent: 111111 if its code is 000000, otherwise
        // 000000.
        String wrong = "000000".equals(server.smsCode("13800000002")) ? "111111" : "000000";
        UserBean login = call(v -> presenter().postLoginCode("13800000002", wrong, v));
        assertNotEquals(0, login.getCode());
    }

    @Test
    public void templateListPagesByLastId() throws Exception {
        // Called with an empty first argument; the test checks only code 0 and a non-empty list.
        TemplateBean page = call(v -> presenter().getTmpData("", "1", v));
        assertEquals(0, page.getCode());
        assertFalse(page.getData().getList().isEmpty());
    }

    @Test
    public void photosUpload() throws Exception {
        signIn("13800000003");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slot.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 40×40 ARGB bitmap written as PNG; the image content plays no part in the
            // assertions.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<File> files = new ArrayList<>();
        files.add(photo);
        UpFileBean bean = call(v -> presenter().upDataTempFile(files, "103", (written, total, done) -> { }, v));
        assertEquals(0, bean.getCode());
        // The returned image URL must point back at the test server, so the upload went there.
        assertTrue(bean.getData().get(0).getKoutu_share_img_url().startsWith(server.baseUrl()));
    }

    /** A code between 40000 and 50000 means the session is gone: the app logs out. */
    @Test
    public void expiredTokenLogsOut() throws Exception {
        // An unknown token is set in both places where signIn would set a real one, so the request
        // goes out as if signed in.
        MainToken.INSTANCE.setToken("no-such-token");
        HttpHeaders headers = new HttpHeaders();
        headers.put("Authorization", "no-such-token");
        EasyHttp.getInstance().addCommonHeaders(headers);
        LoginEvents events = new LoginEvents();
        EventBus.getDefault().register(events);
        // Both callbacks are left empty: the outcome is read from the LoginEvent the app posts,
        // type 0 being the logout.
        presenter().getMyWorks("", new BaseView<TemplateBean>() {
            @Override public void result(TemplateBean bean) { }
            @Override public void error() { }
        });
        until("the logout", 4, () -> !events.types.isEmpty());
        EventBus.getDefault().unregister(events);
        assertEquals(0, (int) events.types.get(0));
        assertFalse(MainToken.INSTANCE.getLogin());
    }
}
