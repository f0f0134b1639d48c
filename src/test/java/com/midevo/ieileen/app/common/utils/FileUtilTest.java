/*
 * Checks how unzipped packs in the SD-card folder take the place of the files shipped in assets,
 * and how the picture service decides which packs to fetch. runPicService writes a config into the
 * app's files folder that describes four packs, each with an app version range, a pack version and
 * a download URL, and then runs the service. The tests read the image through FileUtil, which
 * gives the SD-card copy when one exists and the asset otherwise. Further tests cover unzipping
 * into a target folder, refusing an entry that leads outside it, a missing zip, a missing file,
 * and encoding a folder tree.
 */
package com.midevo.ieileen.app.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midevo.ieileen.app.App;
import com.midevo.ieileen.app.TestSupport;
import com.midevo.ieileen.app.common.service.DownloadPicIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unzipping packs over the SD-card folder, and the SD-card-then-assets lookup that makes them replace the shipped files. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private Context context;
    private DBHelper db;

    @Before
    public void setUp() {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        // DBHelper is a shared instance, so pack versions stored in one test carry over into the
        // next.
        db = DBHelper.getInstance(context);
        // Without the unzipped image, each test first sees only the shipped asset.
        new File(App.SDCARD_PATH + "main/share.png").delete();
    }

    /**
     * Reads the stream to its end and closes it, also when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /**
     * Builds one pack entry: min and max bound the app versions it applies to, version is the
     * pack's own version, and both the download name and the URL come from name.
     */
    private static JSONObject pack(int min, int max, int version, String name) throws Exception {
        return new JSONObject().put("min", min).put("max", max).put("version", version).put("downloadName", name + ".zip")
                .put("downloadUrl", "http://media.example/pack/iEileen/android/img_pack/" + name + ".zip");
    }

    /**
     * Only the main pack's version changes between calls; the manuscript and gallery entries carry
     * app ranges 2 to 9 and 0 to 0, which the test expects to be skipped.
     */
    private void runPicService(int mainVersion) throws Exception {
        JSONObject data = new JSONObject().put("main", pack(1, 1, mainVersion, "main_v2"))
                .put("manuscript", pack(2, 9, 9, "Lust_v1.1.1")).put("gallery", pack(0, 0, 9, "tanLust_v1.1.1"))
                .put("marshal", pack(2, 9, 9, "update"));
        // The data object is stored as a string inside the update_json field, not as nested JSON.
        Files.write(new File(context.getFilesDir(), "avos_config.json").toPath(), new JSONObject()
                .put("update_json", new JSONObject().put("data", data).toString()).toString().getBytes(StandardCharsets.UTF_8));
        TestSupport.handleIntent(DownloadPicIntentService.class);
    }

    @Test
    public void newerPackForThisVersionReplacesTheShippedFileOnce() throws Exception {
        // the database helper outlives a test: start from version 1 of the main pack
        db.updateDownloadPicInfo(1, 1);
        // Both candidate images are read so the comparisons below can tell which source FileUtil
        // returned.
        byte[] shipped = read(context.getAssets().open("main/share.png"));
        byte[] packed = Files.readAllBytes(new File("stubs/packs/main_v2/main/share.png").toPath());
        // Before the service runs there is no SD-card copy, so the lookup falls back to the asset.
        assertFalse(FileUtil.isExists("main/share.png"));
        assertArrayEquals(shipped, read(FileUtil.getFileInputStream(context, "main/share.png")));

        // Pack version 2 is newer than the stored 1, so the main pack is fetched and unzipped over
        // the SD-card folder.
        runPicService(2);
        assertTrue(FileUtil.isExists("main/share.png"));
        assertArrayEquals(packed, read(FileUtil.getFileInputStream(context, "main/share.png")));
        // The stored version read back has been raised to 2, and the next run compares against it.
        assertEquals(2, db.getDownloadPicVersion(context, 1, db.getReadableDatabase()));
        // packs whose app version range excludes this app are skipped
        assertFalse(new File(App.SDCARD_PATH + "lust").exists());
        assertFalse(new File(App.SDCARD_PATH + "tanLust").exists());

        // the stored version is not older, so nothing is fetched again
        new File(App.SDCARD_PATH + "main/share.png").delete();
        // The offered version equals the stored one, so nothing may be fetched; that is why the
        // deleted copy stays missing and the asset is served.
        runPicService(2);
        assertFalse(FileUtil.isExists("main/share.png"));
        assertArrayEquals(shipped, read(FileUtil.getFileInputStream(context, "main/share.png")));
    }

    @Test
    public void unzipWritesOnlyInsideTheTargetFolder() throws Exception {
        // The target folder exists before unzipping, and the zip sits beside it rather than inside
        // it.
        File dir = new File(App.SDCARD_PATH + "ziptest/");
        dir.mkdirs();
        File zip = new File(App.SDCARD_PATH + "ziptest.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry followed by a file in it makes the unzip create a nested folder.
            out.putNextEntry(new ZipEntry("a/"));
            out.putNextEntry(new ZipEntry("a/b.txt"));
            out.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        // After the unzip, the nested file is read back through FileUtil by its path relative to
        // the SD-card folder.
        assertTrue(FileUtil.unzipFile(dir.getPath() + "/", zip.getPath()));
        assertEquals("inside", new String(read(FileUtil.getFileInputStream(context, "ziptest/a/b.txt")), StandardCharsets.UTF_8));

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry that climbs one folder up would land beside the target folder; the whole
            // unzip must then report false and leave no such file.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(FileUtil.unzipFile(dir.getPath() + "/", zip.getPath()));
        assertFalse(FileUtil.isExists("escaped.txt"));

        // A zip that does not exist gives false instead of an exception, and a file found in
        // neither place gives a null stream.
        assertFalse(FileUtil.unzipFile(dir.getPath() + "/", App.SDCARD_PATH + "missing.zip"));
        assertNull(FileUtil.getFileInputStream(context, "ziptest/missing.txt"));
    }

    @Test
    public void encryptAllFileWritesEachFileEncodedUnderTheEncodedFolder() throws Exception {
        // Builds a one-file tree; encryptAllFile is expected to write each file's encoded copy at
        // the same relative path under an encoded folder in the working directory, and decode must
        // give back the plain bytes.
        File fold = new File("target/encrypt/a");
        fold.mkdirs();
        Files.write(new File(fold, "b.txt").toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        FileEncodeUtil.encryptAllFile(new File("target/encrypt"));
        File out = new File("encoded/target/encrypt/a/b.txt");
        try {
            assertEquals("plain", new String(FileEncodeUtil.decode(Files.readAllBytes(out.toPath())), StandardCharsets.UTF_8));
        } finally {
            // Deletes the output file and then each parent up the relative path to encoded;
            // File.delete fails on a non-empty folder, so a folder that still holds other files
            // stays.
            for (File f = out; f != null; f = f.getParentFile()) {
                f.delete();
            }
        }
    }
}
