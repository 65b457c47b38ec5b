/*
 * Receives the WeChat SDK callbacks for login and share and turns them into app state. onCreate
 * builds the presenter, then setOthers registers the app ID and passes the launch intent to the
 * SDK, which calls onReq or onResp on this activity. A login code is either bound to the signed-in
 * account or exchanged for a token, depending on MainToken.login. A share outcome is written to
 * App.share. Other screens learn of results through EventBus events, and every onResp path ends by
 * finishing the activity.
 */
package com.zendeza.cykj.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.zendeza.cykj.App
import com.zendeza.cykj.activity.LoginCodeActivity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.eventbus.BindEvent
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.model.HttpHeaders

import org.greenrobot.eventbus.EventBus

class WXEntryActivity : IMBaseActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    private val TAG = "bbbbbbbbbb"


    companion object {
        /**
         * Compared with resp.type in onResp to tell a login response (1) from a share response
         * (2); with errCode 0, any other type only closes the page.
         */
        private val RETURN_MSG_TYPE_LOGIN = 1      //登录

        private val RETURN_MSG_TYPE_SHARE = 2   //分享

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setOthers, because the login handling reached through handleIntent
        // dereferences cPresenter with !!.
        cPresenter = CPresenter(this)
        setOthers()
    }

    private fun setOthers() {
        // 通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, Constants.WX_ID, false)
        // 将应用的appId注册到微信
        api!!.registerApp(Constants.WX_ID)
        try {
            // When the SDK cannot handle the intent, the page closes at once; an exception is only
            // printed, and the activity stays open.
            if (!api!!.handleIntent(intent, this)) {
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only a show-message request from WeChat is inspected, and its message and extra info are
     * just logged.
     */
    override fun onReq(req: BaseReq) {
        when (req.getType()) {
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> if (req is ShowMessageFromWX.Req) {
                val wxMediaMessage = req.message

                //从微信消息进入app
                val bundle = wxMediaMessage.messageExt
                Log.e("Handle...", "mediaMsg == $wxMediaMessage")
                Log.e("Handle...", "extInfo == $bundle")
            }
        }
    }

    override fun onResp(resp: BaseResp) {
        val intent = Intent()
        val msgType: Int = resp.type
        L.e("ffffffff", " onResperrCode== " + resp.errCode)
        L.e("ffffffff", " onResptype== " + resp.type)
        // errCode 为 0 时按类型处理，其余情况若为分享则记录失败，然后关闭页面
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> when (msgType) {
                RETURN_MSG_TYPE_LOGIN -> {
                    val loginResp = resp as SendAuth.Resp
                    val mCode = loginResp.code
                    L.e(TAG, "code received")

                    // MainToken.login picks the flow: a signed-in user binds WeChat to the account
                    // (type wechat, empty phone); otherwise the code goes to loginWechat.
                    if (MainToken.login) {
                        val hashMap = HashMap<String, String>()
                        hashMap.put("type", "wechat")
                        hashMap.put("phone", "")
                        hashMap.put("code", mCode)

                        cPresenter!!.bind_account(hashMap, object : BaseView<BaseBean> {
                            override fun result(bean: BaseBean) {
                                ToastUtils.show(bean.msg)
                                // Only code 0 marks WeChat as bound and posts BindEvent("wechat");
                                // any other code only shows the server message.
                                if (bean.code == 0) {
                                    MainToken.setBindWechat(true)
                                    EventBus.getDefault().post(BindEvent("wechat"))
                                    finish()
                                }
                            }

                            override fun error() {

                            }

                        })
                    } else {
                        cPresenter!!.loginWechat(mCode,object :BaseView<UserBean>{
                            override fun result(bean: UserBean) {
                                try {
                                    // Code 0 passes the issued token to setInfo; code 1 opens
                                    // LoginCodeActivity with the returned openid and 1; any other
                                    // code shows the message. A null data field throws inside the
                                    // try and is only printed.
                                    if (bean.code == 0) {
                                        setInfo(bean.data!!.token)
                                    } else if (bean.code == 1) {

                                        LoginCodeActivity.openMain(this@WXEntryActivity, bean.data!!.openid, 1)
                                        finish()
                                    } else {
                                        EToastUtils.show(bean.msg)
                                        finish()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                            override fun error() {

                            }

                        })

                    }

                }
                // Share success is recorded as 1; share failure below uses 2.
                RETURN_MSG_TYPE_SHARE -> {
                    App.share = 1
                    finish()
                }
            }
            else -> if (RETURN_MSG_TYPE_SHARE == resp.type) {
                App.share = 2
                EToastUtils.show("分享失败")
                finish()
            }
        }
        // Runs on every path, right after any bind or login request has started, so closing does
        // not wait for that request's callback.
        finish()
    }

    /**
     * Stores the token, adds it as the Authorization header with a JSON Content-Type to EasyHttp's
     * common headers so later requests carry it, and posts LoginEvent(1) before closing.
     */
    public fun setInfo(token: String) {
        MainToken.token = token
        val headers = HttpHeaders()
        headers.put("Content-Type", "application/json")
        headers.put("Authorization", MainToken.token)
        EasyHttp.getInstance().addCommonHeaders(headers)
        EventBus.getDefault().post(LoginEvent(1))
        finish()
    }
}
