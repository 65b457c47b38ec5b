/*
 * Application subclass that publishes itself in a static field on creation and lazily builds one
 * shared HTTP caching proxy for video URLs.
 */
package com.zendeza.editvideo;

import android.content.Context;

import com.zendeza.editor.utlis.MyFileNameGenerator;
import com.danikula.videocache.HttpProxyCacheServer;
import com.example.cj.videoeditor.GLAlication;

public class CApp extends GLAlication {
    public static CApp application;
    HttpProxyCacheServer proxy = null;

    public static HttpProxyCacheServer getProxy() {
        // Creates the proxy on the first call and reuses it after that. application is set in
        // onCreate, so a call before then fails on a null reference.
        return application.proxy == null ? (application.proxy = application.newProxy(application)) : application.proxy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    HttpProxyCacheServer newProxy(Context context){
        return new HttpProxyCacheServer.Builder(context)
                .maxCacheSize(1024 * 1024 * 1024)       // 1 Gb for cache
                .fileNameGenerator(new MyFileNameGenerator())
                .build();
    }
}
