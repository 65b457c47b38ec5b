/*
 * Drives the login, profile, feedback and logout screens against the server, with a LoginEvents
 * recorder on the default bus that reads login as type 1 and logout as type 0. Each test starts
 * logged out and uses its own phone number. Replies that arrive asynchronously are awaited with
 * until, while checks the screen makes before any request are asserted at once. The helper get
 * reads the server directly, outside the app's HTTP stack, to confirm what the app changed there.
 */
package com.zendeza.cykj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.user.IdeaActivity;
import com.zendeza.cykj.activity.user.UserEditActivity;
import com.zendeza.cykj.dialog.LoginDialog;
import com.zendeza.editor.BaseBean;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.http.CPresenter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Account: SMS-code and password login, profile name, feedback, logout, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Registered before each test and unregistered after it, so it hears only that test's events.
     */
    private final LoginEvents events = new LoginEvents();

    @Before
    public void loggedOut() {
        MainToken.INSTANCE.logout();
        EventBus.getDefault().register(events);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(events);
    }

    /**
     * setText triggers the field's text watchers, as typing would; on LoginCodeActivity that is
     * what submits the code.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** LoginDialog opens LoginCodeActivity with a plain intent: phone, get the code; a wrong code is refused, the sent one logs in. */
    @Test
    public void smsCodeLogsIn() throws Exception {
        String phone = "13900000101";
        // An explicit intent with no extras, the way LoginDialog opens this screen.
        LoginCodeActivity screen = Robolectric.buildActivity(LoginCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginCodeActivity.class)).setup().get();
        type(screen, R.id.et_phone, phone);
        click(screen, R.id.get_sms);
        until("the SMS code", 5, () -> server.smsCode(phone) != null);
        String code = server.smsCode(phone);
        // A code that cannot be the one sent: 111111 when the server's code is 000000, else
        // 000000.
        type(screen, R.id.et_code, "000000".equals(code) ? "111111" : "000000");
        // showedToast looks at every toast shown so far, not only the latest.
        until("the wrong-code toast", 5, () -> ShadowToast.showedToast("验证码错误或已过期"));
        assertFalse(MainToken.INSTANCE.getLogin());
        assertFalse(screen.isFinishing());
        // Replacing the field's text with the right code sends the login without a click.
        type(screen, R.id.et_code, code);
        until("the login", 5, () -> events.types.contains(1));
        assertTrue(MainToken.INSTANCE.getLogin());
        assertFalse(MainToken.INSTANCE.getToken().isEmpty());
        assertTrue(screen.isFinishing());
    }

    /** Password login: a wrong password is refused with the server's message; the right one logs in. */
    @Test
    public void passwordLogsInAndWrongPasswordIsRefused() throws Exception {
        String phone = "13900000102";
        signIn(phone);
        // setPass needs the session from signIn; the password it sets is the one the screen uses
        // later.
        BaseBean set = call(v -> new CPresenter(RuntimeEnvironment.getApplication()).setPass("secret123", v));
        assertEquals(0, set.getCode());
        MainToken.INSTANCE.logout();

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        type(screen, R.id.et_phone, phone);
        type(screen, R.id.et_pass, "wrong1234");
        click(screen, R.id.confirm_btn);
        // The refusal toast shows the message text that came back from the server.
        until("the wrong-password toast", 5, () -> ShadowToast.showedToast("手机号或密码错误"));
        assertFalse(MainToken.INSTANCE.getLogin());
        assertFalse(screen.isFinishing());

        type(screen, R.id.et_pass, "secret123");
        click(screen, R.id.confirm_btn);
        until("the login", 5, () -> events.types.contains(1));
        assertTrue(MainToken.INSTANCE.getLogin());
        assertTrue(screen.isFinishing());
    }

    /** UserEditActivity's name row opens EditTextActivity for a name; its result goes to the server and MainToken. */
    @Test
    public void nameChangesThroughEditTextActivity() throws Exception {
        signIn("13900000103");
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        click(edit, R.id.ll_name);
        // The started intent is reused, so the name screen gets the extras UserEditActivity sent.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        EditTextActivity nameScreen = Robolectric.buildActivity(EditTextActivity.class, request).setup().get();
        type(nameScreen, R.id.et_context, "小明");
        click(nameScreen, R.id.right_txt);
        assertTrue(nameScreen.isFinishing());
        // Robolectric does not route results between built activities, so the name screen's result
        // code and intent are handed to UserEditActivity by hand.
        shadowOf(edit).receiveResult(request, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());
        until("the new name", 5, () -> "小明".equals(MainToken.INSTANCE.getNickname()));

        UserBean info = call(v -> new CPresenter(RuntimeEnvironment.getApplication()).getUserInfo(v));
        assertEquals("小明", info.getData().getName());

        // The screen's own launcher asks for the result under the code that the name's result carries.
        EditTextActivity.Companion.openMain(edit, 1, "");
        assertEquals(888, shadowOf(edit).getNextStartedActivityForResult().requestCode);
    }

    /** IdeaActivity sends the typed feedback; the server answers and the screen closes. */
    @Test
    public void feedbackIsSent() throws Exception {
        // The token is kept for reading the server's message list directly afterwards.
        String token = signIn("13900000104");
        IdeaActivity idea = Robolectric.buildActivity(IdeaActivity.class).setup().get();
        type(idea, R.id.et_text, "导出太慢了");
        type(idea, R.id.et_phone, "13900000104");
        click(idea, R.id.confirm_btn);
        until("the feedback reply", 5, idea::isFinishing);
        // The server's message list for this user must hold its acknowledgment text.
        assertTrue(get("/api/user/message_list", token).contains("反馈已收到"));
    }

    /** An empty phone field: both login screens show the app's toast and send nothing. */
    @Test
    public void emptyPhoneSendsNothing() throws Exception {
        // Built with no intent and no phone typed.
        LoginCodeActivity code = Robolectric.buildActivity(LoginCodeActivity.class).setup().get();
        click(code, R.id.get_sms);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Resets the recorded toasts so the next assertion cannot pass on an earlier one.
        ShadowToast.reset();
        click(code, R.id.confirm_btn);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        LoginActivity pass = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(pass, R.id.et_pass, "secret123");
        click(pass, R.id.confirm_btn);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Ten 20 ms steps give any stray request time to reach the server before the checks that
        // nothing went out.
        idle(10);
        // No code was issued for an empty phone.
        assertNull(server.smsCode(""));
        assertTrue(events.types.isEmpty());
        assertFalse(MainToken.INSTANCE.getLogin());
    }

    /** SetActivity's logout, confirmed in its dialog, ends the session on the server and clears the token; sex reads 0. */
    @Test
    public void logoutClearsTheSession() throws Exception {
        String token = signIn("13900000105");
        // A nonzero sex first, so that logout's reset of it to 0 is visible.
        MainToken.INSTANCE.setSex(2);
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_logout);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotNull(tip);
        // The dialog's go button confirms the logout.
        tip.findViewById(R.id.go).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainToken.INSTANCE.getLogin());
        assertEquals("", MainToken.INSTANCE.getToken());
        assertEquals(0, (int) MainToken.INSTANCE.getSex());
        assertTrue(events.types.contains(0));
        assertTrue(set.isFinishing());
        // Matches any reply code starting with 4, such as 40001, for the old token; it is polled
        // because the session ends on the server only once the app's request arrives.
        until("the session end on the server", 5, () -> get("/api/user/info", token).contains("\"code\":4"));
    }

    /** Logged out, SetActivity's account row shows the login dialog instead of opening AccountActivity. */
    @Test
    public void accountRowNeedsLogin() {
        // @Before has logged out, so the account row cannot open AccountActivity.
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_accout);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    /**
     * Plain HttpURLConnection GET with the given token as Authorization, reading the whole body as
     * UTF-8. An error status makes getInputStream throw IOException, which becomes an
     * AssertionError that fails the test.
     */
    private static String get(String path, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestProperty("Authorization", token);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
