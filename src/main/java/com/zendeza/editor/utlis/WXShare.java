/*
 * Wraps the WeChat OpenSDK to share links, videos and images and to start a login request,
 * alongside static helpers that send image lists to other apps through plain intents. One instance
 * is kept statically: it owns the IWXAPI registered with the app id and holds the last Activity
 * passed to getInstance. Each share method first runs the install check, then builds a
 * WXMediaMessage with a title, description and thumbnail bytes. It wraps that message in a
 * SendMessageToWX.Req stored in mReq, picks the scene from type and sends it. Thumbnails go
 * through bmpToByteArray (square crop, PNG) or bitmap2Bytes (JPEG with falling quality).
 * handleIntent passes incoming intents to the SDK together with a caller's handler.
 */
package com.zendeza.editor.utlis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.Toast;

import com.zendeza.editor.MainToken;
import com.zendeza.editor.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WXShare {
    /**
     * SDK handle built once in the constructor and reused for every request, so all sends share
     * one app registration.
     */
    private IWXAPI api;

    /**
     * Used only for the not-installed toast and for reading resources when thumbnails are decoded.
     */
    private Activity mContext;

    /**
     * Last request built by any share method; each share overwrites it, and reData sends it again.
     */
    private SendMessageToWX.Req mReq;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private WXShare(Activity context) {
        mContext = context;
        // The API is created on the application context, while mContext holds the Activity;
        // registration with the app id happens once here, before any request is sent.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constants.INSTANCE.getWX_ID());
        api.registerApp(Constants.INSTANCE.getWX_ID());
        // Shows the not-installed toast as soon as the instance is first created.
        ChechVersionIsSupport();

    }

    /**
     * Created lazily by getInstance and never reset, so the SDK registration lasts for the
     * process.
     */
    private static WXShare wxShare;

    /**
     * The Activity passed last is kept, for toasts and resources.
     */
    public static WXShare getInstance(Activity c) {
        if (wxShare == null) {
            wxShare = new WXShare(c);
        } else {
            // Reusing the instance keeps the first registration; only the Activity is swapped in.
            wxShare.mContext = c;
        }
        return wxShare;
    }

    /**
     * Resends the last request unchanged; mReq is null until a share method has run.
     */
    public void reData() {
        api.sendReq(mReq);
    }

    /**
     * 分享文字和链接
     *
     * @param type  0-朋友圈  1-微信
     * @param url   分享链接 自定义标题标题点击可跳转
     * @param title
     */
    public void shareWX(int type, String url, String title) {
       // description 直接写死名字了
        ChechVersionIsSupport();
        L.INSTANCE.e("ddddddd","key=="+url);
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = "#祝福猫视频#" + "#"+title+"#";
        msg.description = "我在《祝福猫视频》发现了一个视频可以将内容换成自己的图片，推荐你来试试";

        // The thumbnail is the launcher logo, subsampled by decodebitmap so that its shorter side
        // comes out near 100 pixels before cropping.
        Bitmap thumb = decodebitmap(mContext,R.mipmap.ic_logo);
        // true recycles the decoded logo once its bytes are taken; nothing else holds that bitmap.
        msg.thumbData = bmpToByteArray(thumb, true);

        mReq = new SendMessageToWX.Req();

        L.INSTANCE.e("ddddddd","key=="+url);

        mReq.message = msg;
        // 0 posts to the timeline and 1 to a chat; any other type leaves scene as the Req was
        // constructed.
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        api.sendReq(mReq);
    }
    /**
     * Same link share as above, but with a caller's thumbnail; bmpToByteArray recycles that
     * bitmap, so the caller must not draw it afterwards.
     */
    public void shareWX(int type, String url, String title,Bitmap thumb) {
    ChechVersionIsSupport();
        L.INSTANCE.e("ddddddd","key=="+thumb.getRowBytes());
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = "#祝福猫视频#" + "#"+title+"#";
        msg.description ="我在《祝福猫视频》发现了一个视频可以将内容换成自己的图片，推荐你来试试";

        msg.thumbData = bmpToByteArray(thumb, true);

        mReq = new SendMessageToWX.Req();

        L.INSTANCE.e("ddddddd","key=="+url);

        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        api.sendReq(mReq);
    }

    /**
     * Link share for the user's own work: the title carries the nickname from MainToken, and the
     * caller's thumbnail is recycled as above.
     */
    public void shareWXWorks(int type, String url, String title,Bitmap thumb) {

        ChechVersionIsSupport();
        L.INSTANCE.e("ddddddd","key=="+url);
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        // title must be non-null because isEmpty is called on it; an empty title gives the fixed
        // tag plus "#N#" for nickname N, while title "Spring" gives the tag plus "#N##Spring#".
        if(title.isEmpty()){
            msg.title = "#祝福猫视频#" + "#"+ MainToken.INSTANCE.getNickname()+"#";
        }else {
            msg.title = "#祝福猫视频#" + "#"+MainToken.INSTANCE.getNickname()+"#"+"#"+title+"#";

        }

        msg.description ="我通过《祝福猫视频》创作了一个视频，推荐你来试试";

        msg.thumbData = bmpToByteArray(thumb, true);

        mReq = new SendMessageToWX.Req();

        L.INSTANCE.e("ddddddd","key=="+url);

        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        api.sendReq(mReq);
    }

    /**
     * Like shareWXWorks, but the caller gives the shown title and the description (WorksActivity
     * fills in defaults built from the nickname and the template title). title is the template
     * title, used only in the log.
     */
    public void shareWXWorks2(int type, String url, String title, String showTitle, String description, Bitmap thumb) {

        ChechVersionIsSupport();
        L.INSTANCE.e("ddddddd","key=="+url+" title=="+title);
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        // showTitle and description go out exactly as given, with no tags added; thumb is recycled
        // by bmpToByteArray.
        msg.title = showTitle;
        msg.description = description;

        msg.thumbData = bmpToByteArray(thumb, true);

        mReq = new SendMessageToWX.Req();

        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        api.sendReq(mReq);
    }

    /**
     * Decodes a resource, subsampled so that its shorter side lands near 100 pixels, using two
     * passes over the same Options object.
     */
    public  Bitmap decodebitmap(Context context,int resID){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;//设置为true代表把bitmap对象设置为空，但是可以得到原始图片的高宽信息

        // With inJustDecodeBounds set, this pass allocates no pixels and returns null; it only
        // fills outWidth and outHeight.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resID, opt);
        //得到真正bitmap对象的高宽
        int realW = opt.outWidth;
        int realH = opt.outHeight;
        L.INSTANCE.e("czy","--------图片真实高度"+realH+"宽度"+ realW);

        //定义我们要改变到的比例（我压缩的是100）
        float changH = 100f;
        // The shorter side sets the ratio, so neither side drops much below 100 before the decoder
        // rounds.
        int minimum = realH>realW?realW:realH;

        //计算压缩率，比如，原图是1000*500 ，我们要压缩到100*100，就按照最小的压缩，500/100 = 5
        int ts =(int) minimum/(int)changH;
        //如果图片本身太小，比定义小就不压缩了
        if(ts<=0){
            ts=1;
        }
        // Example: a 640x480 image gives minimum 480, so ts is 4 and the result is 160x120; a ts
        // of 3 is rounded down by the decoder to the power of two 2.
        opt.inSampleSize=ts;

        //这次真正解码出图片
        opt.inJustDecodeBounds = false;
        // inJustDecodeBounds must be cleared or this pass would return null too; inSampleSize
        // carries over from the same Options.
        bitmap = BitmapFactory.decodeResource(context.getResources(), resID, opt);
        //这个是压缩后的图片
        int bm = bitmap.getWidth();
        int bm2= bitmap.getHeight();
        L.INSTANCE.e("czy","--------图片缩略图高度"+bm2+"宽度"+ bm);
        return bitmap;
    }
    /**
     * 分享链接和文字
     *
     * @param type             0-朋友圈  1-微信
     * @param title            点击分享触发的标题
     * @param url              点击分享跳转的链接
     * @param description      分享显示的描述
     * @param filename         未使用
     */
    public void shareWX(int type, String title, String url, String description, String filename) {
        ChechVersionIsSupport();
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        // No thumbData is set in this overload, so the card carries only title, description and
        // link.
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;

        mReq = new SendMessageToWX.Req();
        mReq.message = msg;
        // Tags the request with "img" plus the current millisecond time, so this send can be told
        // apart from others.
        mReq.transaction = buildTransaction("img");
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        api.sendReq(mReq);
    }


    /**
     * Shares a video link with a fixed title and description; the thumbnail is forced to 300x300,
     * which stretches non-square images.
     */
    public void  shareVideo(int type,String url ,Bitmap imgurl){
        ChechVersionIsSupport();
        WXVideoObject webpageObject = new WXVideoObject();
        webpageObject.videoUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title =  "来自祝福猫视频的分享";
        msg.description = "发现一个好玩的APP叫《祝福猫视频》,能做各种搞笑的视频，推荐你也试试";

        Bitmap thumb = Bitmap.createScaledBitmap(imgurl, 300, 300, true);
        // bitmap2Bytes aims at 300 bytes by lowering JPEG quality and does not recycle, so imgurl
        // stays usable.
        msg.thumbData = bitmap2Bytes(thumb,300);

        mReq = new SendMessageToWX.Req();
        // The prefix is "webpage" even though a video object is sent.
        mReq.transaction = buildTransaction("webpage");
        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        api.sendReq(mReq);
    }

    /**
     * Link share with a caller-chosen title, description and thumbnail; the thumbnail is handled
     * as in shareVideo.
     */
    public void shareWX(int type, String title, String url, String description, Bitmap imgurl) {
        ChechVersionIsSupport();
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;

        Bitmap thumb = Bitmap.createScaledBitmap(imgurl, 300, 300, true);
        msg.thumbData = bitmap2Bytes(thumb,300);

        mReq = new SendMessageToWX.Req();
        mReq.transaction = buildTransaction("webpage");
        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        api.sendReq(mReq);
    }

    /**
     * Encodes as JPEG and steps quality down by 10 until the bytes fit maxSize.
     */
    public static byte[] bitmap2Bytes(Bitmap bm, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // Trace: the first pass writes at 100, then the loop writes at 100 again, then 90, 80 and
        // on to 20; when options reaches 10 the loop stops, so 20 is the lowest quality and the
        // result may still exceed maxSize.
        while (baos.toByteArray().length > maxSize) {
            if (options == 10) {
                break;
            }
            // reset is needed because compress appends to the stream; without it each try would be
            // added after the last one.
            baos.reset();//重置baos即清空baos
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);//把压缩后的数据存放到baos中
            options -= 10;
        }

        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * E.g. "img" at millisecond time 12345 gives "img12345", and a null type gives just the
     * digits; two calls within one millisecond get the same tag.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Link share whose thumbnail is a drawable resource id, decoded at full size and then
     * square-cropped by bmpToByteArray.
     */
    public void shareWX(int type, String title, String url, int image) {
        ChechVersionIsSupport();
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = "我在《祝福猫视频》发现了一个视频可以将内容换成自己的图片，推荐你来试试";

        // Unlike decodebitmap, this decode uses no subsampling, so a large resource is decoded at
        // full size.
        Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), image);
        msg.thumbData = bmpToByteArray(thumb, true);

        mReq = new SendMessageToWX.Req();
        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }

        api.sendReq(mReq);
    }

    /**
     * Shares the bitmap itself as an image message, with no title, description or thumbnail.
     */
    public void shareWX(int type, Bitmap bm, int width, int height) {
        ChechVersionIsSupport();
        WXImageObject localizedImg = new WXImageObject(bm);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = localizedImg;


        mReq = new SendMessageToWX.Req();
        mReq.message = msg;
        switch (type) {
            case 0:
                mReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 1:
                mReq.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        L.INSTANCE.d("ddddddddd","api=="+api);
        api.sendReq(mReq);
        L.INSTANCE.d("ddddddddd","api222=="+api);
    }


    /**
     * Encodes the whole bitmap as PNG with no crop, unlike bmpToByteArray.
     */
    public static byte[] bmpToByteArray2(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // After recycling, bmp must not be used by the caller again.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 把图片裁成左上角的正方形后转为PNG字节数组
     *
     * @param needRecycle
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        //取宽高中较小的一边作为正方形边长
        int w,h;
        // Example: 400 wide by 300 high gives w = h = 300, so the right 100 columns are cut off.
        if(bmp.getHeight()>bmp.getWidth()){
            w=bmp.getWidth();
            h=bmp.getWidth();
        }else {
            w=bmp.getHeight();
            h=bmp.getHeight();
        }

        //创建输出图像
        Bitmap output = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
        //创建画布
        Canvas canvas = new Canvas(output);
        // The same source and target rect copy pixels one to one with no scaling; the RGB_565
        // output has no alpha, so transparent areas come out black.
        canvas.drawBitmap(bmp,
                new Rect(0,0,w,h),
                new Rect(0,0,w,h),null);
        // The source is no longer needed once it is drawn; after recycling, the caller's bitmap
        // can't be drawn again.
        if (needRecycle) {
            bmp.recycle();
        }


        //转化为byte数组
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        //100表示不进行压缩
        output.compress(Bitmap.CompressFormat.PNG,100,baos);
        //释放资源
        output.recycle();

        byte[] result=baos.toByteArray();
        try{
            baos.close();
        }catch(Exception e){
            w=bmp.getHeight();
            h=bmp.getHeight();
        }
        return result;
    }

    /**
     * Sends the URIs as one multi-image share to a fixed activity class in package com.tencent.mm,
     * wrapped in a system chooser.
     */
    public static void shareImages(Context context, ArrayList<Uri> fileUri) {
        Intent intent = new Intent();//实例化Intent
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("image/*");//分享文件
        // The component pins the intent to that one class, so only that screen can receive it.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));

        context.startActivity(Intent.createChooser(intent, "分享图片"));//调用系统的分享
    }

    /**
     * The same multi-image send, aimed at a fixed activity in package com.tencent.mobileqq.
     */
    public static void shareImagesQQ(Context context, ArrayList<Uri> fileUri) {
        Intent intent = new Intent();//实例化Intent
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("image/*");//分享文件
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));

        context.startActivity(Intent.createChooser(intent, "分享图片"));//调用系统的分享
    }

    /**
     * Restricted by setPackage rather than by a component, so any activity in that package that
     * accepts multiple images may take it.
     */
    public static void shareImagesWB(Context context, ArrayList<Uri> fileUri) {
        Intent intent = new Intent();//实例化Intent
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("image/*");//分享文件
        intent.setPackage("com.sina.weibo");

       context.startActivity(Intent.createChooser(intent, "分享图片"));//调用系统的分享
    }

    /**
     * Shares one fixed text link through the chooser to any app that takes plain text; unlike the
     * image helpers, no NEW_TASK flag is added.
     */
    public static void shareImagesWBTxt(Context context) {
        Intent intent = new Intent();//实例化Intent
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "https://www.baidu.com/index.php?tn=56060048_4_pg&ch=16");

        intent.setType("text/plain");//分享文本

        context.startActivity(Intent.createChooser(intent, "分享网址"));//调用系统的分享
    }

    /**
     * Multi-image send to the timeline-share activity in package com.tencent.mm.
     */
    public static void shareImagesH(Context context, ArrayList<Uri> fileUri, String message) {
        Intent intent = new Intent();//实例化Intent
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("image/*");//分享文件
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        // The message rides under the extra key "Kdescription" for the receiving activity to read.
        intent.putExtra("Kdescription", message);

        context.startActivity(Intent.createChooser(intent, "分享图片"));//调用系统的分享
    }

    public static void shareFriend(Context context, ArrayList<Uri> fileUri,String message){
    }

    /**
     * With no package or component set, the chooser lists every app that accepts multiple images.
     */
    public static void shareImagesSys(Context context, ArrayList<Uri> fileUri) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUri);
        //设置发送图片的类型
        intent.setType("image/*");
        //开始Activity
        context.startActivity(Intent.createChooser(intent,"多文件分享"));
    }


    /**
     * Asks WeChat for user authorization; the answer does not come back to this method.
     */
    public void loginWX(){
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for profile access; state is sent back in the auth response, so the
        // handler can match it to this request.
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";
        L.INSTANCE.e("dddddd", "微信登录");
        api.sendReq(req);
    }
    // 检查是否安装微信以及微信版本是否支持
    private boolean ChechVersionIsSupport() {
        // A reported level of 0 triggers the not-installed toast; nothing else is stopped here.
        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion == 0) {
            Toast.makeText(mContext, "未发现微信", Toast.LENGTH_SHORT).show();
        }
        // Queries the level again and reports whether it reaches the fixed minimum.
        return api.getWXAppSupportAPI() >= 0x22000001;
    }
    /**
     * Passes an incoming intent to the SDK, which calls handleListener's callbacks for any request
     * or response the intent carries.
     */
    public void handleIntent(Intent data, IWXAPIEventHandler handleListener) {
        api.handleIntent(data, handleListener);
    }

}
