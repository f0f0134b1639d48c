/*
 * AES-encrypts and decrypts byte arrays with one fixed key and mirrors a directory tree of
 * encrypted files. The static block builds the key bytes and creates the output folder, relative
 * to the working directory, before any method runs.
 */
package com.midevo.ieileen.app.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FileEncodeUtil {

    private static byte[] keybyte;
    private static String key = "YOUR_AES_KEY_16B";
    private static String encodedFileFold = "encoded";

    static {
        File file = new File(encodedFileFold);
        // Uses the platform default charset. AES accepts only a 16, 24 or 32 byte key, otherwise
        // init throws.
        keybyte = key.getBytes();
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * 加密
     */
    public static byte[] encode(byte[] srcByte) {

        // Returns null if cipher setup or encryption throws, and decode does the same. decode uses
        // the same key and reverses encode.
        byte[] raw = keybyte;
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;
        byte[] desByte = null;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            desByte = cipher.doFinal(srcByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desByte;
    }

    /**
     * 解密
     */
    public static byte[] decode(byte[] srcByte) {
        byte[] raw = keybyte;
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;
        byte[] desByte = null;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            desByte = cipher.doFinal(srcByte);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return desByte;
    }

    /**
     * fold must be a directory, because listFiles gives null otherwise. Subfolders are handled by
     * recursion.
     */
    public static void encryptAllFile(File fold) throws Exception {
        File file = new File(encodedFileFold + "/" + fold.getPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] files = fold.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                encryptAllFile(files[i]);
            } else {
                FileInputStream fis = new FileInputStream(files[i]);
                // available() is taken as the whole file size, and the file is read into memory in
                // one call.
                byte[] srcBytes = new byte[fis.available()];
                fis.read(srcBytes);
                byte[] descBytes = encode(srcBytes);
                FileOutputStream fos = new FileOutputStream(encodedFileFold+"/"+files[i]);
                fos.write(descBytes);
                fis.close();
                fos.close();
            }
        }
    }
}
