/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): a POST request made by EasyHttp.post(url).
 * The body is multipart/form-data when a file was added (the string params go along as form
 * fields), else the JSON given by upJson/upObject, else the string params form-encoded. Upload
 * progress goes to every ProgressResponseCallBack given with a file, counted over the whole body.
 */
package com.zhouyou.http;

import com.zhouyou.http.body.ProgressResponseCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class PostRequest extends BaseRequest<PostRequest> {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FILE = MediaType.parse("application/octet-stream");

    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> fileKeys = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private final Set<ProgressResponseCallBack> progressCallBacks = new LinkedHashSet<>();
    private String json;

    PostRequest(String url) {
        super(url);
    }

    public PostRequest params(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public PostRequest params(String key, File file, ProgressResponseCallBack callBack) {
        fileKeys.add(key);
        files.add(file);
        if (callBack != null) {
            progressCallBacks.add(callBack);
        }
        return this;
    }

    public PostRequest addFileParams(String key, List<File> files, ProgressResponseCallBack callBack) {
        for (File file : files) {
            params(key, file, callBack);
        }
        return this;
    }

    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    public PostRequest upObject(Object object) {
        json = EasyHttp.GSON.toJson(object);
        return this;
    }

    @Override
    Request build() {
        RequestBody body;
        if (!files.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue());
            }
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                multipart.addFormDataPart(fileKeys.get(i), file.getName(), RequestBody.create(FILE, file));
            }
            body = multipart.build();
        } else if (json != null) {
            body = RequestBody.create(JSON, json);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        }
        if (!progressCallBacks.isEmpty()) {
            // Upload progress here is counted once over the whole request body, and each distinct
            // callback is called once per write, unlike RxEasyHttp, which wraps each file part in
            // its own progress body and reports progress per file.
            body = new ProgressBody(body, progressCallBacks);
        }
        return EasyHttp.getInstance().newRequest(url, baseUrl, headers).post(body).build();
    }

    private static final class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final Set<ProgressResponseCallBack> callBacks;

        ProgressBody(RequestBody body, Set<ProgressResponseCallBack> callBacks) {
            this.body = body;
            this.callBacks = callBacks;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    for (ProgressResponseCallBack callBack : callBacks) {
                        callBack.onResponseProgress(written, total, written == total);
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
