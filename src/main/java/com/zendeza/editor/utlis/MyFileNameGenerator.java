/*
 * Names files for the video proxy cache from a URL: a URL whose last dot lies past index 18 keeps
 * its own tail, starting 18 characters before that dot; any other URL becomes an MD5 hash plus a
 * short extension.
 */
package com.zendeza.editor.utlis;

import android.text.TextUtils;

import com.danikula.videocache.ProxyCacheUtils;
import com.danikula.videocache.file.FileNameGenerator;

public class MyFileNameGenerator implements FileNameGenerator {

    private static final int MAX_EXTENSION_LENGTH = 4;

    @Override
    public String generate(String url) {
        String extension = getExtension(url);
        int index = url.lastIndexOf('.');
        // E.g. "/a/long_video_names.mp4" has its last dot at 19, so the name is everything from
        // index 1.
        if (url.length() > 18 && index > 18) {
            return url.substring(index - 18);
        } else {
            String name = ProxyCacheUtils.computeMD5(url);
            return !TextUtils.isEmpty(extension) ? name + "." + extension : name;
        }
    }

    /**
     * Returns the text after the last dot only if no slash follows it and it has at most 4
     * characters, so "a.mp4" gives "mp4".
     */
    private String getExtension(String url) {
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        return dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + MAX_EXTENSION_LENGTH > url.length() ?
                url.substring(dotIndex + 1, url.length()) : "";
    }

}
