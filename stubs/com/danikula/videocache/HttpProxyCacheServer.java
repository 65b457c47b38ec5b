/*
 * Stand-in for AndroidVideoCache (com.danikula.videocache): a local cache of remote videos, with no
 * proxy server. getProxyUrl hands back the file:// URL of the cached copy once the whole file is
 * on disk; before that it starts caching in the background and hands back the original URL.
 * preLoad(url, amount) starts the same background caching; this cache keeps whole files only, so
 * amount is not used. Files live in <external cache>/video-cache (internal cache if there is no
 * external one), named by the FileNameGenerator (MD5 of the URL by default); when the total passes
 * maxCacheSize (512 MB by default) the least recently used files are deleted.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String PARTIAL = ".download";

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Set<String> caching = Collections.synchronizedSet(new HashSet<>());
    private final File cacheRoot;
    private final long maxCacheSize;
    private final FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(File cacheRoot, long maxCacheSize, FileNameGenerator fileNameGenerator) {
        this.cacheRoot = cacheRoot;
        this.maxCacheSize = maxCacheSize;
        this.fileNameGenerator = fileNameGenerator;
    }

    public String getProxyUrl(String url) {
        File file = new File(cacheRoot, fileNameGenerator.generate(url));
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        cache(url, file);
        return url;
    }

    public void preLoad(String url, int amount) {
        File file = new File(cacheRoot, fileNameGenerator.generate(url));
        if (!file.exists()) {
            cache(url, file);
        }
    }

    private void cache(String url, File file) {
        if (!url.startsWith("http://") && !url.startsWith("https://") || !caching.add(url)) {
            return;
        }
        executor.execute(() -> {
            File partial = new File(file.getPath() + PARTIAL);
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                partial.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!partial.renameTo(file)) {
                    throw new IOException("cannot move " + partial + " to " + file);
                }
                trim();
            } catch (IOException e) {
                partial.delete();
                Log.w(TAG, "caching " + url + " failed", e);
            } finally {
                caching.remove(url);
            }
        });
    }

    /** Deletes the least recently used files until the cache fits in maxCacheSize. */
    private synchronized void trim() {
        List<File> files = new ArrayList<>();
        collect(cacheRoot, files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Collections.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.size() && total > maxCacheSize; i++) {
            total -= files.get(i).length();
            files.get(i).delete();
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (!child.getName().endsWith(PARTIAL)) {
                files.add(child);
            }
        }
    }

    public static final class Builder {
        private final File cacheRoot;
        private long maxCacheSize = 512L * 1024 * 1024;
        private FileNameGenerator fileNameGenerator = ProxyCacheUtils::computeMD5;

        public Builder(Context context) {
            File dir = context.getExternalCacheDir();
            cacheRoot = new File(dir != null ? dir : context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheSize, fileNameGenerator);
        }
    }
}
