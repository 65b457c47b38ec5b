/*
 * All requests share one client. Both check requests go through enqueue, which turns a transport
 * failure, a non-2xx status or a failed read into onError and otherwise passes the whole body text
 * to onSuccess. Downloads are kept in a map keyed by URL from the moment the call is made until it
 * ends. cancelDownload looks calls up there, and a second download of the same URL replaces the
 * earlier entry.
 */
package com.zendeza.cykj.http

import com.google.gson.Gson
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * XUpdate's network layer over OkHttp. The update check sends the params in the query (GET) or as
 * a JSON body (POST); a reply outside 2xx is an error. The APK is saved to path/fileName, with
 * progress on each whole percent, and a running download can be cancelled by its URL. Callbacks
 * come on OkHttp's threads.
 */
class OKHttpUpdateHttpService : IUpdateHttpService {
    private val client = OkHttpClient()
    /**
     * The map is written on the caller's thread and cleared on OkHttp's threads, hence a
     * concurrent map.
     */
    private val downloads = ConcurrentHashMap<String, Call>()

    override fun asyncGet(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        val builder = HttpUrl.get(url).newBuilder()
        for ((key, value) in params) {
            builder.addQueryParameter(key, value.toString())
        }
        enqueue(Request.Builder().url(builder.build()).build(), callBack)
    }

    override fun asyncPost(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(params))
        enqueue(Request.Builder().url(url).post(body).build(), callBack)
    }

    private fun enqueue(request: Request, callBack: IUpdateHttpService.Callback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callBack.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Throwing here sends a non-2xx reply into the same catch as a failed
                        // read, so onError gets it, and use still closes the response.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code()} ${it.message()}")
                        callBack.onSuccess(it.body()!!.string())
                    }
                } catch (e: IOException) {
                    callBack.onError(e)
                }
            }
        })
    }

    override fun download(url: String, path: String, fileName: String, callback: IUpdateHttpService.DownloadCallback) {
        val call = client.newCall(Request.Builder().url(url).build())
        downloads[url] = call
        callback.onStart()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloads.remove(url)
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val file = File(path, fileName)
                try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code()} ${it.message()}")
                        val body = it.body()!!
                        // contentLength is -1 when the server sends no length; then total > 0
                        // fails, so no progress is reported, but the file is still written.
                        val total = body.contentLength()
                        file.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(8192)
                                var read = 0L
                                var percent = -1L
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n == -1) break
                                    output.write(buffer, 0, n)
                                    read += n
                                    // Progress fires only when the whole percent changes. For
                                    // example, with total 1,000,000 and full 8192-byte reads, the
                                    // first read gives 0, which differs from -1 and is reported.
                                    // The second read, at 16384 bytes, gives 1 and reports again.
                                    if (total > 0 && read * 100 / total != percent) {
                                        percent = read * 100 / total
                                        callback.onProgress(read.toFloat() / total, total)
                                    }
                                }
                            }
                        }
                    }
                    // This runs only after use has closed both streams and the response, so the
                    // file is complete on disk.
                    callback.onSuccess(file)
                } catch (e: IOException) {
                    // A partly written file is removed before the error is reported.
                    file.delete()
                    callback.onError(e)
                } finally {
                    // The entry is cleared on every outcome of the response, so cancelDownload
                    // finds nothing for a URL whose download has ended.
                    downloads.remove(url)
                }
            }
        })
    }

    override fun cancelDownload(url: String) {
        // remove returns null for an unknown or finished URL, and then nothing is cancelled.
        downloads.remove(url)?.cancel()
    }
}
