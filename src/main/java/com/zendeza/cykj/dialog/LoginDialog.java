/*
 * Offers WXShare login and phone login, both gated by an agreement checkbox whose state is
 * mirrored in MainToken. initView calls sdkInit, which builds the shared token listener and
 * PhoneNumberAuthHelper and starts an environment check. A success code from that check sets
 * oneLogin, and the phone buttons then either open the one-key auth page through oneKeyLogin or
 * fall back to LoginCodeActivity. A token from the helper goes to getResultWithToken, which logs
 * in through CPresenter.aliLogin, stores the token, installs global HTTP headers and posts a
 * LoginEvent.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendeza.cykj.App;
import com.zendeza.cykj.activity.LoginCodeActivity;
import com.zendeza.cykj.activity.WebActivity;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.eventbus.LoginEvent;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.http.HttpAPI;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.EToastUtils;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.utlis.WXShare;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.zhihu.matisse.R;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.model.HttpHeaders;

import org.greenrobot.eventbus.EventBus;

public class LoginDialog extends BaseDialog{
    Activity context;
    public LoginDialog(Activity context) {
        super(context);
        this.context=context;
    }
    ImageView iv_agree;
    String message="";
    PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    /**
     * Stays false until onTokenSuccess sees code 600024. While it is false, both phone buttons
     * open LoginCodeActivity instead of the one-key page.
     */
    boolean oneLogin=false;
    CPresenter cPresenter;
    /**
     * Only the two phone buttons set this, and show() clears it each time. onTokenFailed therefore
     * opens LoginCodeActivity only after the user asked for phone login in the current showing,
     * not for failures from the startup environment check.
     */
    boolean isClike=false;
    @Override
    public void show() {
        isClike=false;
        super.show();
    }

    @Override
    protected void initView() {
        cPresenter=new CPresenter(context);
        iv_agree=findViewById(com.zendeza.cykj.R.id.iv_agree);
        sdkInit();
        // The checkbox is restored from MainToken, so accepting once carries over to later
        // dialogs. Each toggle writes the new state straight back.
        iv_agree.setSelected(MainToken.INSTANCE.isAgreement());
        iv_agree.setOnClickListener(v -> {
            iv_agree.setSelected(!iv_agree.isSelected());
            MainToken.INSTANCE.setAgreement(iv_agree.isSelected());
        });
        findViewById(com.zendeza.cykj.R.id.btn_we).setOnClickListener(v -> {
            // Without agreement, login waits for the showAgree callback, which fires only if the
            // user accepts. The return stops the login below from also running immediately.
            if (!iv_agree.isSelected()){
                showAgree("wechat", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value.equals("wechat")){
                            // Every WXShare path sets MainToken's loginDialog flag to true, while
                            // the code-login paths set it false.
                            MainToken.INSTANCE.setLoginDialog(true);
                            WXShare.getInstance(context).loginWX();
                            dismiss();
                        }
                    }
                });

                return;
            }
            MainToken.INSTANCE.setLoginDialog(true);
            WXShare.getInstance(context).loginWX();
            dismiss();
        });

        findViewById(R.id.iv_close).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(com.zendeza.cykj.R.id.youhu).setOnClickListener(v -> {
            WebActivity.Companion.openMain(context,"用户协议", HttpAPI.INSTANCE.getYONGHU());
        });

        findViewById(com.zendeza.cykj.R.id.yinsi).setOnClickListener(v -> {
            WebActivity.Companion.openMain(context,"隐私政策", HttpAPI.INSTANCE.getYINSI());
        });

        // btn_ph and ll_login carry identical handlers, so a change to one must be copied to the
        // other.
        findViewById(com.zendeza.cykj.R.id.btn_ph).setOnClickListener(v -> {
            isClike=true;
            if (!iv_agree.isSelected()){
                showAgree("phone", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value.equals("phone")){
                            if (oneLogin){
                                // This loading dialog is closed by onTokenSuccess when it receives
                                // code 600001, or by onTokenFailed on any failure.
                                cPresenter.mLoadingDialog.show();
                                oneKeyLogin();
                            }else {
                                MainToken.INSTANCE.setLoginDialog(false);
                                dismiss();
                                context.startActivity(new Intent(context, LoginCodeActivity.class));
                            }
                        }
                    }
                });
                return;
            }
            if (oneLogin){
                cPresenter.mLoadingDialog.show();
                oneKeyLogin();
            }else {
                MainToken.INSTANCE.setLoginDialog(false);
                dismiss();
                context.startActivity(new Intent(context, LoginCodeActivity.class));
            }
        });

        findViewById(com.zendeza.cykj.R.id.ll_login).setOnClickListener(v -> {
            isClike=true;
            if (!iv_agree.isSelected()){
                showAgree("phone", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value.equals("phone")){
                            if (oneLogin){
                                cPresenter.mLoadingDialog.show();
                                oneKeyLogin();
                            }else {
                                MainToken.INSTANCE.setLoginDialog(false);
                                dismiss();
                                context.startActivity(new Intent(context, LoginCodeActivity.class));
                            }
                        }
                    }
                });
                return;
            }
            if (oneLogin){
                cPresenter.mLoadingDialog.show();
                oneKeyLogin();
            }else {
                MainToken.INSTANCE.setLoginDialog(false);
                dismiss();
                context.startActivity(new Intent(context, LoginCodeActivity.class));
            }
        });
    }


    /**
     * The listener is assigned before getInstance, so the helper reports to it from the first
     * call. The result of checkEnvAvailable also arrives through this listener.
     */
    void sdkInit() {
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                L.INSTANCE.e("一键登录", "onTokenSuccess："+s);

                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // The three checks are separate ifs on the same code, so a single response
                    // matches at most one of them.
                    if ("600001".equals(tokenRet.getCode())) {
                        L.INSTANCE.e("一键登录", "唤起授权页成功："+s);
                        cPresenter.mLoadingDialog.dismiss();
                    }
                    if ("600024".equals(tokenRet.getCode())) {
                        L.INSTANCE.e("一键登录", "终端支持认证："+s);
                        // This is the only place oneLogin becomes true.
                        oneLogin=true;
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        L.INSTANCE.e("一键登录", "获取token成功："+s);
                        String token = tokenRet.getToken();
                        getResultWithToken(token);
                        // The helper's listener is cleared once the token has been handed on.
                        // oneKeyLogin passes mTokenResultListener to getInstance again before each
                        // new token request.
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.INSTANCE.e("一键登录", "Exception："+s);
                }
            }

            @Override
            public void onTokenFailed(String s) {
                L.INSTANCE.e("一键登录", "获取token失败："+s);
                // The loading dialog is closed on every failure, before the code is parsed.
                cPresenter.mLoadingDialog.dismiss();
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // Code 700000 leads to no action. Every other code redirects only when isClike
                    // is set; for example, a failure from the startup check, arriving before any
                    // button press, shows nothing.
                    if (!"700000".equals(tokenRet.getCode())) {
                        if ("700001".equals(tokenRet.getCode())) {
                            if (isClike)
                            context.startActivity(new Intent(context, LoginCodeActivity.class));
                        } else if ("600015".equals(tokenRet.getCode())) {
                            if (isClike) {
                                EToastUtils.show("请求超时，请选择其他登录方式");
                                context.startActivity(new Intent(context, LoginCodeActivity.class));
                            }
                        } else if ("600008".equals(tokenRet.getCode())) {
                            if (isClike) {
                                EToastUtils.show("蜂窝网络未开启");
                                context.startActivity(new Intent(context, LoginCodeActivity.class));
                            }
                        } else if (isClike){
                            EToastUtils.show(tokenRet.getMsg());
                            context.startActivity(new Intent(context, LoginCodeActivity.class));
                        }
                    }
                } catch (Exception e) {
                    L.INSTANCE.e("一键登录", "Exception："+e);
                    e.printStackTrace();
                }
                // The listener is cleared after every failure, including when parsing threw.
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        };

        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(context, mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        mPhoneNumberAuthHelper.setAuthSDKInfo(Constants.INSTANCE.getAUTH_SECRET()); // 填入秘钥

        mPhoneNumberAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
    }

    /**
     * The auth page is closed before the server call. A response code of 0 completes the login;
     * any other code shows the server message and leaves this dialog open.
     */
    void getResultWithToken(String token){
        mPhoneNumberAuthHelper.quitLoginPage();
        cPresenter.aliLogin(token, new BaseView<UserBean>() {
            @Override
            public void result(UserBean bean) {
                if (bean.getCode()==0){
                    MainToken.INSTANCE.setToken(bean.getData().getToken());
                    HttpHeaders headers = new HttpHeaders();
                    headers.put("Content-Type", "application/json");
                    // Content-Type is always sent, and Authorization is added only when the stored
                    // token is non-empty.
                    if (!MainToken.INSTANCE.getToken().isEmpty()){
                        headers.put("Authorization", MainToken.INSTANCE.getToken());
                    }
                    // These become common headers on all later EasyHttp requests, which is what
                    // makes the session active app-wide.
                    EasyHttp.getInstance().addCommonHeaders(headers); // 全局公共头
                    EventBus.getDefault().post(new LoginEvent(1));
                    dismiss();
                }else {
                    EToastUtils.show(bean.getMsg());
                }
            }

            @Override
            public void error() {

            }
        });
    }

    TokenResultListener mTokenResultListener;
    void oneKeyLogin() {
        // Here the helper is fetched with the application context, while sdkInit used the
        // Activity.
        mPhoneNumberAuthHelper =PhoneNumberAuthHelper.getInstance(App.application,  mTokenResultListener);


        // The colours are ARGB: 0xffffffff is an opaque white navigation bar and 0xFFFED800 is the
        // login button text colour.
        AuthUIConfig config = new AuthUIConfig.Builder()
                .setNavColor(0xffffffff)
                .setNavReturnImgDrawable(context.getDrawable(com.zendeza.cykj.R.mipmap.btn_title_return_icon))
                .setLogoImgDrawable(context.getDrawable(com.zendeza.cykj.R.mipmap.ic_launcher))
                .setLogBtnBackgroundDrawable(context.getDrawable(com.zendeza.cykj.R.drawable.bg_btn_y))
                .setLogBtnTextColor(0xFFFED800)
                .create();
        mPhoneNumberAuthHelper.setAuthUIConfig(config);
        L.INSTANCE.e("登录设置", config.toString());

        mPhoneNumberAuthHelper.addAuthRegisterXmlConfig(
                new AuthRegisterXmlConfig.Builder().setLayout(com.zendeza.cykj.R.layout.other_login,
                        new AbstractPnsViewDelegate() {
                            @Override
                            public void onViewCreated(View view) {
                                RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) ((LinearLayout)view.findViewById(com.zendeza.cykj.R.id.container_icon)).getLayoutParams();
                                // The icon row sits at 70% of MainToken's height and spans its
                                // full width. For example, a height of 2000 gives topMargin = 1400
                                // px.
                                layoutParams.topMargin= (int) (MainToken.INSTANCE.getHeight()*0.7);
                                layoutParams.width= MainToken.INSTANCE.getWidth();

                                // The listener is detached before quitLoginPage, so closing the
                                // page from here reaches neither token callback. Unlike btn_we,
                                // this path leaves the dialog itself open.
                                view.findViewById(com.zendeza.cykj.R.id.iv_wechat).setOnClickListener(v -> {
                                    mPhoneNumberAuthHelper.setAuthListener(null);
                                    mPhoneNumberAuthHelper.quitLoginPage();
                                    MainToken.INSTANCE.setLoginDialog(true);
                                    WXShare.getInstance(context).loginWX();

                                });
                                view.findViewById(com.zendeza.cykj.R.id.iv_more).setOnClickListener(v -> {
                                    EToastUtils.show("暂未开通");
                                });
                            }
                        }).build());
        // This requests the login token with a 5000 ms timeout. Its result arrives in
        // mTokenResultListener.
        mPhoneNumberAuthHelper.getLoginToken(context, 5000);
    }

    AgrreLoginDialog agreePopup;
    /**
     * Each call creates a new AgrreLoginDialog. Declining just closes it. Accepting ticks the
     * checkbox and runs the callback with the caller's own type, so each caller's equals check
     * succeeds, and then saves the agreement to MainToken.
     */
    void showAgree(String type, ValueCallback<String> callback){
        agreePopup=new AgrreLoginDialog(context, new AgrreLoginDialog.OnClickListener() {
            @Override
            public void has() {
                iv_agree.setSelected(true);
                callback.onReceiveValue(type);
                MainToken.INSTANCE.setAgreement(true);

                agreePopup.dismiss();
            }

            @Override
            public void no() {
                agreePopup.dismiss();
            }
        });
        agreePopup.show();
    }

    @Override
    protected int getLayoutId() {
        return com.zendeza.cykj.R.layout.popup_login;
    }
}
