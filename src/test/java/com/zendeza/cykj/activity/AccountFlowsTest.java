/*
 * Walks four account flows through the real screens against the server: the password reset from
 * LoginActivity, WeChat login with a phone bind, the one-tap login falling back to the SMS-code
 * screen, and the sex and city wheels of the profile. Each test starts logged out, with a
 * LoginEvents recorder on the default bus. It reads login as event type 1 and waits with until
 * wherever a server reply is involved.
 */
package com.zendeza.cykj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zendeza.cykj.AppTestBase;
import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.user.UserEditActivity;
import com.zendeza.cykj.dialog.AgrreLoginDialog;
import com.zendeza.cykj.dialog.CityDialog;
import com.zendeza.cykj.dialog.ListDialog;
import com.zendeza.cykj.dialog.LoginDialog;
import com.zendeza.cykj.wheel.WheelView;
import com.zendeza.cykj.wxapi.WXEntryActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Account: password reset, WeChat login and bind, the one-tap fallback, sex and city. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest extends AppTestBase {
    /**
     * The Robolectric application; WeChat's message is sent from it, and its shadow records the
     * activity that message starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private final LoginEvents events = new LoginEvents();

    /**
     * Logs out first, so every test starts without a session whatever MainToken holds when the
     * test begins.
     */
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
     * setText fires the field's text watchers, as typing does; the SMS-code screen logs in on that
     * alone, with no button click.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** LoginActivity's "forgot" link: the SMS code resets the password (twice the same), and the new one logs in. */
    @Test
    public void aResetPasswordLogsIn() throws Exception {
        // Each test uses its own phone number, so codes and accounts on the server do not mix
        // between tests.
        String phone = "13900000201";
        // Signs in once and logs out, so the reset works on a phone the server already knows.
        signIn(phone);
        MainToken.INSTANCE.logout();
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginScreen.get();
        login.findViewById(R.id.get_sms).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetActivity.class.getName(), next.getComponent().getClassName());
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, next).setup().get();

        type(forget, R.id.et_phone, phone);
        forget.findViewById(R.id.get_sms).performClick();
        // The button stops being clickable once the countdown runs, which follows the code
        // request.
        until("the SMS countdown", 5, () -> !forget.findViewById(R.id.get_sms).isClickable());
        type(forget, R.id.et_code, server.smsCode(phone));
        type(forget, R.id.et_pass, "newpass123");
        // A deliberately different repeat first hits the screen's mismatch check; its toast is
        // asserted at once, since that check needs no reply.
        type(forget, R.id.et_pass2, "newpass124");
        forget.findViewById(R.id.confirm_btn).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.et_pass2, "newpass123");
        forget.findViewById(R.id.confirm_btn).performClick();
        // The screen finishes after the server accepts the reset.
        until("the reset", 5, forget::isFinishing);

        // The login screen built earlier is still alive and gets the new password.
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pass, "newpass123");
        login.findViewById(R.id.confirm_btn).performClick();
        until("the login", 5, () -> events.types.contains(1));
        assertTrue(MainToken.INSTANCE.getLogin());
        loginScreen.pause().stop().destroy();
    }

    /** The intent WeChat sends back to WXEntryActivity with a SendAuth reply, as the SDK builds and checks it. */
    private Intent wechatReply(String code) {
        // A SendAuth response carrying the given code and a state string; toBundle writes it in
        // the SDK's own format.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "diandi_wx_login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + com.zendeza.editor.utlis.Constants.INSTANCE.getWX_ID();
        args.bundle = bundle;
        // send calls startActivity on the application; Robolectric records the intent instead of
        // launching it, and it is read back next.
        assertTrue(MMessageActV2.send(app, args));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** A WeChat account with no phone is asked to bind one (LoginCodeActivity, option 1); afterwards WeChat alone logs in. */
    @Test
    public void wechatLoginBindsAPhoneThenLogsIn() throws Exception {
        String phone = "13900000202";
        // The same auth code is used in both halves, so the server links it to one WeChat account,
        // which has no phone the first time.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatReply("wxauth202")).setup().get();
        assertTrue(entry.isFinishing());
        // The bind screen is started from the application after the server replies, hence the wait
        // on the application's shadow.
        Intent bind = await("the bind screen", 5, () -> shadowOf(app).getNextStartedActivity());
        assertEquals(LoginCodeActivity.class.getName(), bind.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(1, bind.getIntExtra(LoginCodeActivity.Companion.getPOSITION(), 0));
        assertFalse(MainToken.INSTANCE.getLogin());

        ActivityController<LoginCodeActivity> bindScreen = Robolectric.buildActivity(LoginCodeActivity.class, bind).setup();
        LoginCodeActivity screen = bindScreen.get();
        assertEquals("绑定手机号", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        type(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.get_sms).performClick();
        until("the SMS code", 5, () -> server.smsCode(phone) != null);
        // Typing the code alone completes the bind and the login; no confirm button is clicked.
        type(screen, R.id.et_code, server.smsCode(phone));
        until("the login", 5, () -> events.types.contains(1));
        assertTrue(MainToken.INSTANCE.getLogin());
        bindScreen.pause().stop().destroy();

        // Clears the session and the recorded events, so the second login is seen on its own.
        MainToken.INSTANCE.logout();
        events.types.clear();
        Robolectric.buildActivity(WXEntryActivity.class, wechatReply("wxauth202")).setup();
        until("the login", 5, () -> events.types.contains(1));
        assertTrue(MainToken.INSTANCE.getLogin());
        UserBean me = call(v -> new CPresenter(app).getUserInfo(v));
        // The account now carries the phone bound in the first half.
        assertEquals(phone, me.getData().getPhone());
    }

    /** The one-tap SDK's environment check fails (no carrier): "phone login" goes, after the agreement, to the SMS-code screen. */
    @Test
    public void oneTapLoginFallsBackToTheSmsCode() throws Exception {
        // With the agreement unset, asking for phone login first shows AgrreLoginDialog.
        MainToken.INSTANCE.setAgreement(false);
        ActivityController<SetActivity> setScreen = Robolectric.buildActivity(SetActivity.class).setup();
        SetActivity set = setScreen.get();
        set.findViewById(R.id.tv_accout).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        // Lets the one-tap SDK's check run and fail before phone login is chosen.
        shadowOf(Looper.getMainLooper()).idle();

        login.findViewById(R.id.btn_ph).performClick();
        Dialog agree = ShadowDialog.getLatestDialog();
        assertTrue(agree instanceof AgrreLoginDialog && agree.isShowing());
        agree.findViewById(R.id.btn_has).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginCodeActivity.class.getName(), next.getComponent().getClassName());
        // Accepting closes the login dialog and records the agreement.
        assertFalse(login.isShowing());
        assertTrue(MainToken.INSTANCE.isAgreement());
        setScreen.pause().stop().destroy();
    }

    /** Drags the wheel up by the given rows, as a finger does, and lets go slowly. */
    private static void drag(WheelView wheel, int rows) {
        // The wheel must be laid out, hence the looper idle before each drag.
        assertTrue(wheel.getHeight() > 0);
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        float to = y - rows * (wheel.getHeight() / 5f);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, (y + to) / 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** UserEditActivity: the sex wheel (ListDialog) and the province and city wheels (CityDialog) reach the server and MainToken. */
    @Test
    public void sexAndCityAreChosenOnTheWheels() throws Exception {
        signIn("13900000203");
        ActivityController<UserEditActivity> editScreen = Robolectric.buildActivity(UserEditActivity.class).setup();
        UserEditActivity edit = editScreen.get();

        edit.findViewById(R.id.ll_sex).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        assertTrue(sex instanceof ListDialog);
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows up lands on the entry the app stores as sex 2.
        drag(sex.findViewById(R.id.wl_list), 2);
        sex.findViewById(R.id.btn_ok).performClick();
        until("the new sex", 5, () -> MainToken.INSTANCE.getSex() == 2);
        assertEquals("女", ((TextView) edit.findViewById(R.id.tv_sex)).getText().toString());

        edit.findViewById(R.id.ll_city).performClick();
        Dialog city = ShadowDialog.getLatestDialog();
        assertTrue(city instanceof CityDialog);
        shadowOf(Looper.getMainLooper()).idle();
        drag(city.findViewById(R.id.wl_province), 2);
        // Lets the dialog react to the new province before the city wheel is dragged.
        shadowOf(Looper.getMainLooper()).idle();
        drag(city.findViewById(R.id.wl_city), 1);
        city.findViewById(R.id.btn_ok).performClick();
        until("the new city", 5, () -> "深圳".equals(MainToken.INSTANCE.getCity()));
        assertEquals("深圳", ((TextView) edit.findViewById(R.id.tv_city)).getText().toString());

        // The server, not only MainToken, holds the new sex and city.
        UserBean me = call(v -> new CPresenter(app).getUserInfo(v));
        assertEquals(2, me.getData().getSex());
        assertEquals("深圳", me.getData().getCity());
        editScreen.pause().stop().destroy();
    }
}
