/*
 * Exercises the LogZipCompress singleton against real files in a JUnit temporary folder. It covers
 * zipping single files and folders, packing log lists into timestamped archives with status codes,
 * and placing SDK logs under a sub-folder. It also covers unzipping and rejecting archive entries
 * that point outside the target. Archive contents are compared as sorted lists of entry names.
 */
package com.yy.mobile.util.log;

import android.support.v4.util.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LogZipCompressTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final LogZipCompress zip = LogZipCompress.getInstance();
    private File logDir;

    @Before
    public void setUp() throws IOException {
        logDir = tmp.newFolder("logs");
        // The log directory is read from LogManager's config rather than passed in, so each test
        // points it at its own fresh folder before compressLogs or compressLogsWithSdk run.
        LogManager.getConfig().logDirectory = logDir.getPath();
    }

    private File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Creating the parent folders lets callers pass nested names such as "sub/b.txt" or
        // "sdk/s.log".
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static List<String> entries(String path) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(path);
        for (ZipEntry e : Collections.list(zipFile.entries())) {
            names.add(e.getName());
        }
        zipFile.close();
        // Sorting makes the comparison independent of the order in which the archive wrote its
        // entries.
        Collections.sort(names);
        return names;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void compressesFileAndFolder() throws Exception {
        File log = write(tmp.getRoot(), "app.2020.log", "a");
        zip.compressFile(log);
        // The archive name keeps the part before the first dot and adds .zip, so "app.2020.log"
        // becomes app.zip beside the source, holding one entry with the full file name.
        assertEquals(Arrays.asList("app.2020.log"), entries(new File(tmp.getRoot(), "app.zip").getPath()));

        File dir = tmp.newFolder("dir");
        write(dir, "sub/b.txt", "b");
        new File(dir, "empty").mkdir();
        String to = new File(tmp.getRoot(), "dir-out.zip").getPath();
        zip.zipPathTo(dir.getPath(), to);
        // Entries are prefixed with the zipped folder's own name, and the empty sub-folder is kept
        // as a directory entry ending in a slash.
        assertEquals(Arrays.asList("dir/empty/", "dir/sub/b.txt"), entries(to));

        try {
            // A name without any dot makes the name cut throw StringIndexOutOfBoundsException
            // instead of producing an archive.
            zip.compressFile(write(tmp.getRoot(), "nodot", "x"));
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void packsLogsIntoTheLogDirectory() throws Exception {
        File dir = tmp.newFolder("d");
        write(dir, "x.log", "x");
        new File(dir, "skipped").mkdir();
        // The list mixes a file, a folder, a null and a path that does not exist; only the file
        // and the folder's contents are expected in the archive.
        List<File> files = Arrays.asList(write(tmp.getRoot(), "main.log", "m"), dir, null,
                new File(tmp.getRoot(), "missing.log"));

        Pair<Integer, String> result = zip.compressLogs(files, 42);
        assertEquals(Integer.valueOf(0), result.first);
        File packed = new File(result.second);
        assertEquals(logDir.getAbsolutePath(), packed.getParent());
        // The name is Android_, the user id, then a year-month-day-hour-minute-second timestamp
        // joined by dashes, then .zip.
        assertTrue(packed.getName().matches("Android_42_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.zip"));
        // The empty "skipped" folder inside d produces no entry here, unlike the empty folder kept
        // by zipPathTo above.
        assertEquals(Arrays.asList("d/x.log", "main.log"), entries(result.second));

        // A user id of 0 appears as "unknown_userId" in the archive name instead of the number.
        assertTrue(new File(zip.compressLogs(files, 0).second).getName().startsWith("Android_unknown_userId_"));
        // An empty list yields status -1012 rather than an empty archive.
        assertEquals(Integer.valueOf(-1012), zip.compressLogs(new ArrayList<File>(), 42).first);
    }

    @Test
    public void packsSdkLogsUnderSdklog() throws Exception {
        List<File> logs = Arrays.asList(write(tmp.getRoot(), "main.log", "m"));
        List<File> sdkLogs = Arrays.asList(write(tmp.getRoot(), "sdk/s.log", "s"));
        Pair<Integer, String> result = zip.compressLogsWithSdk(logs, sdkLogs, 7);
        assertEquals(Integer.valueOf(0), result.first);
        assertTrue(new File(result.second).getName().startsWith("Android_7_"));
        // SDK logs are placed under sdklog/ while ordinary logs stay at the archive root.
        assertEquals(Arrays.asList("main.log", "sdklog/s.log"), entries(result.second));

        File target = new File(tmp.getRoot(), "fail.zip");
        List<File> missing = Arrays.asList(new File(tmp.getRoot(), "gone.log"));
        // A missing SDK file yields status -104, and the next assertion confirms no archive is
        // left at the target path.
        assertEquals(Integer.valueOf(-104), zip.compressFilesWithSdk(logs, missing, target.getPath()).first);
        assertFalse(target.exists());
        assertEquals(Integer.valueOf(-1012),
                zip.compressLogsWithSdk(new ArrayList<File>(), new ArrayList<File>(), 7).first);
    }

    @Test
    public void packsLogsIntoAGivenFolder() throws Exception {
        File out = tmp.newFolder("out");
        Pair<Integer, String> result = zip.compressLogsToDir(
                Arrays.asList(write(tmp.getRoot(), "main.log", "m")), 0, out.getPath());
        assertEquals(Integer.valueOf(0), result.first);
        // compressLogsToDir writes into the folder it is given instead of the configured log
        // directory, keeping the same naming rules.
        assertEquals(out.getAbsolutePath(), new File(result.second).getParent());
        assertTrue(new File(result.second).getName().startsWith("Android_unknown_userId_"));
        assertEquals(Arrays.asList("main.log"), entries(result.second));
    }

    @Test
    public void unzipsNextToTheArchiveOrIntoAFolder() throws Exception {
        File dir = tmp.newFolder("pack");
        write(dir, "a/b.txt", "b");
        File archive = new File(tmp.getRoot(), "pack.zip");
        zip.compressFileTo(dir, archive);

        File out = tmp.newFolder("out");
        // The archive's entries are prefixed with "pack/", so extracting into out recreates
        // out/pack/a/b.txt.
        zip.unzipPathToDir(archive.getPath(), out.getPath());
        assertEquals("b", read(new File(out, "pack/a/b.txt")));

        assertTrue(new File(dir, "a/b.txt").delete());
        // With no folder given, extraction goes next to the archive, so the deleted file reappears
        // under the original pack folder.
        zip.unzipFile(archive);
        assertEquals("b", read(new File(dir, "a/b.txt")));
    }

    @Test
    public void entryLeadingOutsideTheTargetStopsTheUnzip() throws Exception {
        File archive = new File(tmp.getRoot(), "evil.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
        // An entry name that climbs out of the target folder with "../".
        zos.putNextEntry(new ZipEntry("../escaped.txt"));
        zos.write('x');
        zos.close();
        File out = tmp.newFolder("target");
        try {
            // Extraction must throw IOException on such an entry, and the check below confirms
            // nothing was written into the parent folder.
            zip.unzipFileToDir(archive, out.getPath());
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
