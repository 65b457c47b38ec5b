/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the global HTTP settings and the entry points
 * get/post/downLoad. Requests go through OkHttp on RxJava's io scheduler; replies reach the
 * callbacks on the Android main thread, and the Disposable that execute returns cancels the call.
 * A relative URL is resolved against the request's baseUrl, else the global one. Every request
 * carries the common params (added to the URL query) and the common headers, then its own headers.
 * A failed connection is tried again up to retryCount times, waiting retryDelay ms plus
 * retryIncreaseDelay ms more on each further try. No response cache is kept (CacheMode has only
 * NO_CACHE), so the cache settings change nothing.
 */
package com.zhouyou.http;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zhouyou.http.cache.converter.IDiskConverter;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.model.HttpHeaders;
import com.zhouyou.http.model.HttpParams;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;

public final class EasyHttp {
    static final Gson GSON = new Gson();
    private static final EasyHttp INSTANCE = new EasyHttp();

    private final HttpHeaders commonHeaders = new HttpHeaders();
    private final HttpParams commonParams = new HttpParams();
    private final List<Converter.Factory> converterFactories = new CopyOnWriteArrayList<>();
    private String logTag = "EasyHttp";
    private boolean debug;
    private String baseUrl;
    private long readTimeOut = 60000L;
    private long writeTimeOut = 60000L;
    private long connectTimeout = 60000L;
    private int retryCount;
    private int retryDelay;
    private int retryIncreaseDelay;
    private OkHttpClient client;

    private EasyHttp() {
    }

    public static void init(Application app) {
        // Nothing to set up: the OkHttp client is built from the settings on the first request.
    }

    public static EasyHttp getInstance() {
        return INSTANCE;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static DownloadRequest downLoad(String url) {
        return new DownloadRequest(url);
    }

    public EasyHttp debug(String tag, boolean isDebug) {
        logTag = tag;
        debug = isDebug;
        return this;
    }

    public synchronized EasyHttp setReadTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        client = null;
        return this;
    }

    public synchronized EasyHttp setWriteTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        client = null;
        return this;
    }

    public synchronized EasyHttp setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        client = null;
        return this;
    }

    public EasyHttp setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public EasyHttp setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public EasyHttp setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public EasyHttp setRetryIncreaseDelay(int retryIncreaseDelay) {
        this.retryIncreaseDelay = retryIncreaseDelay;
        return this;
    }

    public EasyHttp setCacheMode(CacheMode cacheMode) {
        return this;
    }

    public EasyHttp setCacheTime(long cacheTime) {
        return this;
    }

    public EasyHttp setCacheDiskConverter(IDiskConverter converter) {
        return this;
    }

    public EasyHttp setCacheMaxSize(long maxSize) {
        return this;
    }

    public EasyHttp setCacheVersion(int cacheVersion) {
        return this;
    }

    /** Factories asked, in order, to parse bodies into a callback's type other than String. */
    public EasyHttp addConverterFactory(Converter.Factory factory) {
        converterFactories.add(factory);
        return this;
    }

    public EasyHttp addCommonHeaders(HttpHeaders headers) {
        synchronized (commonHeaders) {
            commonHeaders.put(headers);
        }
        return this;
    }

    public EasyHttp addCommonParams(HttpParams params) {
        synchronized (commonParams) {
            commonParams.urlParamsMap.putAll(params.urlParamsMap);
        }
        return this;
    }

    /** A request to url with the common params and headers, then the request's own headers. */
    Request.Builder newRequest(String url, String requestBaseUrl, HttpHeaders headers) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            httpUrl = HttpUrl.get(requestBaseUrl != null ? requestBaseUrl : baseUrl).resolve(url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        HttpHeaders all = new HttpHeaders();
        synchronized (commonParams) {
            for (Map.Entry<String, String> param : commonParams.urlParamsMap.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        synchronized (commonHeaders) {
            all.put(commonHeaders);
        }
        all.put(headers);
        Headers.Builder headersBuilder = new Headers.Builder();
        for (Map.Entry<String, String> header : all.headersMap.entrySet()) {
            // Device and operator names may hold non-ASCII text.
            headersBuilder.addUnsafeNonAscii(header.getKey(), header.getValue());
        }
        return new Request.Builder().url(urlBuilder.build()).headers(headersBuilder.build());
    }

    /**
     * Sends the request made by request (on the subscribing thread) and hands the successful
     * response to reader. Failures go to onError unless the subscriber has already disposed.
     */
    <V> Observable<V> call(Callable<Request> request, Reader<V> reader) {
        return Observable.create(emitter -> {
            try {
                Request built = request.call();
                log("--> " + built.method() + " " + built.url());
                try (Response response = send(built, emitter)) {
                    log("<-- " + response.code() + " " + built.url());
                    if (!response.isSuccessful()) {
                        throw new ApiException(response.code(),
                                "HTTP " + response.code() + " " + response.message(), null);
                    }
                    reader.read(response, emitter);
                }
                emitter.onComplete();
            } catch (Throwable e) {
                emitter.tryOnError(e);
            }
        });
    }

    private Response send(Request request, ObservableEmitter<?> emitter)
            throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            Call call = client().newCall(request);
            emitter.setCancellable(call::cancel);
            try {
                return call.execute();
            } catch (IOException e) {
                if (emitter.isDisposed() || attempt >= retryCount) {
                    throw e;
                }
                log("retry " + (attempt + 1) + " after " + e);
                Thread.sleep(retryDelay + (long) attempt * retryIncreaseDelay);
            }
        }
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }

    /** The body as type: the text itself for String, else through the converters or Gson. */
    Object parse(ResponseBody body, Type type) throws IOException, ApiException {
        if (type == String.class) {
            return body.string();
        }
        try {
            Object value = null;
            boolean converted = false;
            for (Converter.Factory factory : converterFactories) {
                Converter<ResponseBody, ?> converter =
                        factory.responseBodyConverter(type, new Annotation[0], null);
                if (converter != null) {
                    value = converter.convert(body);
                    converted = true;
                    break;
                }
            }
            if (!converted) {
                value = GSON.fromJson(body.charStream(), type);
            }
            if (value == null) {
                throw new ApiException(-2, "empty body", null);
            }
            return value;
        } catch (JsonParseException e) {
            throw new ApiException(-2, e.getMessage(), e);
        }
    }

    static ApiException apiException(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        return new ApiException(-1, e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    private void log(String message) {
        if (debug) {
            Log.i(logTag, message);
        }
    }

    interface Reader<V> {
        void read(Response response, ObservableEmitter<V> emitter) throws Exception;
    }
}
