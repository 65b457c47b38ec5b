/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): what GET and POST requests share: the URL, an
 * optional base URL for a relative one, extra headers, and execute with a SimpleCallBack.
 */
package com.zhouyou.http;

import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.model.HttpHeaders;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;

public abstract class BaseRequest<R extends BaseRequest<R>> {
    final String url;
    final HttpHeaders headers = new HttpHeaders();
    String baseUrl;

    BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return (R) this;
    }

    /** The request to send; called on the worker thread. */
    abstract Request build() throws Exception;

    @SuppressWarnings("unchecked")
    public <T> Disposable execute(SimpleCallBack<T> callBack) {
        EasyHttp http = EasyHttp.getInstance();
        Type type = typeArgument(callBack);
        return http.<Object>call(this::build,
                        (response, emitter) -> emitter.onNext(http.parse(response.body(), type)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> callBack.onSuccess((T) value),
                        e -> callBack.onError(EasyHttp.apiException(e)));
    }

    /** T as the app's subclass of SimpleCallBack<T> gives it. */
    private static Type typeArgument(SimpleCallBack<?> callBack) {
        Class<?> type = callBack.getClass();
        while (type.getSuperclass() != SimpleCallBack.class) {
            type = type.getSuperclass();
        }
        Type superType = type.getGenericSuperclass();
        return superType instanceof ParameterizedType
                ? ((ParameterizedType) superType).getActualTypeArguments()[0] : Object.class;
    }
}
