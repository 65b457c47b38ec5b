/*
 * Stand-in for XUpdate (com.xuexiang.xupdate): app update checks.
 * XUpdate.get() holds the settings and init(application) stores the application.
 * XUpdate.newBuild(context).updateUrl(url).update() asks the registered IUpdateHttpService for url
 * with the params (GET when isGet(true), else POST) and gives the reply to the registered
 * IUpdateParser. When the entity has an update, a plain dialog on the context (an Activity) offers
 * it; confirming downloads the APK through the service into the app's external cache and opens the
 * package installer. isAutoMode(true) downloads without asking; a forced update has no cancel
 * button. Without supportBackgroundUpdate(true) a progress dialog, which can cancel, shows the
 * download. Failures go to the OnUpdateFailureListener; debug(true) logs each step.
 */
package com.xuexiang.xupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XUpdate {
    private static final String TAG = "XUpdate";
    private static final XUpdate INSTANCE = new XUpdate();

    private final Map<String, Object> params = new LinkedHashMap<>();
    private Application application;
    private boolean debug;
    private boolean wifiOnly;
    private boolean get = true;
    private boolean autoMode;
    private IUpdateParser parser;
    private IUpdateHttpService httpService;
    private OnUpdateFailureListener failureListener;

    private XUpdate() {
    }

    public static XUpdate get() {
        return INSTANCE;
    }

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public XUpdate debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public XUpdate isWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public XUpdate isGet(boolean get) {
        this.get = get;
        return this;
    }

    public XUpdate isAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        return this;
    }

    /** A parameter sent with every update check. */
    public XUpdate param(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public XUpdate setIUpdateParser(IUpdateParser parser) {
        this.parser = parser;
        return this;
    }

    public XUpdate setOnUpdateFailureListener(OnUpdateFailureListener failureListener) {
        this.failureListener = failureListener;
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService httpService) {
        this.httpService = httpService;
        return this;
    }

    public void init(Application application) {
        this.application = application;
    }

    private boolean onWifi() {
        ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void fail(int code, String message) {
        log("failed " + code + ": " + message);
        if (failureListener != null) {
            failureListener.onFailure(new UpdateError(code, message));
        }
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    /** One update check, made by XUpdate.newBuild(context). */
    public static final class Builder {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Context context;
        private String updateUrl;
        private boolean supportBackgroundUpdate;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder supportBackgroundUpdate(boolean supportBackgroundUpdate) {
            this.supportBackgroundUpdate = supportBackgroundUpdate;
            return this;
        }

        public void update() {
            XUpdate x = INSTANCE;
            if (x.wifiOnly && !x.onWifi()) {
                x.fail(UpdateError.CHECK_NO_WIFI, "not on Wi-Fi");
                return;
            }
            IUpdateHttpService.Callback callBack = new IUpdateHttpService.Callback() {
                @Override
                public void onSuccess(String result) {
                    main.post(() -> onReply(result));
                }

                @Override
                public void onError(Throwable throwable) {
                    main.post(() -> x.fail(UpdateError.CHECK_NET_REQUEST, String.valueOf(throwable)));
                }
            };
            x.log("checking " + updateUrl + " " + x.params);
            if (x.get) {
                x.httpService.asyncGet(updateUrl, x.params, callBack);
            } else {
                x.httpService.asyncPost(updateUrl, x.params, callBack);
            }
        }

        private void onReply(String result) {
            XUpdate x = INSTANCE;
            UpdateEntity entity;
            try {
                entity = x.parser.parseJson(result);
            } catch (Exception e) {
                x.fail(UpdateError.CHECK_PARSE, String.valueOf(e));
                return;
            }
            // A null entity, or one without an update, is only logged here. XUpdate itself passes
            // the no-new-version case to the failure listener as an UpdateError, whose code this
            // stub's UpdateError does not define.
            if (entity == null || !entity.isHasUpdate()) {
                x.log("no new version");
                return;
            }
            if (x.autoMode) {
                download(entity);
                return;
            }
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                x.log("new version " + entity.getVersionName() + ", but no screen to offer it on");
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle("发现新版本 " + entity.getVersionName())
                    .setMessage(entity.getUpdateContent())
                    .setCancelable(!entity.isForce())
                    .setPositiveButton("更新", (d, which) -> download(entity));
            if (!entity.isForce()) {
                dialog.setNegativeButton("取消", null);
            }
            dialog.show();
        }

        private void download(UpdateEntity entity) {
            XUpdate x = INSTANCE;
            String url = entity.getDownloadUrl();
            File dir = new File(x.application.getExternalCacheDir(), "xupdate");
            ProgressDialog progress = null;
            if (!supportBackgroundUpdate && context instanceof Activity) {
                progress = new ProgressDialog(context);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(100);
                progress.setCancelable(false);
                progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        (d, which) -> x.httpService.cancelDownload(url));
                progress.show();
            }
            ProgressDialog shown = progress;
            x.httpService.download(url, dir.getPath(), entity.getVersionName() + ".apk",
                    new IUpdateHttpService.DownloadCallback() {
                        @Override
                        public void onStart() {
                            x.log("downloading " + url);
                        }

                        @Override
                        public void onProgress(float progress, long total) {
                            if (shown != null) {
                                main.post(() -> shown.setProgress((int) (progress * 100)));
                            }
                        }

                        @Override
                        public void onSuccess(File file) {
                            main.post(() -> {
                                if (shown != null) {
                                    shown.dismiss();
                                }
                                x.log("downloaded " + file);
                                Intent install = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(file),
                                                "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                x.application.startActivity(install);
                            });
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            main.post(() -> {
                                if (shown != null) {
                                    shown.dismiss();
                                }
                                x.fail(UpdateError.DOWNLOAD_FAILED, String.valueOf(throwable));
                            });
                        }
                    });
        }
    }
}
