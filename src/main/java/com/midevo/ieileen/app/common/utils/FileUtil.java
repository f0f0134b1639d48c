/*
 * Copies a bundled asset onto storage under App.SDCARD_PATH and extracts it there as a zip.
 * Readers then prefer the extracted file and fall back to the asset.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;

import com.midevo.ieileen.app.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    private Context context;
    private String assetName;

    public FileUtil(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    public void copyAndUnzipFile() throws IOException {
        // The copy must finish first, because the unzip reads that copied file. unzipFile's
        // boolean result is not checked here.
        String zipFilePath = copyAssetToSdcard();
        String targetPath = App.SDCARD_PATH;
        unzipFile(targetPath, zipFilePath);
    }

    public String copyAssetToSdcard() throws IOException {
        // Paths are joined by plain concatenation, so App.SDCARD_PATH must end with a separator.
        String outFileName = App.SDCARD_PATH + assetName;
        OutputStream myOutput = new FileOutputStream(outFileName);
        InputStream myInput = context.getAssets().open(assetName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
        return outFileName;
    }

    /**
     * Returns true only if every entry was extracted. Any exception gives false and can leave
     * earlier entries on disk.
     */
    public static boolean unzipFile(String targetPath, String unZipfileName) {
        boolean isSuccess = false;
        byte[] buf = new byte[8192];
        File dirFile = null;
        new File(targetPath);
        FileOutputStream fileOut = null;
        int readedBytes;

        try {
            @SuppressWarnings("resource")
            ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipfileName)));

            String basePath = new File(targetPath).getCanonicalPath();
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                szName = zipEntry.getName();
                dirFile = new File(targetPath + szName);
                String entryPath = dirFile.getCanonicalPath();
                // Compares canonical paths. Example: with target "/sd/app/", the entry "../x"
                // resolves outside the target, throws, and the method returns false.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + szName);
                }
                if (!zipEntry.isDirectory()) {
                    // The parent folder is not created here, so it must already exist, for example
                    // from an earlier directory entry.
                    fileOut = new FileOutputStream(dirFile.getAbsolutePath());
                    while ((readedBytes = zipIn.read(buf)) > 0) {
                        fileOut.write(buf, 0, readedBytes);
                    }
                    fileOut.flush();
                    fileOut.close();

                } else {
                    dirFile.mkdirs();
                }
                zipIn.closeEntry();
            }// end of while

            isSuccess = true;
        } catch (Exception ioe) {
            ioe.printStackTrace();

        }

        return isSuccess;
    }

    public static boolean isExists(String fileName) {
        File file = new File(App.SDCARD_PATH + fileName);
        return file.exists();
    }

    /**
     * Returns the extracted file when present, otherwise the asset of the same name, or null if
     * opening fails.
     */
    public static InputStream getFileInputStream(Context context, String fileName) {
        File file = new File(App.SDCARD_PATH + fileName);
        InputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
            } else {
                fis = context.getAssets().open(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fis;
    }


}
