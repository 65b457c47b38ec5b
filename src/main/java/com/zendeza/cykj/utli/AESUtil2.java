/*
 * Encrypts and decrypts with AES in CBC mode, deriving the key and IV from strings by padding them
 * with spaces and cutting them to a fixed length. The byte-level methods do the cipher work. The
 * String wrappers convert text to UTF-8 bytes and turn the result into Base64 or into a
 * one-char-per-byte ISO-8859-1 string. The Base64 and no-key variants use the class's own key and
 * IV constants. Failures inside the two byte-level cipher methods are printed and returned as
 * null.
 */
package com.zendeza.cykj.utli;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil2 {

    private static final String password = "YOUR_AES_KEY";
    private static final String iv = "YOUR_AES_IV";
    private static final String CipherMode = "AES/CBC/PKCS7Padding";

    //根据传进来的字符串生成key
    private static SecretKeySpec createKey(String password) {
        // A null password is treated as empty. The text is padded with spaces to 32 chars and cut
        // to 32, so "abc" becomes "abc" plus 29 spaces, which gives 32 bytes for ASCII input and
        // so an AES-256 key.
        if (null == password)
            password = "";
        StringBuffer sb = new StringBuffer();
        sb.append(password);
        while (sb.length() < 32) {
            sb.append(" ");
        }
        password = sb.substring(0, 32);

        byte[] data = null;
        try {
            data = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SecretKeySpec key = new SecretKeySpec(data, "AES");
        return key;
    }

    //根据传进来的字符串生成向量iv
    private static IvParameterSpec createIV(String password) {
        if (null == password)
            password = "";
        // This uses the same padding as createKey but to 16 chars, the AES block size that CBC
        // needs for its IV. Longer input is cut to its first 16 chars.
        StringBuffer sb = new StringBuffer(16);
        sb.append(password);
        while (sb.length() < 16) {
            sb.append(" ");
        }
        password = sb.substring(0, 16);

        byte[] data = null;
        try {
            data = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        IvParameterSpec iv = new IvParameterSpec(data);
        return iv;
    }

    //输入byte，输出byte
    public static byte[] encryptByte2Byte(byte[] clearBytes, String aespassword, String aesiv) {
        try {
            SecretKeySpec skeySpec = createKey(aespassword);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, createIV(aesiv));
            byte[] encrypted = cipher.doFinal(clearBytes);
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //输入明文String，输出密文String
    public static String encryptString2String(String clearText) {
        byte[] byte_aespassword = null;
        try {
            byte_aespassword = clearText.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] encrypted = encryptByte2Byte(byte_aespassword, password, iv);
        // ISO-8859-1 maps each byte to one char and back without loss, which is what lets
        // decryptString2Byte recover the exact ciphertext bytes.
        return new String(encrypted, Charset.forName("ISO-8859-1"));
    }

    //输入明文String，输出Base64加密String
    public static String encryptString2Base64(String clearText) {

        byte[] byte_aespassword = null;
        try {
            byte_aespassword = clearText.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] encrypted = encryptByte2Byte(byte_aespassword, password, iv);

        // Base64.DEFAULT output may contain line breaks, and decoding with the same flag accepts
        // them.
        return new String(Base64.encode(encrypted, Base64.DEFAULT));
    }

    //输入byte，输出byte
    public static byte[] decryptByte2Byte(byte[] encrypted, String aespassword, String aesiv) {
        try {
            SecretKeySpec skeySpec = createKey(aespassword);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, createIV(aesiv));
            byte[] decrypted = cipher.doFinal(encrypted);
            return decrypted;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //输入String，输出byte
    public static byte[] decryptString2Byte(String Str, String aespassword, String aesiv) {

        byte[] byte_Str = null;
        try {
            // This must use ISO-8859-1 to mirror encryptString2String; UTF-8 would alter bytes at
            // or above 0x80.
            byte_Str = Str.getBytes("ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptByte2Byte(byte_Str, aespassword, aesiv);
    }

    //输入Base64加密String，输出byte
    public static byte[] decryptBase642BytedecryptBase642Byte(String cipherText) {

        byte[] byte_cipherText = null;
        try {
            byte_cipherText = Base64.decode(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptByte2Byte(byte_cipherText, password, iv);
    }

    //输入byte，输出String
    public static String decryptByte2String(byte[] encrypted, String aespassword, String aesiv) {
        byte decrypted[] = decryptByte2Byte(encrypted, aespassword, aesiv);
        // The plaintext is decoded with the platform default charset, not the UTF-8 named
        // explicitly in the encrypt methods.
        return decrypted == null ? null : new String(decrypted);
    }

    //输入Base64加密String，输出String
    public static String decryptBase642String(String cipherText) {
        // Base64.decode runs outside any try here, so malformed input throws instead of returning
        // null.
        return decryptByte2String(Base64.decode(cipherText, Base64.DEFAULT), password, iv);
    }

}
