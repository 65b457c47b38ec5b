/*
 * Holds app-wide state in one object. In-memory fields carry bitmaps, fonts, HTTP headers and
 * render settings for the current process. Most properties read and write through SpUtils on every
 * access, so their values survive restarts. Each SpUtils-backed member dereferences application
 * with !!, so application must be set before any of them is touched. setUserInfo copies a UserData
 * into the stored fields, logout blanks them, and login is computed from the stored token.
 */
package com.zendeza.editor

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.bean.FontBean
import com.zendeza.editor.bean.UserData
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.SpUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zhouyou.http.model.HttpHeaders

object MainToken {
    var application: Application?=null
    var isAgreement: Boolean=false
    var login: Boolean=false
        get() =!(token.equals(""))
    /**
     * Held in memory only and lost when the process ends; showBitsRatio recomputes from it on each
     * read, so a 1080x1920 bitmap gives 0.5625.
     */
    var mBitS: ArrayList<Bitmap> = ArrayList()
    var fontList: ArrayList<FontBean.FontData> = ArrayList()
    var headers:HttpHeaders= HttpHeaders()
    var wechat:String = ""
    var mBitmap: Bitmap? = null
    var textBitMap: Bitmap? = null
    var mBitMap: HashMap<String, Bitmap> = HashMap()
    var mBitMapEff: HashMap<String, Bitmap?> = HashMap()
    /**
     * Keyed by segment objects, so a lookup only hits when the key matches under SegmentsDTO's
     * equals and hashCode.
     */
    var mBitMapText: HashMap<JianJson.TracksDTO.SegmentsDTO, Bitmap> = HashMap()
    /** Width to height of each of mBitS, the photos a template is filled with. */
    val showBitsRatio: List<Float>
        get() = mBitS.map { it.width.toFloat() / it.height }
    var paster_width: Int = 0
    var paster_height: Int = 0
    var renderDelay: Long = 0L
    var strength: Int = 0
    var mainOpen: Boolean = false
    var temId: String = ""
    /**
     * The store channel of this build: the manifest's meta-data UMENG_CHANNEL.
     */
    val CHANNEL: String
        get() = application!!.packageManager.getApplicationInfo(application!!.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_CHANNEL") ?: ""
    /**
     * Backed by the "city" key with "" as default; assigning null throws at value!! before
     * anything is stored.
     */
    var city :String?
          get() = SpUtils.getInstance(application!!).getString("city","")
          set(value) {SpUtils.getInstance(application!!).putString("city",value!!) }
        /**
         * Falls back to "" when SpUtils returns null, so callers always get a non-null string.
         */
        fun getSignature():String=SpUtils.getInstance(application!!).getString("signature","") ?: ""
        fun setSignature(signature: String) {SpUtils.getInstance(application!!).putString("signature",signature) }

        /**
         * Reads 0 until a size is stored; the same holds for height and statusbar.
         */
        var width :Int
          get() = SpUtils.getInstance(application!!).getInt("width",0)
          set(value) {SpUtils.getInstance(application!!).putInt("width",value) }
         var height:Int
              get() = SpUtils.getInstance(application!!).getInt("height",0)
              set(value) {SpUtils.getInstance(application!!).putInt("height",value) }
        var statusbar :Int
            get() = SpUtils.getInstance(application!!).getInt("statusbar",0)
            set(value) {SpUtils.getInstance(application!!).putInt("statusbar",value) }
        var lat :String?
                get() = SpUtils.getInstance(application!!).getString("lat","")
                set(value) {SpUtils.getInstance(application!!).putString("lat",value!!) }
        /**
         * Reads 0L until a value is stored; assigning null throws.
         */
        var totalMem :Long?
                get() = SpUtils.getInstance(application!!).getLong("totalMem",0L)
                set(value) {SpUtils.getInstance(application!!).putLong("totalMem",value!!) }
        var lng :String?
                get() = SpUtils.getInstance(application!!).getString("lng","")

                set(value) {SpUtils.getInstance(application!!).putString("lng",value!!) }
        var phone :String?
                get() = SpUtils.getInstance(application!!).getString("phone","")
                set(value) {SpUtils.getInstance(application!!).putString("phone",value!!) }

        var id :String?
          get() = SpUtils.getInstance(application!!).getString("id","")
          set(value) {SpUtils.getInstance(application!!).putString("id",value!!) }

        var address :String?
          get() = SpUtils.getInstance(application!!).getString("address","")
          set(value) {SpUtils.getInstance(application!!).putString("address",value!!) }
        var time :String?
                get() = SpUtils.getInstance(application!!).getString("time","")
                set(value) {SpUtils.getInstance(application!!).putString("time",value!!) }
        var avatar :String?
                get() = SpUtils.getInstance(application!!).getString("avatar","")
                set(value) {SpUtils.getInstance(application!!).putString("avatar",value!!) }
        var avatar_native :String?
                get() = SpUtils.getInstance(application!!).getString("avatar_native","")
                set(value) {SpUtils.getInstance(application!!).putString("avatar_native",value!!) }
    var verData :String?
            get() = SpUtils.getInstance(application!!).getString("verData","")
            set(value) {SpUtils.getInstance(application!!).putString("verData",value!!) }

        /**
         * Reads "1" when nothing is stored; versionName and versionCode likewise fall back to
         * "1.0.0" and "1".
         */
        var level :String?
                get() = SpUtils.getInstance(application!!).getString("level","1")
                set(value) {SpUtils.getInstance(application!!).putString("level",value!!) }
    var versionName :String?
            get() = SpUtils.getInstance(application!!).getString("versionName","1.0.0")
            set(value) {SpUtils.getInstance(application!!).putString("versionName",value!!) }
        /**
         * Copies only when name is non-null. Fields are written one by one in this order, so if
         * avatar, phone, city, id or sex is null, that setter's !! throws and leaves nickname and
         * any earlier fields already updated.
         */
        fun setUserInfo(result: UserData) {
            if(result.name!=null){
                nickname = result.name
            avatar = result.avatar
            phone = result.phone
            city = result.city
            id = result.id
            sex = result.sex
            setSignature(result.signature)
        }
    }
    /**
     * Returns 0 when no status is stored; setStatus throws on null.
     */
    fun  getStatus():Int?  {
          return SpUtils.getInstance(application!!).getInt("status", 0)
      }
      fun  setStatus( status:Int? )  {
          SpUtils.getInstance(application!!).putInt("status", status!!)
      }

      var versionCode :String?
          get() = SpUtils.getInstance(application!!).getString("versionCode","1")
          set(value) {SpUtils.getInstance(application!!).putString("versionCode",value!!) }
      /**
       * Stored under "TOKEN", the same key logout blanks directly.
       */
      var token :String?
          get() = if (L.LOG_ENABLE) SpUtils.getInstance(application!!).getString("TOKEN","") else SpUtils.getInstance(application!!).getString("TOKEN","")
          set(value) {SpUtils.getInstance(application!!).putString("TOKEN",value!!) }
      var nickname: String//昵称
          get() =SpUtils.getInstance(application!!).getString("nickname","") ?: ""
          set(value) {
              SpUtils.getInstance(application!!).putString("nickname", value)
      }

      /**
       * Both bind flags default to false and are reset by logout.
       */
      fun getBindPhone():Boolean =SpUtils.getInstance(application!!).getBoolean("bindPhone",false) ?: false
      fun setBindPhone(bind: Boolean)  {
          SpUtils.getInstance(application!!).putBoolean("bindPhone",bind)
      }
      var setPass: Boolean
          get() =SpUtils.getInstance(application!!).getBoolean("setPass",false) ?: false
          set(pass){
              SpUtils.getInstance(application!!).putBoolean("setPass",pass)
          }

      fun getBindWechat():Boolean =SpUtils.getInstance(application!!).getBoolean("bindWechat",false) ?: false
      fun  setBindWechat( bind:Boolean)  {
          SpUtils.getInstance(application!!).putBoolean("bindWechat",bind)
      }

      /**
       * Reads 0 when unset, which is also the value logout writes back.
       */
      var sex: Int?//性别
          get() =SpUtils.getInstance(application!!).getInt("sex",0)
          set(value) {
              SpUtils.getInstance(application!!).putInt("sex", value!!)
      }


    /**
     * Holds three labels in a fixed order.
     */
    var sexData :ArrayList<String> = arrayListOf<String>( "保密",  "男",  "女",)

    var loginDialog: Boolean=false

    /**
     * Reports whether key matches the last stored version, then stores key. With "" stored,
     * isVersion("2.0") returns false, and a second isVersion("2.0") returns true.
     */
    fun isVersion(key: String):Boolean {
        var code =SpUtils.getInstance(application!!).getString("version", "")!!
        var bool = key.equals(code)
        SpUtils.getInstance(application!!).putString("version", key)
        return  bool
    }
    /**
     * Replaces the clipboard text with an empty string and blanks the isBCopy flag.
     */
    fun clearClipboard() {
        var cm=application!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setText("");
        SpUtils.getInstance(application!!).putString("isBCopy","")
        L.d("dddddd","ss==isColse ="+SpUtils.getInstance(application!!).getString("isBCopy",""))
    }
    /**
     * Writes the keys directly instead of going through the setters. City, signature, status,
     * setPass, avatar_native, level and both history lists keep their values.
     */
    fun  logout()  {
        setBindPhone(false)
        setBindWechat(false)
        SpUtils.getInstance(application!!).putString("TOKEN", "")
        SpUtils.getInstance(application!!).putString("avatar", "")
        SpUtils.getInstance(application!!).putString("nickname", "")
        SpUtils.getInstance(application!!).putInt("sex",0)
        SpUtils.getInstance(application!!).putString("userid","")
        SpUtils.getInstance(application!!).putString("id","")
        SpUtils.getInstance(application!!).putString("phone","")
        SpUtils.getInstance(application!!).putString("relation_id", "")
    }
      /**
       * Defaults to true when the key was never written; assigning null throws.
       */
      var agree: Boolean?//已先阅读并同意
          get() =SpUtils.getInstance(application!!).getBoolean("agree",true )
          set(agree) {
              SpUtils.getInstance(application!!).putBoolean("agree", agree!!)
      }

    /**
     * The list is stored as a JSON string. When nothing is stored or Gson yields null, an empty
     * list is returned instead, so callers never see null.
     */
    fun getHistory()  :ArrayList<String> {
          val str = SpUtils.getInstance(application!!).getString("HISTORY", "")
          var   data   =  Gson().fromJson<ArrayList<String>>(str,object : TypeToken<ArrayList<String>>() {}.type)
          if(data==null){
              data= ArrayList()
          }
          return  data
      }
    /**
     * Moves key to the front without duplicating it: with [a, b, c] stored, adding b gives [b, a,
     * c]. An empty key is only removed, never added. The list has no size cap.
     */
    fun  addHistory(key :String)  {
        val datas: ArrayList<String> =  getHistory()!!
        datas.remove(key)
        if(!key.equals("")) {
            datas.add(0, key)
        }
        val str = Gson().toJson(datas)
        SpUtils.getInstance(application!!).putString("HISTORY",str)
    }
    /**
     * Storing "" makes the next getHistory return an empty list.
     */
    fun  historyColse()  {
        SpUtils.getInstance(application!!).putString("HISTORY", "")
    }
    /**
     * Same JSON scheme as getHistory, kept separately under "HISTORYTemp".
     */
    fun  getHistoryTemp():ArrayList<String> {
          val str = SpUtils.getInstance(application!!).getString("HISTORYTemp", "")
          var   data =  Gson().fromJson<ArrayList<String>>(str,object : TypeToken<ArrayList<String>>() {}.type)
        if(data==null){
            data= ArrayList()
        }
          return data!!
      }
    /**
     * Same move-to-front rule as addHistory, applied to the separate list.
     */
    fun addHistoryTemp(key :String) {
        val datas: ArrayList<String> = getHistoryTemp()!!
        datas.remove(key)
        if(!key.equals("")) {
            datas.add(0, key)
        }
        val str = Gson().toJson(datas)
        SpUtils.getInstance(application!!).putString("HISTORYTemp",str)
    }
    /**
     * Empties the separate list the same way historyColse empties the main one.
     */
    fun  historyTempColse()  {
        SpUtils.getInstance(application!!).putString("HISTORYTemp", "")
    }
}
