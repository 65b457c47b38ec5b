package com.zendeza.editor.utlis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileSizeUtil {

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, the form the server compares against.
     * "" when the file cannot be read.
     */
    public static String getFileMD5(String path) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            L.INSTANCE.e("FileSizeUtil", "getFileMD5 " + path + " " + e);
            return "";
        }
    }
}
