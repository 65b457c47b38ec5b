/*
 * Receives WeChat Pay results from the SDK and reports them through App.share before closing. The
 * page shows only a transparent TextView. Both onCreate and onNewIntent pass the current intent to
 * handleIntent, which calls onReq or onResp here. onResp maps the pay error code to a value in
 * App.share, the same field the login activity uses for share results.
 */
package com.zendeza.cykj.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.L
import com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_PAY_BY_WX
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : IMBaseActivity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null
    companion object {
        private val TAG = "WXPayEntryActivity"

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent view as content keeps this pass-through page from showing anything while
        // the SDK result is handled.
        val tv = TextView(this)
        tv.setBackgroundResource(R.color.transparent)
        setContentView(tv)
        api = WXAPIFactory.createWXAPI(this, Constants.WX_ID)
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent when an existing instance is
        // reused, and handleIntent delivers that intent's result to onResp.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.d(TAG, "WXPayEntryActivity, errCode = $req")
    }

    override fun onResp(resp: BaseResp) {
        L.e(TAG, "resp.errCode=" + resp.errCode)
        L.e(TAG, "resp.errStr=" + resp.errStr)
        // Only pay responses are handled. Other types, and error codes other than the three below,
        // just close the page.
        if (resp.type == COMMAND_PAY_BY_WX) {
            // Example mapping: ERR_OK sets 3, ERR_COMM sets 12 with a toast, and user cancel sets
            // 4 with the same toast.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    App.share = 3
                    finish()
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    App.share = 12
                    L.e(TAG, "resp.errCode=" + resp.errCode)
                    L.e(TAG, "resp.errStr=" + resp.errStr)
                    EToastUtils.show("支付错误")
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    App.share = 4
                    EToastUtils.show("支付错误")
                    finish()
                }
                else -> finish()
            }
        } else {
            finish()
        }
    }
}
