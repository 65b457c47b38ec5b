/*
 * Turns each server endpoint into one method that sends an EasyHttp GET or POST and hands the
 * parsed reply to a BaseView. Most methods follow the same path: they may show the shared loading
 * dialog, send the request (form fields, an object body, a JSON string or multipart files), and
 * then on reply parse the raw text as BaseBean and pass it through otherLogin. Only then do they
 * parse the same text again into the typed bean for view.result. Transport failures toast net_err
 * and call view.error(). Many methods clear and refill the shared params map, and all of them use
 * the one mLoadingDialog, so calls that overlap show and dismiss the same dialog.
 */
package com.zendeza.editor.http

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Environment
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UpMdBean
import com.zendeza.editor.bean.FileBean
import com.zendeza.editor.bean.AIProBean
import com.zendeza.editor.bean.StrBean
import com.zendeza.editor.bean.FontBean
import com.zendeza.editor.bean.MusicBean
import com.zendeza.editor.bean.SuccessBean
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TemplateBean
import com.zendeza.editor.bean.TemplateBean3
import com.zendeza.editor.bean.ThemeData
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.bean.UpVerBean
import com.zendeza.editor.bean.UpVideoBean
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.eventbus.UserInfoEvent
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.Dialogutils
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.body.ProgressResponseCallBack
import com.zhouyou.http.callback.SimpleCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.model.HttpHeaders
import io.reactivex.disposables.Disposable
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Every request method is asynchronous: it returns before the server replies, and the outcome
 * arrives later in the SimpleCallBack's onError or onSuccess. The constructor's Context is used
 * only to build the loading dialog and is stored in content.
 */
open class CPresenter  constructor(content: Context) {
    /**
     * Built once in init and reused by every method that shows progress. Because it is lateinit,
     * it stays unset if createLoadingDialog throws, and any later show() or dismiss() then throws
     * UninitializedPropertyAccessException. Methods that touch the dialog therefore depend on init
     * having succeeded.
     */
    lateinit var mLoadingDialog: Dialog
    /**
     * Tag text passed as the first argument of most L.e and L.eJson calls in this class. It is a
     * var, so changing it changes the tag for every later call.
     */
    var TAG="CPresenter"
    /**
     * The one toast text shown on every transport failure, whatever the endpoint. Server replies
     * that carry a non-zero code are shown with the server's own msg instead, but only in methods
     * that check the code.
     */
    var net_err = "您的网络不稳定，请重试"
    /**
     * Shared request map. Methods that use it clear it first and then add their own keys, so keys
     * from an earlier call are not sent by the next one. Some methods take a parameter also named
     * params (bindWechat, user_update, bind_account), which shadows this field, so they send the
     * caller's map. postLogin, postForget, getMyWorks, getMyLove and getTemplatesDetails build a
     * local map instead.
     */
    var params = HashMap<String, Any>()
    /**
     * Holds the Context given to the constructor. In feedBack, a String parameter with the same
     * name shadows this field.
     */
    var content: Context? = content

    init {
        // Dialog creation is wrapped so that a failure is passed to L.e instead of aborting
        // construction. The presenter still exists afterwards, and methods that never touch
        // mLoadingDialog keep working.
        try {
            mLoadingDialog = Dialogutils.createLoadingDialog(content)
            mLoadingDialog.setCancelable(false)
            // On Android, setting cancel-on-touch-outside to true also turns cancelable back on
            // when it was off. With the two calls in this order, the dialog can be closed both by
            // touching outside it and by the back key.
            mLoadingDialog.setCanceledOnTouchOutside(true)
        } catch (e: Exception) {
            L.e(TAG, "Exception == " + e)
        }
    }

    /**
     * Requests an SMS code for mobile by posting the shared map, holding only phone, as an object
     * body to HttpAPI.CODE. The BaseBean itself goes to the view whatever its code, unless
     * otherLogin has ended the session.
     */
    fun sendSMS(mobile: String, view: BaseView<BaseBean>) {
        // The dialog is shown before the request and dismissed in both callbacks. Each path has to
        // keep its dismiss, or the dialog stays up after the reply.
        mLoadingDialog.show()
        // Clearing first keeps keys left from an earlier use of the shared map, such as code or
        // password, out of this request.
        params.clear()
        params["phone"] = mobile
        EasyHttp.post(HttpAPI.CODE)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "sendSMS onError =" + e)
                    // The user sees only the fixed net_err text. The ApiException itself goes only
                    // to the L.e call above.
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    // Dismiss comes before parsing, so the dialog closes even when otherLogin then
                    // stops the flow.
                    mLoadingDialog.dismiss()
                    L.e(TAG, "sendSMS onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    // otherLogin returns false only for codes from 40001 to 49999. In that case
                    // the session has already been cleared and this view gets no callback at all,
                    // neither result nor error.
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }

    /**
     * Same flow as sendSMS, but against HttpAPI.modify_phone_code. It requests the code that
     * modify_phone later sends together with the new number.
     */
    fun modify_phone_code(mobile: String, view: BaseView<BaseBean>) {
        mLoadingDialog.show()
        params.clear()
        params["phone"] = mobile
        EasyHttp.post(HttpAPI.modify_phone_code)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "modify_phone_code onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "modify_phone_code onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }

    /**
     * Same flow as sendSMS, but against HttpAPI.reset_pwd_code, whose code postForget then sends.
     * Its L.e text reuses the sendSMS wording.
     */
    fun sendForgetSMS(mobile: String, view: BaseView<BaseBean>) {
        mLoadingDialog.show()
        params.clear()
        params["phone"] = mobile
        EasyHttp.post(HttpAPI.reset_pwd_code)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "sendSMS onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "sendSMS onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }

    /**
     * Posts the caller's map unchanged to HttpAPI.CODE, the same endpoint sendSMS uses. The
     * parameter shadows the shared params field, so that field is neither cleared nor sent, and
     * the caller's map must already hold every key the request needs.
     */
    fun bindWechat(params: HashMap<String, String> , view: BaseView<BaseBean>) {
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.CODE)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "sendSMS onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "sendSMS onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }

    /**
     * Uploads img as the multipart field avatar to HttpAPI.user_update on HttpAPI.HOST, and
     * responseCallBack receives the progress of that file. Any exception while parsing the reply
     * is caught and dropped, so the view then gets neither result nor error, although the dialog
     * has already been dismissed.
     */
    fun updateFace(img: File, view: BaseView<BaseBean> ,responseCallBack: ProgressResponseCallBack) {
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.user_update)
            .baseUrl(HttpAPI.HOST)
            .params("avatar", img , responseCallBack)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "updateFace onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "updateFace onSuccess =$response")


                    try {
                            val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                            if (otherLogin(baseBean)) {
                                view.result(baseBean)
                            }
                    } catch (e: Exception) {
                    }
                }
            })
    }


    /**
     * Sends the caller's profile fields as an object body to the same endpoint as updateFace. No
     * baseUrl is set here, so the request goes to the base URL EasyHttp is configured with. The
     * parameter shadows the shared params field.
     */
    fun user_update(params: HashMap<String, Any> , view: BaseView<BaseBean>) {
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.user_update)

            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "user_update onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "user_update onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }

    /**
     * Password login. The reply is parsed twice: once as BaseBean for the otherLogin check, and
     * once as UserBean for the view. The view receives the UserBean for any code outside the
     * otherLogin range, so it reads the code from that bean itself.
     */
    fun postLogin(phone: String, password: String, view: BaseView<UserBean>) {
        mLoadingDialog.show()
        // A local map, so this call neither reads nor clears the shared params field.
        val params = hashMapOf<String, Any>("phone" to phone, "password" to password)
        EasyHttp.post(HttpAPI.login_pwd).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "postLogin onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "postLogin onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                }
            }
        })
    }

    /**
     * Exchanges token for a session through a GET request. The token is appended directly to
     * HttpAPI.login_pns, with no separator or encoding added here, so that constant must end
     * exactly where the token belongs.
     */
    fun aliLogin(token: String, view: BaseView<UserBean>) {
        mLoadingDialog.show()

        EasyHttp.get(HttpAPI.login_pns + token).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "aliLogin onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "aliLogin onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                }
            }
        })
    }

    /**
     * Binds phone to openid and logs in. The argument named password is sent under the key code,
     * and is_dev carries L.LOG_ENABLE as it stands. The reply is handled as in postLogin.
     */
    fun postLoginWechat(phone: String, password: String, openid : String, view: BaseView<UserBean>) {
        mLoadingDialog.show()
        val params = hashMapOf<String, Any>("phone" to phone, "code" to password,"openid" to openid,"is_dev" to L.LOG_ENABLE)
        EasyHttp.post(HttpAPI.login_wechat_bind).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "postLoginWechat onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "postLoginWechat onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                }
            }
        })
    }


    /**
     * Resets the password from phone, SMS code and the new password, sent with is_dev in a local
     * map. The reply reaches the view as a UserBean, as in postLogin.
     */
    fun postForget(phone: String, code: String,password: String, view: BaseView<UserBean>) {
        mLoadingDialog.show()
        val params = hashMapOf<String, Any>("phone" to phone, "code" to code,"is_dev" to L.LOG_ENABLE,"password" to password)
        EasyHttp.post(HttpAPI.reset_pwd).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "postLogin onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "postLogin onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                }
            }
        })
    }

    /**
     * Loads the user's works, 20 at a time, by cursor. An empty last_id asks for the first page;
     * otherwise the given id is sent as the cursor. When MainToken.login is false the method
     * returns at once, and the view gets no callback.
     */
    fun getMyWorks(last_id:String,view: BaseView<TemplateBean>) {
        if (!MainToken.login){
            return
        }
        val params = hashMapOf<String, Any>()

        if (last_id!=""){
            params["last_id"] = last_id
        }
        // The !! makes a null MainToken.versionName throw NullPointerException here, before any
        // request is sent.
        params["version_number"] = MainToken.versionName!!
        params["page_size"] = 20
        EasyHttp.post(HttpAPI.personal_works_list).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "getMyWorks onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "getMyWorks onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                }
            }
        })
    }

    /**
     * Uses page numbers rather than a cursor. Only page 1 shows the loading dialog, so later pages
     * load without covering the list, yet every reply still calls dismiss. It posts to the same
     * endpoint as getMyWorks, with the keys page and page_size.
     */
    fun getMyLove(page:Int,view: BaseView<TemplateBean>) {
        if (page==1) {
            mLoadingDialog.show()
        }
        val params = hashMapOf<String, Any>()

            params["page"] = page
        params["page_size"] = 20
        EasyHttp.post(HttpAPI.personal_works_list).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "getMyLove onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.e(TAG, "getMyLove onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                }
            }
        })
    }

    /**
     * Unlike getMyWorks, this always sends last_id, even when it is the empty string. The headers
     * set the JSON content type and the Authorization token for this request only.
     */
    fun getMyLikes(last_id:String,view: BaseView<TemplateBean>) {
        params.clear()
        params["last_id"] = last_id
        params["page_size"] = 20
        var headers = HttpHeaders()
        headers.put("Content-Type","application/json")
        headers.put("Authorization", MainToken.token)
        EasyHttp.post(HttpAPI.likes_list).headers(headers).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "getMyLikes onError =" + e)
                ToastUtils.show(net_err)
                mLoadingDialog.dismiss()
                view.error()
            }

            override fun onSuccess(response: String) {
                mLoadingDialog.dismiss()
                L.eJson("$TAG getMyLikes ", response)
                // Parsing is guarded here. On an exception its text goes to L.eJson, and the view
                // receives nothing.
                try {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                }
                }catch (e:Exception)
                {
                    L.eJson("$TAG getMyLikes Exception ", e.toString())
                }
            }
        })
    }

    /**
     * Fetches whatever full URL the caller gives and maps the reply to TempData. The shared params
     * map is cleared but is not attached to this GET.
     */
    fun getConfig(url: String, view: BaseView<TempData>) {
        mLoadingDialog.show()
        params.clear()
        EasyHttp.get(url)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getConfig onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TempData::class.java))
                        }
                    }catch (e:Exception)
                    {
                        L.eJson("$TAG getConfig Exception ", e.toString())
                    }
                }
            })
    }

    /**
     * Loads one template by id without the loading dialog, so neither callback touches
     * mLoadingDialog. The caller decides what to show while waiting.
     */
    fun getTemplatesDetails(id: String, view: BaseView<TemplateBean>) {
        val params = HashMap<String, Any>()
        params.put("id",id)
        EasyHttp.post(HttpAPI.TemplatesDetails).upObject(params).execute(object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "getTemplatesDetails onError =" + e)
                ToastUtils.show(net_err)
                view.error()
            }

            override fun onSuccess(response: String) {

                L.e(TAG, "getTemplatesDetails onSuccess =$response")
                val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                if (otherLogin(baseBean)) {
                    view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                }
            }
        })
    }

    /**
     * SMS-code login with phone, code and is_dev in the shared map. The reply reaches the view as
     * a UserBean, as in postLogin.
     */
    fun postLoginCode(mobile: String, code: String, view: BaseView<UserBean>) {
        mLoadingDialog.show()
        params.clear()
        params["phone"] = mobile
        params["code"] = code
        params["is_dev"] = L.LOG_ENABLE
        var headers = HttpHeaders()
        headers.put("Content-Type","application/json")
        // addCommonHeaders changes the headers shared by the EasyHttp instance. The JSON
        // Content-Type therefore stays on later requests made through the library, not only on
        // this one.
        EasyHttp.getInstance().addCommonHeaders(headers)
        EasyHttp.post(HttpAPI.LOGIN)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "postLogin onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "postLogin onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                    }
                }
            })
    }

    /**
     * Sends a body that is a JSON string built with org.json, an object with the single key
     * password, instead of an object body from a map. The BaseBean goes to the view.
     */
    fun setPass(pass:String, view: BaseView<BaseBean>) {
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.set_pwd)
            .upJson(JSONObject().put("password", pass).toString())
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "setPass onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "setPass onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(baseBean)
                    }
                }
            })
    }


    /**
     * 上传照片
     * template_id 模板ID
     * files 要上传的图片文件
     */
    fun upDataTempFile(files: ArrayList<File>, template_id: String, responseCallBack: ProgressResponseCallBack, view: BaseView<UpFileBean>): Disposable {
        params.clear()
        params["template_id"] = template_id
        params["file_mode"] = "1"
        val newFile = arrayListOf<File>()
        // Makes an upload copy of each picture. A path ending in webp is decoded with
        // BitmapFactory and written as a PNG, named by the current time in milliseconds, in the
        // DCIM folder given by Constants.getPath; any other file goes through FileUtli.compress.
        // Order is kept, so newFile[i] stands for files[i].
        for (item in files) {
            L.e("文件地址", "files ${item.absolutePath}")
            if (item.absolutePath.endsWith("webp")){
                val path = Constants.getPath(Environment.DIRECTORY_DCIM, "/zhufumao/imgs/")
                val file = File(path)
                // mkdirs creates the whole folder chain on first use and does nothing when the
                // folder already exists.
                if (!file.exists()) file.mkdirs()
                val autoPath = path + System.currentTimeMillis().toString() + ".png"
                val bits = BitmapFactory.decodeFile(item.path)
                newFile.add(File(CodeUtils.saveBitmaptoFile(bits, autoPath)))
            }else {
                newFile.add(File(FileUtli.compress(item.absolutePath)))
            }
        }
        // Unlike the other upload methods, this one replaces the contents of the caller's list
        // with the new copies. After the call, files holds the PNG or compressed paths, not the
        // originals.
        files.clear()
        for (item in newFile) {
            L.e("文件地址", "newFile ${item.path}")
        }
        files.addAll(newFile)
        L.e("template_id", template_id)
        // Returning the Disposable lets the caller cancel the upload, and responseCallBack
        // receives progress for the file part.
        return EasyHttp.post(HttpAPI.getPhotoInfo)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", newFile, responseCallBack)
            .params("template_id", template_id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataView onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataView onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        // Here a non-zero code counts as failure: the server msg is toasted and
                        // view.error() is called. The view therefore receives an UpFileBean only
                        // for code 0.
                        if (baseBean.code==0){
                            view.result(GsonManager.getInstance().convert(response, UpFileBean::class.java))
                        }else{
                            ToastUtils.show(baseBean.msg)
                            view.error()
                        }

                    }
                }
            })
    }

    /**
     * 上传照片 (剪映模版)
     * is_ai "yes": AI 风格化, ai_depict 是风格描述, photoMap 是模版配置给出的参数 (原样转成 JSON 发送)
     * edge "edge": 人像抠图加描边
     * Each file is sent as a compressed copy; the caller's list is left as it is, because callers
     * match the results back to their own File objects by position.
     */
    fun upDataTempFile(files: ArrayList<File>, template_id: String, is_ai: String, edge: String, ai_depict: String?,
                       photoMap: Any?, responseCallBack: ProgressResponseCallBack, view: BaseView<UpFileBean>): Disposable {
        // The request is built first so that photo_map can be added only when present. A null
        // ai_depict is sent as the empty string, so that field is always in the form.
        val request = EasyHttp.post(HttpAPI.getPhotoInfo)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", compressFiles(files), responseCallBack)
            .params("template_id", template_id)
            .params("is_ai", is_ai)
            .params("edge", edge)
            .params("ai_depict", ai_depict ?: "")
        if (photoMap != null) {
            // photoMap goes out as Gson's JSON text of the object. For example, a map with key w
            // and value 720 becomes the text {"w":720} in the photo_map field.
            request.params("photo_map", GsonManager.getInstance().toJson(photoMap))
        }
        // upFileCallBack applies the code-0 rule and the error handling shared by the photo
        // uploads. The name argument only changes the text passed to L.e.
        return request.execute(upFileCallBack("upDataTempFile", view))
    }

    /**
     * 视频特效用的人像抠图: files 是已经画好的 PNG 位图, 原样上传 (保留透明); 每个文件对应
     * data[i].koutu_cut_img_url, 空字符串表示没有检测到人像
     */
    fun upDataTempFileEdge(files: ArrayList<File>, template_id: String, view: BaseView<UpFileBean>): Disposable {
        // Passing null as the progress listener means no upload progress is reported. edge is
        // fixed to the text edge, the same flag the second upDataTempFile takes from its caller.
        return EasyHttp.post(HttpAPI.getPhotoInfo)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", files, null)
            .params("template_id", template_id)
            .params("edge", "edge")
            .execute(upFileCallBack("upDataTempFileEdge", view))
    }

    /**
     * 图片审核: data[i].state 0 通过, 否则 data[i].msg 是原因
     */
    fun appraisal(files: ArrayList<File>, view: BaseView<UpFileBean>): Disposable {
        // Delegates with an empty key, so the form still carries a key field, with an empty value.
        return appraisal(files, "", view)
    }

    /**
     * 图片审核 (视频帧): key 是片段的 key, 每条结果原样带回 data[i].key
     */
    fun appraisal(files: ArrayList<File>, key: String, view: BaseView<UpFileBean>): Disposable {
        // Files are compressed before upload, so the server checks the compressed copies and not
        // the originals.
        return EasyHttp.post(HttpAPI.appraisal)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", compressFiles(files), null)
            .params("key", key)
            .execute(upFileCallBack("appraisal", view))
    }

    /**
     * 抠图: data[0].koutu_cut_img_url 是抠出的人像 (PNG), 空字符串表示没有检测到人像
     */
    fun upDataKouFile(files: ArrayList<File>, view: BaseView<UpFileBean>): Disposable {
        // Sends compressed copies to HttpAPI.upload_koutu, with no template id and no progress
        // listener. The reply follows the rules of upFileCallBack.
        return EasyHttp.post(HttpAPI.upload_koutu)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", compressFiles(files), null)
            .execute(upFileCallBack("upDataKouFile", view))
    }

    /**
     * 老照片修复: data[0].convert_photo 是修复后的图片, 空字符串表示图片不合格
     */
    fun upDataRepairFile(files: ArrayList<File>, view: BaseView<UpFileBean>): Disposable {
        // Same shape as upDataKouFile but to HttpAPI.upload_repair. The server receives the
        // compressed copy of each picture.
        return EasyHttp.post(HttpAPI.upload_repair)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", compressFiles(files), null)
            .execute(upFileCallBack("upDataRepairFile", view))
    }

    /**
     * Compressed copies of the files, in the same order; the list passed in is not changed.
     */
    private fun compressFiles(files: ArrayList<File>): ArrayList<File> {
        // FileUtli.compress takes a path and returns the path of the copy, and each result is
        // wrapped in a File. An empty list gives an empty list, and the list passed in is never
        // changed here.
        val newFile = arrayListOf<File>()
        for (item in files) {
            newFile.add(File(FileUtli.compress(item.absolutePath)))
        }
        return newFile
    }

    /**
     * The reply handling shared by the photo uploads: code 0 goes to the view as UpFileBean, any
     * other code shows the server msg and calls view.error().
     */
    private fun upFileCallBack(name: String, view: BaseView<UpFileBean>): SimpleCallBack<String> {
        // A new callback object is made on each call, so every request has its own, and view and
        // name are captured in it.
        return object : SimpleCallBack<String>() {
            override fun onError(e: ApiException) {
                L.e(TAG, "$name onError =" + e)
                ToastUtils.show(net_err)
                view.error()
            }

            override fun onSuccess(response: String) {
                L.e(TAG, "$name onSuccess =$response")
                // Both a parse failure and an exception thrown by view.result land in the catch,
                // which toasts the exception text and calls view.error().
                try {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        if (baseBean.code == 0) {
                            view.result(GsonManager.getInstance().convert(response, UpFileBean::class.java))
                        } else {
                            ToastUtils.show(baseBean.msg)
                            view.error()
                        }
                    }
                } catch (e: Exception) {
                    ToastUtils.show(e.toString())
                    view.error()
                }
            }
        }
    }

    /**
     * AI 出图: 上传照片, 由模版的接口 api_url 按参考图 ref_url 生成; data 是任务ID
     */
    fun upDataAIProFile2(files: ArrayList<File>, template_id: String, ref_url: String, api_url: String,
                         responseCallBack: ProgressResponseCallBack, view: BaseView<StrBean>): Disposable {
        // Both AI entry points share upDataAIPro; this one passes the template's id.
        return upDataAIPro(files, template_id, ref_url, api_url, responseCallBack, view)
    }

    /**
     * AI 出图 (工具页, 不属于模版)
     */
    fun upDataAIProFile3(files: ArrayList<File>, ref_url: String, api_url: String,
                         responseCallBack: ProgressResponseCallBack, view: BaseView<StrBean>): Disposable {
        // Sends an empty template_id, since the tool page has no template.
        return upDataAIPro(files, "", ref_url, api_url, responseCallBack, view)
    }

    /**
     * The endpoint path is HttpAPI.ai_task followed directly by api_url, with no separator added.
     * Files are sent as given, without compressFiles, and no baseUrl is set, so EasyHttp's
     * configured base URL applies.
     */
    private fun upDataAIPro(files: ArrayList<File>, template_id: String, ref_url: String, api_url: String,
                            responseCallBack: ProgressResponseCallBack, view: BaseView<StrBean>): Disposable {
        return EasyHttp.post(HttpAPI.ai_task + api_url)
            .addFileParams("file", files, responseCallBack)
            .params("template_id", template_id)
            .params("ref_url", ref_url)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataAIPro onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataAIPro onSuccess =$response")
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        // For code 0 the view receives a StrBean whose data is the task id that
                        // upDataAIProCallBack takes as taskId. Other codes toast msg and call
                        // view.error().
                        if (baseBean.code == 0) {
                            view.result(GsonManager.getInstance().convert(response, StrBean::class.java))
                        } else {
                            ToastUtils.show(baseBean.msg)
                            view.error()
                        }
                    }
                }
            })
    }

    /**
     * AI 出图任务的状态
     */
    fun upDataAIProCallBack(taskId: String, view: BaseView<AIProBean>) {
        // Status query for one AI task, with taskId appended as the query parameter taskId.
        // Failures go only to L.e and view.error(), with no toast. Any code outside the otherLogin
        // range reaches the view inside the AIProBean, so the caller reads both status and code
        // from it.
        EasyHttp.get(HttpAPI.ai_task_info + "?taskId=" + taskId)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataAIProCallBack onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, AIProBean::class.java))
                    }
                }
            })
    }

    /**
     * 素材文件的 MD5; url 是以逗号分隔的一个或多个文件地址
     */
    fun getMd5(url: String, view: BaseView<FileBean>): Disposable {
        // url is sent as a form field. Code 0 gives a FileBean; other codes toast msg and call
        // view.error().
        return EasyHttp.post(HttpAPI.get_md5)
            .params("url", url)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getMd5 onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        if (baseBean.code == 0) {
                            view.result(GsonManager.getInstance().convert(response, FileBean::class.java))
                        } else {
                            ToastUtils.show(baseBean.msg)
                            view.error()
                        }
                    }
                }
            })
    }

    /**
     * 一个模版压缩包的 MD5
     */
    @JvmName("getFileMd5")
    fun getMd5(url: String, view: BaseView<UpMdBean>): Disposable {
        // @JvmName is needed because both getMd5 overloads erase to the same JVM signature, a
        // String and a BaseView. Kotlin callers choose by the BaseView type argument, and Java
        // callers call getFileMd5.
        return EasyHttp.post(HttpAPI.get_file_md5)
            .params("url", url)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getMd5 onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        if (baseBean.code == 0) {
                            view.result(GsonManager.getInstance().convert(response, UpMdBean::class.java))
                        } else {
                            ToastUtils.show(baseBean.msg)
                            view.error()
                        }
                    }
                }
            })
    }

    /**
     * 上传照片
     * template_id 模板ID
     * file 要上传的图片文件
     */
    fun upDataTempFileOne(file:File,template_id: String,responseCallBack: ProgressResponseCallBack ,view: BaseView<UpFileBean>) {
        // Single-file form of the first upDataTempFile. The file is always compressed, with no
        // webp-to-PNG branch, and the caller's File is left as it is. It returns nothing, so the
        // caller cannot cancel this upload.
        params.clear()
        params["template_id"] = template_id
        val newFile = arrayListOf<File>()
        newFile.add(File(FileUtli.compress(file.absolutePath)))
        L.e("template_id", template_id)
        EasyHttp.post(HttpAPI.getPhotoInfo)
            .baseUrl(HttpAPI.HOST)
            .addFileParams("file", newFile,responseCallBack)
            .params("template_id", template_id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataView onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataView onSuccess =$response")
                    // Guarded as in upFileCallBack: a parse exception is toasted and ends in
                    // view.error().
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            if (baseBean.code==0){
                                view.result(GsonManager.getInstance().convert(response, UpFileBean::class.java))
                            }else{
                                ToastUtils.show(baseBean.msg)
                                view.error()
                            }

                        }
                    }catch (e:Exception){
                        ToastUtils.show(e.toString())
                        view.error()
                    }
                }
            })
    }

    /**
     * Uploads a finished video as the multipart field path with progress, plus template_id,
     * version_number, share_url and music_id as text fields. music_id is sent as its decimal text,
     * for example 0 becomes "0".
     */
    fun upDataView(viewfiles: File,template_id:String,share_url:String,music_id:Int,responseCallBack: ProgressResponseCallBack,view: BaseView<UserBean>): Disposable {
        params.clear()
        val headers = HttpHeaders()
        // MainToken.headers is put first, and Content-Type and Authorization are set after it, so
        // these two override any entries of the same name it holds.
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
    return EasyHttp.post(HttpAPI.upload_video)
            .baseUrl(HttpAPI.HOST)
            .headers(headers)
            .params("path", viewfiles,responseCallBack)
            .params("template_id", template_id)
            .params("version_number",MainToken.versionName)
            .params("share_url", share_url)
            .params("music_id", music_id.toString())
            .execute(object : SimpleCallBack<String>() {
                // No toast here; upload failure reaches the caller only through view.error().
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataView onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataView onSuccess =$response")
                    // An exception while parsing is caught and dropped, so neither result nor
                    // error reaches the view. A non-zero code goes to the view inside the
                    // UserBean.
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }

                }
            })
    }


    /**
     * Like upDataView, but share_url is a File. It is uploaded as the field share_file, with no
     * progress listener for it, instead of being sent as text. The reply is read as UpVideoBean.
     */
    fun upDataView2(viewfiles: File,template_id:String,share_url:File,music_id:Int,
                    responseCallBack: ProgressResponseCallBack,view: BaseView<UpVideoBean>): Disposable {
        params.clear()
        val headers = HttpHeaders()
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        return EasyHttp.post(HttpAPI.upload_video_file)
            .baseUrl(HttpAPI.HOST)
            .headers(headers)
            .params("path", viewfiles,responseCallBack)
            .params("template_id", template_id)
            .params("version_number",MainToken.versionName)
            .params("share_file", share_url,null)
            .params("music_id", music_id.toString())
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataView onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataView onSuccess =$response")
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UpVideoBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }

                }
            })
    }

    /**
     * 一键模版的作品上传: 和 upDataView2 一样, 模版以 id 标识
     */
    fun upDataView3(viewfiles: File,id:String,share_url:File,music_id:Int,
                    responseCallBack: ProgressResponseCallBack,view: BaseView<UpVideoBean>): Disposable {
        // Same request as upDataView2, with the template given as id. This method leaves the
        // shared params map untouched.
        val headers = HttpHeaders()
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        return EasyHttp.post(HttpAPI.upload_video_file)
            .baseUrl(HttpAPI.HOST)
            .headers(headers)
            .params("path", viewfiles,responseCallBack)
            .params("template_id", id)
            .params("version_number",MainToken.versionName)
            .params("share_file", share_url,null)
            .params("music_id", music_id.toString())
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "upDataView3 onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "upDataView3 onSuccess =$response")
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UpVideoBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }

                }
            })
    }

    //获取模板类型
    fun getTmpType(view: BaseView<TypeBean>) {
        // Template categories via POST with no body fields. A parse exception is swallowed after
        // the dialog is closed, so the view gets nothing in that case.
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.getTmpType)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTmpType onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson(TAG+"getTmpType == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }

                }
            })
    }

    //获取素材类型
    fun getMusicType(view: BaseView<TypeBean>) {
        // Material categories, read as TypeBean. Unlike getTmpType, this method has no try block
        // around parsing.
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.get_music_type)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, " getMusicType onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG getMusicType == ", response)
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                    }
                }
            })
    }

    //设置贴纸模板使用量
    fun setStickerNum(typeId:Int) {
        // Reports one use of typeId. There is no view and no toast; either outcome only reaches
        // L.e.
        params.clear()
        params["id"] = typeId
        EasyHttp.post(HttpAPI.set_sticker_num)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, " setStickerNum onError =" + e)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, " setStickerNum  =$response")
                }
            })
    }

    //获取贴纸,特效模板类型
    fun getStickerType(view: BaseView<TypeBean>) {
        // Same flow as getMusicType against HttpAPI.get_sticker_type. Its L.e and L.eJson text
        // uses the getMusicType wording.
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.get_sticker_type)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, " getMusicType onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG getMusicType == ", response)
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                    }
                }
            })
    }

    //获取贴纸,特效列表
    fun getStickerList(typeId:Int, page:Int,file_name:String, view: BaseView<MusicBean>) {
        // Page-numbered list for type typeId, 20 per page under the key pageSize. file_name is
        // added only when it is not empty, so the empty string means no name filter. No loading
        // dialog is shown.
        params.clear()
        params["id"] = typeId
        params["page"] = page
        if (file_name.isNotEmpty()){
            params["file_name"] = file_name
        }
        params["pageSize"] = 20
        L.e(TAG, "get_sticker_list params =$params")
        EasyHttp.post(HttpAPI.get_sticker_list)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getStickerList onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getStickerList == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, MusicBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //获取素材列表
    fun getMusicList(typeId:Int, page:Int,file_name:String, view: BaseView<MusicBean>) {
        // Same request shape as getStickerList, sent to HttpAPI.get_music_list.
        params.clear()
        params["id"] = typeId
        params["page"] = page
        if (file_name.isNotEmpty()){
            params["file_name"] = file_name
        }
        params["pageSize"] = 20
        L.e(TAG, "get_music_list params =$params")
        EasyHttp.post(HttpAPI.get_music_list)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "get_music_list onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG get_music_list == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, MusicBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //获取素材列表
    fun getMusicHome(typeId:Int, page:Int,music_id:Int, view: BaseView<MusicBean>) {
        // Also posts to HttpAPI.get_music_list, but with music_id instead of a name filter.
        // music_id is always sent, 0 included.
        params.clear()
        params["id"] = typeId
        params["page"] = page
        params["music_id"] = music_id
        params["pageSize"] = 20
        L.e(TAG, "get_music_list params =$params")
        EasyHttp.post(HttpAPI.get_music_list)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "get_music_list onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG get_music_list == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, MusicBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //获取字体列表
    fun getFontList( view: BaseView<FontBean>) {
        // The shared map is cleared and then sent, so the body carries no fields.
        params.clear()
        EasyHttp.post(HttpAPI.get_type_face)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "get_type_face onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG get_type_face == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, FontBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //获取话题列表
    fun getTopicType( view: BaseView<TypeBean>) {
        // Topic categories via GET, with the dialog shown for the whole request. A parse exception
        // is swallowed after dismiss.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.get_topic)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTopicType onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG getTopicType == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //获取话题分类下的模板列表
    fun getTopicList(typeId:String,last_id:String, view: BaseView<TemplateBean>) {
        // Templates of one topic by cursor. last_id is always sent, 20 per page under pageSize,
        // and the dialog is shown for every page, not only the first.
        mLoadingDialog.show()
        params.clear()
        params["id"] = typeId
        params["last_id"] = last_id
        params["pageSize"] = 20
        EasyHttp.post(HttpAPI.get_topic_tmp)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTopicList onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG getTopicList == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //注销用户
    fun logoff( view: BaseView<BaseBean>) {
        // Account removal via GET. This method does not change MainToken itself, except through
        // otherLogin; the BaseBean goes to the view.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.logoff )
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "logoff onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG logoff == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //已绑定账户列表
    fun bindAccountList( view: BaseView<UpVerBean>) {
        // Linked accounts, read as UpVerBean. Parse exceptions are swallowed with the dialog
        // already closed.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.bind_account_list)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "bindAccountList onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG bindAccountList == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UpVerBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //是否设置登录密码
    fun is_set_pwd(view: BaseView<UpVerBean>) {
        // Whether a login password is set, also read as UpVerBean.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.is_set_pwd)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "is_set_pwd onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG is_set_pwd == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UpVerBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //验证原手机号和验证码是否正确
    fun validate_old_phone(code:String, view: BaseView<BaseBean>) {
        // code goes into the query string as it is, with no URL encoding added here.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.validate_old_phone+"?code=$code")
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "validate_old_phone onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG validate_old_phone == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    //更新用户手机号(绑定新手机号)
    fun modify_phone(phone:String,code:String, view: BaseView<BaseBean>) {
        // Sends the new phone with the code from modify_phone_code in the shared map. The BaseBean
        // goes to the view.
        mLoadingDialog.show()
        params.clear()
        params["phone"] = phone
        params["code"] = code
        EasyHttp.post(HttpAPI.modify_phone)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "modify_phone onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG modify_phone == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //更改登录密码(旧密码)
    fun modify_pwd(password_old:String,password_new:String, view: BaseView<BaseBean>) {
        // Old and new passwords go in the shared map under password_old and password_new.
        mLoadingDialog.show()
        params.clear()
        params["password_old"] = password_old
        params["password_new"] = password_new
        EasyHttp.post(HttpAPI.modify_pwd)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "modify_pwd onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG modify_pwd == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //修改登录密码(验证码)
    fun phone_and_code( view: BaseView<BaseBean>) {
        // GET with no parameters; the BaseBean goes to the view.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.phone_and_code)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "phone_and_code onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG phone_and_code == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //删除作品
    fun delete_works(id:String, view: BaseView<BaseBean>?) {
        // view may be null for callers that need no reply. There is no otherLogin check here, so a
        // session-expired code also reaches the view as a BaseBean, and this call does not clear
        // the login.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.delete_works+"?id="+id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "delete_works onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view?.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG delete_works == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        view?.result(baseBean)
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //绑定账号
    fun bind_account(params:HashMap<String,String>, view: BaseView<BaseBean>) {
        // Posts the caller's map, whose parameter shadows the shared params field. In both
        // callbacks the dialog is dismissed after the view callback, inside the same try block.
        mLoadingDialog.show()
        EasyHttp.post(HttpAPI.bind_account)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "bind_account onError =" + e)
                    ToastUtils.show(net_err)

                    try {
                        view.error()
                        mLoadingDialog.dismiss()
                    }catch (e:java.lang.Exception){

                    }
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG bind_account == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                        mLoadingDialog.dismiss()
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }
    //取消绑定账号
    fun cancel_account(type:String, view: BaseView<BaseBean>) {
        // type goes into the query as cancel_type. Apart from that, the flow is the same as
        // bind_account.
        mLoadingDialog.show()
        EasyHttp.get(HttpAPI.cancel_bind+"?cancel_type="+type)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "cancel_bind onError =" + e)
                    ToastUtils.show(net_err)
                    try {
                        view.error()
                        mLoadingDialog.dismiss()
                    }catch (e:java.lang.Exception){

                    }
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG cancel_bind == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                        mLoadingDialog.dismiss()
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    /**
     * Sends the caller's map as one record. There is no view and no toast; the reply only reaches
     * L.e.
     */
    fun report_log(map: HashMap<String, String>) {

        EasyHttp.post(HttpAPI.report_log)
            .upObject(map)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "report_log onError =" + e)

                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "report_log onSuccess =$response")

                }
            })
    }

    /**
     * code is appended directly to HttpAPI.login_wechat. No loading dialog is shown, and a
     * non-zero code outside the otherLogin range still reaches the view as a UserBean.
     */
    fun loginWechat(code: String, view: BaseView<UserBean>) {

        EasyHttp.get(HttpAPI.login_wechat+code)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "loginWechat onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "loginWechat onSuccess =$response")
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, UserBean::class.java))
                        }
                    }catch (e:java.lang.Exception){

                    }
                }
            })
    }

    /**
     * isLike picks the endpoint. For example, isLike true with templateId 12 requests cancel_likes
     * followed by 12, and false requests add_likes followed by 12. There is no otherLogin check,
     * so every code reaches the view.
     */
    fun add_likes(templateId: String,isLike:Boolean, view: BaseView<BaseBean>) {
        var url = HttpAPI.add_likes
        if (isLike){
            url = HttpAPI.cancel_likes
        }
        EasyHttp.get(url+templateId)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "$url onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "$url$templateId onSuccess =$response")
                    try {
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    view.result(baseBean)
                }catch (e:java.lang.Exception){

                }
                }
            })
    }

    fun getTmpData(last_id:String,tmp_type:String, view: BaseView<TemplateBean>) {
        // params is cleared before the early returns, so even a call that sends nothing empties
        // the shared map.
        params.clear()
        // An empty tmp_type, or the literal text null, ends the call with no request and no view
        // callback.
        if (tmp_type==""){
            return
        }
        if (tmp_type=="null"){
            return
        }
        if (last_id!=""){
            params["last_id"] = last_id
        }
        params["pageSize"] = 20
        // tmp_type must parse as an Int. For example, "3" becomes the number 3 in the body, while
        // non-numeric text makes toInt throw NumberFormatException out of this method.
        params["tmp_type"] = tmp_type.toInt()
        val headers = HttpHeaders()
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        L.eJson("ssssssssss params== ", params.toString())
        EasyHttp.post(HttpAPI.getTmp)
            .upObject(params)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTmpData onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getTmpData onSuccess =", response)
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                    }
                }
            })
    }

    /**
     * Title search by page number, 20 per page. tmp_title is sent even when empty.
     */
    fun getSearchTmp(page:Int,tmp_title:String, view: BaseView<TemplateBean>) {
        params.clear()

        params["page"] = page

        params["pageSize"] = 20
        params["tmp_title"] = tmp_title
        val headers = HttpHeaders()
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        L.eJson("ssssssssss params== ", params.toString())
        EasyHttp.post(HttpAPI.search_templates_list)
            .upObject(params)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getSearchTmp onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {

                    L.eJson("$TAG getSearchTmp onSuccess =", response)
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                    }
                }
            })
    }

    /**
     * The reply goes straight to TemplateBean3 and on to the view with no otherLogin check, so
     * codes are left to the caller. Both callbacks dismiss the dialog, although this method does
     * not show it.
     */
    fun getTmpDataDet(id:String, view: BaseView<TemplateBean3>) {
        params.clear()
        val headers = HttpHeaders()
        headers.put(MainToken.headers)
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.get_find_tmp+ "?ID=$id")
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTmpDataDet onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson("$TAG getTmpDataDet onSuccess =", response)
                    val baseBean = GsonManager.getInstance().convert(response, TemplateBean3::class.java)
                        view.result(baseBean)
                }
            })
    }

    /**
     * Whether the user likes template id. Failures reach only L.e and view.error(), with no toast.
     */
    fun getTmpLike(id:String, view: BaseView<SuccessBean>) {
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.judge_like + id)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTmpLike onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG" + "getTmpLike onSuccess =", response)
                    val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    if (otherLogin(baseBean)) {
                        view.result(GsonManager.getInstance().convert(response, SuccessBean::class.java))
                    }
                }
            })
    }

    /**
     * This has no view. On code 0 with a valid session it stores the user data in
     * MainToken.setUserInfo and posts UserInfoEvent for listeners. It does nothing when not logged
     * in.
     */
    fun getUserInfo() {
        if (!MainToken.login){
            return
        }
        params.clear()
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.user_info)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getUserInfo onError =" + e)
                    // On failure only a toast is shown; the stored profile keeps its previous
                    // value.
                    ToastUtils.show(net_err)


                }

                override fun onSuccess(response: String) {

                    L.eJson(TAG+"getUserInfo= ", response)
                    // The code is read from the UserBean parse. The reply is parsed again as
                    // BaseBean for otherLogin only when that code is 0.
                    val baseBean = GsonManager.getInstance().convert(response, UserBean::class.java)
                    if (baseBean.code==0){
                        val baseBean2 = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean2)) {
                            MainToken.setUserInfo(baseBean.data)
                            EventBus.getDefault().post(UserInfoEvent())

                        }
                    }
                }
            })
    }
    /**
     * Unlike the form without arguments, this one runs otherLogin on every reply for its side
     * effect, before the code check. Only for code 0 is the stored profile updated, UserInfoEvent
     * posted, and then view.result called, in that order. Any other code leaves the view without a
     * callback, although the dialog is dismissed.
     */
    fun getUserInfo(view: BaseView<UserBean>) {
        if (!MainToken.login){
            return
        }
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.user_info)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getUserInfo 11 onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson(TAG+"11 getUserInfo= ", response)
                    val baseBean = GsonManager.getInstance().convert(response, UserBean::class.java)
                    val baseBean1 = GsonManager.getInstance().convert(response, BaseBean::class.java)
                    otherLogin(baseBean1)
                    if (baseBean.code==0){
                               MainToken.setUserInfo(baseBean.data)
                               EventBus.getDefault().post(UserInfoEvent())
                               view.result(baseBean)

                    }
                }
            })
    }

    /**
     * Same request, but the parsed UserBean goes to the view whatever its code. Neither MainToken
     * nor otherLogin is touched.
     */
    fun getUserInfo2(view: BaseView<UserBean>) {
        if (!MainToken.login){
            return
        }
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.user_info)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getUserInfo 11 onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.eJson(TAG+"11 getUserInfo= ", response)
                    val baseBean = GsonManager.getInstance().convert(response, UserBean::class.java)
                    view.result(baseBean)
                }
            })
    }
    /**
     * Account totals from HttpAPI.user_total, parsed as UserBean. The view is called only for code
     * 0.
     */
    fun getUserTotal(view: BaseView<UserBean>) {
        if (!MainToken.login){
            return
        }
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.user_total)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getUserInfo 11 onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()

                    val baseBean = GsonManager.getInstance().convert(response, UserBean::class.java)
                    if (baseBean.code==0){
                        val baseBean2 = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean2)) {
                            view.result(baseBean)
                        }


                    }
                }
            })
    }

    /**
     * Tells the server the session ends, sending the current token. No local state changes here;
     * in this class MainToken.logout is called only from otherLogin.
     */
    fun logout() {
        val headers = HttpHeaders()
        headers.put("Content-Type","multipart/form-data")
        headers.put("Authorization", MainToken.token)
        EasyHttp.get(HttpAPI.logout)
            .headers(headers)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "logout  onError =" + e)
                    ToastUtils.show(net_err)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "logout  onSuccess =$response")
                }
            })
    }


    //主题列表, 每个主题带它的模板
    fun getThemeList(view: BaseView<ThemeData>) {
        // Unlike most list loaders in this class, a parse exception here calls view.error(). There
        // is no dialog.
        EasyHttp.get(HttpAPI.get_theme_list)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getThemeList onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getThemeList == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, ThemeData::class.java))
                        }
                    }catch (e:java.lang.Exception){
                        view.error()
                    }
                }
            })
    }

    //主题下的模板列表, 按 last_id 分页
    fun getTemplatesTheme(last_id:String,themeShort:String, view: BaseView<TemplateBean>) {
        // Templates of one theme by cursor. themeShort and last_id are always sent, 20 per page,
        // and a parse exception ends in view.error().
        params.clear()
        params["themeShort"] = themeShort
        params["last_id"] = last_id
        params["pageSize"] = 20
        EasyHttp.post(HttpAPI.get_theme_tmp)
            .upObject(params)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTemplatesTheme onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getTemplatesTheme == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TemplateBean::class.java))
                        }
                    }catch (e:java.lang.Exception){
                        view.error()
                    }
                }
            })
    }

    /**
     * 分享出去的模板 id 换成模板详情要用的 id (data.id) 和标题 (data.tmp_title). The caller shows the
     * loading dialog; it is closed here only when the chain ends (failure or a non-zero code).
     */
    fun getTmpDataId(id:String, view: BaseView<SuccessBean>) {
        EasyHttp.get(HttpAPI.share_templates_details + "?id=" + id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTmpDataId onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getTmpDataId == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (baseBean.code != 0) {
                            mLoadingDialog.dismiss()
                        }
                        // otherLogin runs after that dismiss, so a session-expired code both
                        // closes the dialog and clears the login, and the view then gets nothing.
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, SuccessBean::class.java))
                        }
                    }catch (e:java.lang.Exception){
                        mLoadingDialog.dismiss()
                        view.error()
                    }
                }
            })
    }

    //模板使用次数 (选好素材进入编辑时), 只记日志
    fun setTmpClick(template_id: String) {
        // template_id is appended directly to the path, with no separator added.
        EasyHttp.get(HttpAPI.set_tmp_click + template_id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "setTmpClick onError =" + e)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "setTmpClick =$response")
                }
            })
    }

    //模板详情查看次数, 只记日志
    fun setTmpDetails(template_id: String) {
        // Same shape as setTmpClick, against HttpAPI.set_tmp_details.
        EasyHttp.get(HttpAPI.set_tmp_details + template_id)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "setTmpDetails onError =" + e)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "setTmpDetails =$response")
                }
            })
    }

    //首页工具列表: data[].tool_code, tool_name, tool_thumb, status (android / ios / all)
    fun getTool(view: BaseView<TypeBean>) {
        // No toast on failure. Both transport errors and parse exceptions end in view.error().
        EasyHttp.get(HttpAPI.get_tool)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getTool onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getTool == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                        }
                    }catch (e:java.lang.Exception){
                        view.error()
                    }
                }
            })
    }

    //工具点击统计, 只记日志
    fun getToolClicke(tool_code: String) {
        // tool_code is appended directly to HttpAPI.tool_click; the reply only reaches L.e.
        EasyHttp.get(HttpAPI.tool_click + tool_code)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getToolClicke onError =" + e)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "getToolClicke =$response")
                }
            })
    }

    //工具的示例图 (type: back 换背景, wedding 婚纱照): data[].url
    fun getToolPhotos(type: String, view: BaseView<TypeBean>) {
        // type is appended directly to the path. Code 0 gives a TypeBean; other codes show the
        // server msg and call view.error().
        EasyHttp.get(HttpAPI.get_tool_photos + type)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "getToolPhotos onError =" + e)
                    ToastUtils.show(net_err)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG getToolPhotos == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            if (baseBean.code == 0) {
                                view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                            } else {
                                ToastUtils.show(baseBean.msg)
                                view.error()
                            }
                        }
                    }catch (e:java.lang.Exception){
                        view.error()
                    }
                }
            })
    }

    //工具页 (修复, 换背景, 婚纱照) 保存按钮点击统计, 只记日志
    fun setClearButton() {
        // GET with no parameters; either outcome only reaches L.e.
        EasyHttp.get(HttpAPI.clear_button)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "setClearButton onError =" + e)
                }

                override fun onSuccess(response: String) {
                    L.e(TAG, "setClearButton =$response")
                }
            })
    }

    //广告位 (type "1" 首页轮播): data[].id, topic_image, version_number (最低版本), android_ad_id
    fun advertising(type: String, view: BaseView<TypeBean>) {
        // type is appended directly to HttpAPI.advertising. There is no toast on failure, and a
        // parse exception ends in view.error().
        EasyHttp.get(HttpAPI.advertising + type)
            .execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "advertising onError =" + e)
                    view.error()
                }

                override fun onSuccess(response: String) {
                    L.eJson("$TAG advertising == ", response)
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(GsonManager.getInstance().convert(response, TypeBean::class.java))
                        }
                    }catch (e:java.lang.Exception){
                        view.error()
                    }
                }
            })
    }

    //意见反馈: 问题描述, 联系电话, 最多 5 张图片
    fun feedBack(files: ArrayList<File>, content: String, phone: String, view: BaseView<BaseBean>) {
        // Files are optional. With an empty list no files part is added; otherwise compressed
        // copies go under the field files. This method does not check how many files there are.
        mLoadingDialog.show()
        val request = EasyHttp.post(HttpAPI.feedback)
            .params("content", content)
            .params("phone", phone)
        if (files.isNotEmpty()) {
            request.addFileParams("files", compressFiles(files), null)
        }
        request.execute(object : SimpleCallBack<String>() {
                override fun onError(e: ApiException) {
                    L.e(TAG, "feedBack onError =" + e)
                    ToastUtils.show(net_err)
                    mLoadingDialog.dismiss()
                    view.error()
                }

                override fun onSuccess(response: String) {
                    mLoadingDialog.dismiss()
                    L.e(TAG, "feedBack onSuccess =$response")
                    try {
                        val baseBean = GsonManager.getInstance().convert(response, BaseBean::class.java)
                        if (otherLogin(baseBean)) {
                            view.result(baseBean)
                        }
                    }catch (e:java.lang.Exception){
                        // A parse exception ends in view.error(), with the dialog already
                        // dismissed.
                        view.error()
                    }
                }
            })
    }

    /**
     * The check used by most replies. It returns false, and ends the session, only when code is
     * strictly between 40000 and 50000, for example 40001 or 49999. 40000, 50000, 0 and every
     * other code return true. True therefore means only that the session is still valid, not that
     * the request succeeded.
     */
    fun otherLogin(bean: BaseBean):Boolean {
        //返回码在 40000 到 50000 之间时退出登录
        if (bean.code <50000&&bean.code >40000) {
            // Local login state is cleared first, then the server msg is toasted, then
            // LoginEvent(0) is posted, so listeners run after MainToken has already been logged
            // out.
            MainToken.logout()
            ToastUtils.show(bean.msg)
            EventBus.getDefault().post(LoginEvent(0))
            return  false
        }

        return true
    }
}
