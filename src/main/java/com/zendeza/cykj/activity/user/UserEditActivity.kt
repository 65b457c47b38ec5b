/*
 * Edits the user's sex, city, signature, nickname and avatar, and keeps MainToken in step with
 * what the server accepts. Sex and city come from dialogs, signature and nickname from
 * EditTextActivity results, and each is sent through cPresenter.user_update as a one-entry map.
 * Replies pass through viewFor into baseView, which on success writes the pending value into
 * MainToken and posts UserInfoEvent, so this screen and any other subscriber redraw from
 * MainToken. The avatar instead goes through the image picker and an upload that, on success,
 * calls getUserInfo.
 */
package com.zendeza.cykj.activity.user

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendeza.cykj.R
import com.zendeza.cykj.activity.EditTextActivity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.CityDialog
import com.zendeza.cykj.dialog.ListDialog
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.eventbus.UserInfoEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.OnItemListener
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.makeramen.roundedimageview.RoundedImageView
import com.zhouyou.http.body.ProgressResponseCallBack

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserEditActivity : IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_edit)
        EventBus.getDefault().register(this);
        cPresenter = CPresenter(this)
        // Every edit follows the same steps: set option, cache the pending value, then send a
        // one-field map whose reply goes to baseView through viewFor.
        sexDialog = ListDialog(this,
            MainToken.sexData,
            object : OnItemListener<Int> {
                override fun onClick(item: Int) {
                    // Example: choosing item 1 sets option 0 and sex 1 and sends {sex=1}; a reply
                    // with code 0 sets MainToken.sex to 1, and initView then shows sexData[1].
                    option = 0
                    sex = item
                    // parame is shared by every edit, so it is cleared first and holds only this
                    // one key when sent.
                    parame.clear()
                    parame["sex"] = item
                    cPresenter?.user_update(parame, viewFor(0))
                }
            })
        cityDialog = CityDialog(this, object : OnItemListener<String> {
            override fun onClick(item: String) {
                L.e("sssss", "cityDialog $item")
                option = 1
                city = item
                parame.clear()
                parame["city"] = item
                cPresenter?.user_update(parame, viewFor(1))
            }
        })
        findViewById<LinearLayout>(R.id.ll_city).setOnClickListener {
            cityDialog!!.show()
        }
        findViewById<LinearLayout>(R.id.ll_sex).setOnClickListener {
            sexDialog!!.show()
        }
        // Request code 999 is the signature and 888 is the nickname; onActivityResult accepts a
        // result only when resultCode equals that same code.
        findViewById<LinearLayout>(R.id.ll_sign).setOnClickListener {
            startActivityForResult(Intent(this, EditTextActivity::class.java), 999);
        }
        findViewById<LinearLayout>(R.id.ll_name).setOnClickListener {
            var it = Intent(this, EditTextActivity::class.java)
            // This extra is the only difference from the signature request.
            it.putExtra("EditTextActivity", 1)
            startActivityForResult(it, 888);
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "我的资料"
        // The picker allows one image with cropping, and showImg uploads only images[0].
        ImagePicker.getInstance().setSelectLimit(1)
        ImagePicker.getInstance()?.setCrop(true)
        findViewById<RoundedImageView>(R.id.iv_face).setOnClickListener {
            openImageSelect()
        }
        initView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoEvent(event: UserInfoEvent) {
        L.e("ssssss", "UserInfoEventUserInfoEvent")
        initView()
    }

    fun initView() {
        ImgLoader.display(this, MainToken.avatar, findViewById<RoundedImageView>(R.id.iv_face))
        findViewById<TextView>(R.id.tv_name).text = MainToken.nickname
        findViewById<TextView>(R.id.tv_city).text = MainToken.city
        findViewById<TextView>(R.id.tv_sign).text = MainToken.getSignature()
        // MainToken.sex is used as an index into sexData, so a null sex or a value outside the
        // list's range throws here.
        findViewById<TextView>(R.id.tv_sex).text = MainToken.sexData[MainToken.sex!!]
    }

    var cityDialog: CityDialog? = null
    var sexDialog: ListDialog? = null
    /**
     * Option codes are 0 sex, 1 city, 2 signature and 3 nickname, matching the keys sex, city,
     * signature and name that are sent.
     */
    var option = 0
    var sex = 0
    var sign = ""
    var nickname = ""
    var city = ""
    var parame = HashMap<String, Any>()

    /**
     * MainToken changes only when code is 0. The field applied is chosen by option, which viewFor
     * sets to the field of the request being answered.
     */
    var baseView = object : BaseView<BaseBean> {
        override fun result(bean: BaseBean) {
            EToastUtils.show(bean.msg);
            if (bean.code == 0) {
                when (option) {
                    0 -> MainToken.sex = sex
                    1 -> MainToken.city = city
                    2 -> MainToken.setSignature(sign)
                    3 -> MainToken.nickname = nickname
                }
                EventBus.getDefault().post(UserInfoEvent())
            }
        }

        // A failed request leaves MainToken untouched and shows no message.
        override fun error() {}

    }

    private fun viewFor(opt: Int) = object : BaseView<BaseBean> {
        override fun result(bean: BaseBean) {
            // Resetting option when the reply arrives ties it to the field its request carried,
            // even if a later edit changed option in between; the value applied is still the last
            // one stored for that field.
            option = opt
            baseView.result(bean)
        }

        override fun error() = baseView.error()
    }

    override fun showImg(images: ArrayList<ImageItem>) {
        super.showImg(images)
        // An empty selection sends nothing.
        if (images.size == 0) return
        cPresenter?.updateFace(File(images[0].path), object : BaseView<BaseBean> {
            override fun result(bean: BaseBean) {
                // Code 0 requests fresh user info instead of setting MainToken.avatar here; any
                // other code shows the server message.
                if (bean.code == 0) cPresenter?.getUserInfo()
                else EToastUtils.show(bean.msg);
            }

            override fun error() {}

        }, object : ProgressResponseCallBack {
            override fun onResponseProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {}

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 999 && resultCode == 999) {
            // Both !! throw if EditTextActivity returns the matching code without an intent or
            // without a "data" string.
            var it1 = data!!.getStringExtra("data")!!
            option = 2
            sign = it1
            parame.clear()
            parame["signature"] = it1
            cPresenter?.user_update(parame, viewFor(2))
        }
        if (requestCode == 888 && resultCode == 888) {
            var it1 = data!!.getStringExtra("data")!!
            option = 3
            nickname = it1
            parame.clear()
            parame["name"] = it1
            cPresenter?.user_update(parame, viewFor(3))
        }
    }


}
