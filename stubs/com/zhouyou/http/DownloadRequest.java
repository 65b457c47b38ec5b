/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): a download made by EasyHttp.downLoad(url), written
 * to savePath/saveName (folders are created; a failed or cancelled download leaves no file).
 * Progress is reported at most every 100 ms, then once more with done=true; contentLength is -1
 * while the server gives no length.
 */
package com.zhouyou.http;

import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.model.HttpHeaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

public class DownloadRequest {
    private static final Object START = new Object();
    private static final long PROGRESS_INTERVAL_NS = 100_000_000L;

    private final String url;
    private String savePath;
    private String saveName;

    DownloadRequest(String url) {
        this.url = url;
    }

    public DownloadRequest savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadRequest saveName(String saveName) {
        this.saveName = saveName;
        return this;
    }

    public Disposable execute(DownloadProgressCallBack<?> callBack) {
        EasyHttp http = EasyHttp.getInstance();
        return http.<Object>call(() -> http.newRequest(url, null, new HttpHeaders()).get().build(),
                        (response, emitter) -> {
                            ResponseBody body = response.body();
                            long total = body.contentLength();
                            long read = 0;
                            long reported = System.nanoTime();
                            File file = new File(savePath, saveName);
                            file.getParentFile().mkdirs();
                            try (InputStream in = body.byteStream();
                                 OutputStream out = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                for (int n; (n = in.read(buffer)) != -1; ) {
                                    out.write(buffer, 0, n);
                                    read += n;
                                    if (System.nanoTime() - reported >= PROGRESS_INTERVAL_NS) {
                                        reported = System.nanoTime();
                                        emitter.onNext(new long[]{read, total, 0});
                                    }
                                }
                            } catch (IOException e) {
                                file.delete();
                                throw e;
                            }
                            if (read > 0) {
                                emitter.onNext(new long[]{read, total < 0 ? read : total, 1});
                            }
                            emitter.onNext(file.getPath());
                        })
                .startWith(START)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event == START) {
                        callBack.onStart();
                    } else if (event instanceof long[]) {
                        long[] progress = (long[]) event;
                        callBack.update(progress[0], progress[1], progress[2] == 1);
                    } else {
                        callBack.onComplete((String) event);
                    }
                }, e -> callBack.onError(EasyHttp.apiException(e)));
    }
}
