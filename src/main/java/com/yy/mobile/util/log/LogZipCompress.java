/*
 * Packs files and folders into zip archives and extracts them again. The general path
 * (compressFile, compressFileTo, zipPath) walks a file tree recursively through addToZip,
 * addDirectory and addFile, and throws on any I/O error. The log-upload methods work differently:
 * compressLogs, compressLogsWithSdk and compressLogsToDir name the archive from a uid and the
 * current second. They return a Pair holding 0 and the archive's absolute path on success, or a
 * negative step code and an empty string on failure. Extraction runs unzipFileTo, then
 * extractEntries, then writeEntry, and rejects entries that would land outside the target
 * directory. Only constants and the lazily created instance are kept as fields, so no call order
 * is required.
 */
package com.yy.mobile.util.log;

import android.support.v4.util.Pair;
import android.util.Log;

import com.yy.mobile.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import tv.athena.util.TimeUtils;

public class LogZipCompress implements LogCompressor {
    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static LogZipCompress instance;

    public static final String ZIP_SUFFIX = ".zip";
    /**
     * An empty prefix puts the top-level file or folder at the root of the archive.
     */
    private static final String EMPTY_PREFIX = "";
    /**
     * Zip entry names use "/" between levels, and a name ending in "/" marks a directory entry.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Data is copied in chunks of this many bytes, both when packing and when extracting.
     */
    private static final int BUFFER_SIZE = 1024;

    private LogZipCompress() {

    }

    /**
     * The method is synchronized, so two threads calling it at once still share one instance.
     */
    public static synchronized LogZipCompress getInstance() {
        if (instance == null) {
            instance = new LogZipCompress();
        }
        return instance;
    }

    @Override
    public void compressFile(File f) throws Exception {
        String fname = f.getName();
        String dir = f.getParent();
        // The archive name is cut at the first dot, so "app.log.1" in some folder becomes
        // "app.zip" in that same folder. The name must contain a dot; with none, indexOf returns
        // -1 and substring throws.
        int pos = fname.indexOf(".");
        fname = fname.substring(0, pos);
        compressFileToPath(f, dir + File.separator + fname + ZIP_SUFFIX);
    }

    public void compressFileTo(File f, File to) throws Exception {
        // ZipOutputStream writes through a CRC32-checked stream into the target file. Closing zos
        // in finally also closes those inner streams, so the file is released even when adding an
        // entry throws.
        CheckedOutputStream cos = new CheckedOutputStream(new FileOutputStream(to), new CRC32());
        ZipOutputStream zos = new ZipOutputStream(cos);
        try {
            addToZip(f, zos, EMPTY_PREFIX);
            zos.flush();
        } finally {
            zos.close();
        }
    }

    public void compressFileToPath(File f, String toPath) throws Exception {
        File to = new File(toPath);
        compressFileTo(f, to);
    }

    private void addToZip(File f, ZipOutputStream zos, String prefix)
            throws Exception {
        // Each item is dispatched by type. Directories recurse with a longer prefix, and plain
        // files become entries at the current prefix.
        if (f.isDirectory()) {
            addDirectory(f, zos, prefix);
        } else {
            addFile(f, zos, prefix);
        }
    }

    public void zipPath(String path) throws Exception {
        compressFile(new File(path));
    }

    public void zipPathTo(String path, String to) throws Exception {
        compressFileToPath(new File(path), to);
    }

    private void addDirectory(File f, ZipOutputStream zos, String prefix)
            throws Exception {
        File[] inner = f.listFiles();
        // A non-empty directory gets no entry of its own, only its children under "dir/". An empty
        // one gets the explicit entry "dir/" so it still appears in the archive.
        if (inner.length <= 0) {
            ZipEntry entry = new ZipEntry(prefix + f.getName() + PATH_SEPARATOR);
            zos.putNextEntry(entry);
            zos.closeEntry();
        }
        for (File file : inner) {
            // The prefix grows by one folder per level. A folder "logs" holding "a.txt" and a
            // subfolder "old" with "b.txt" yields the entries "logs/a.txt" and "logs/old/b.txt".
            addToZip(file, zos, prefix + f.getName() + PATH_SEPARATOR);
        }
    }

    private void addFile(File f, ZipOutputStream zos, String prefix)
            throws Exception {
        // The entry must be opened before any bytes are written, since ZipOutputStream writes data
        // into the entry that is currently open.
        ZipEntry entry = new ZipEntry(prefix + f.getName());
        zos.putNextEntry(entry);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        byte[] buff = new byte[BUFFER_SIZE];
        int num;
        // The input is closed even when reading fails; the entry is then left unclosed and the
        // exception goes up to compressFileTo, which closes the archive.
        try {
            while ((num = in.read(buff, 0, BUFFER_SIZE)) != -1) {
                zos.write(buff, 0, num);
            }
        } finally {
            in.close();
        }
        zos.closeEntry();

    }

    /**
     * 压缩当前文件
     */
    public Pair<Integer, String> compressLogs(List<File> files, long uid) {
        // An empty list is answered with code -1012 without touching the disk.
        if (files.size() <= 0) {
            return new Pair<Integer, String>(-1012, "");
        }


        // The archive goes into the configured log directory. Its name is
        // Android_<uid>_<time>.zip, with time down to the second; for uid 42 that gives
        // "Android_42_" followed by the formatted time and ".zip". A uid of 0 uses
        // "unknown_userId" in place of the number.
        String zipFilePath = uid == 0L ?
                LogManager.getConfig().logDirectory + File.separator +
                        "Android_unknown_userId_" +
                        DateUtils.getDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis())
                        + ".zip" :
                LogManager.getConfig().logDirectory + File.separator +
                        "Android_" + String.valueOf(uid) + "_" +
                        DateUtils.getDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis())
                        + ".zip";

        // 失败时重试一次
        Pair<Integer, String> result = compressFilesToZip(files, zipFilePath);
        // The retry reuses the same path, and compressFilesToZip deletes any leftover file there
        // before writing. Two calls in the same second share a path, so the later one replaces the
        // earlier archive.
        if (result.first != 0) {
            result = compressFilesToZip(files, zipFilePath);
        }
        return result;
    }

    /**
     * Each source is added at the archive root: a plain file by its name, a folder as
     * "folder/child" for each of its direct files. Null or missing sources are skipped, so a list
     * of only missing files still returns 0 with an empty archive. Every failing step has its own
     * code (-101 to -1011), is logged and reported, and returns an empty path.
     */
    public Pair<Integer, String> compressFilesToZip(List<File> srcFiles, String zipFilePath) {
        File zipFile = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        // 生成的压缩文件
        zipFile = new File(zipFilePath);

        // Any old file at the path is removed first, so the result never mixes new entries with
        // those of an earlier run.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            // Creating the file up front lets a missing or unwritable directory show up as code
            // -101 before any stream is opened.
            zipFile.createNewFile();
        } catch (IOException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "compressFiles zipFile.createNewFile() " + e.getMessage());
            return new Pair<Integer, String>(-101, "");
        }
        try {
            fos = new FileOutputStream(zipFilePath);
        } catch (FileNotFoundException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "compressFiles new FileOutputStream(zipPath) " + e.getMessage());
            return new Pair<Integer, String>(-102, "");
        }
        // 文件输出流
        zos = new ZipOutputStream(fos);
        for (File sFile : srcFiles) {
            if (sFile == null || !sFile.exists()) {
                continue;
            }
            // Only one level is read. Files inside subfolders of a source folder are not packed.
            if (sFile.isDirectory()) {

                // 取出文件夹中的文件（或子文件夹）
                File[] subFiles = sFile.listFiles();

                for (File f : subFiles) {
                    if (!f.isDirectory()) {
                        // The entry name joins folder and file with File.separator, which is "/"
                        // on Android. So "crash/a.txt" keeps the folder in the archive.
                        ZipEntry ze = new ZipEntry(
                                sFile.getName() + File.separator + f.getName());
                        try {
                            // putNextEntry also closes the entry that was open before it. It
                            // throws a ZipException, an IOException, when the same name is added
                            // twice, for example two sources named "logcat.txt", and that ends the
                            // run with -103.
                            zos.putNextEntry(ze);
                        } catch (IOException e) {
                            LogManager.logMessage("LogZipCompress", "printStackTrace", e.getMessage());
                            LogReporter.report("log_compress", "compressFiles zos.putNextEntry(ze) " + e.getMessage());
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-103, "");
                        }
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            LogManager.logError("LogZipCompress", "printStackTrace", e);
                            LogReporter.report("log_compress", "compressFiles new FileInputStream(f) " + e.getMessage());
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-104, "");
                        }
                        byte[] buff = new byte[BUFFER_SIZE];
                        int len;
                        try {
                            // Reads until read returns -1 at end of file. Each chunk of up to 1024
                            // bytes goes straight into the open entry.
                            while ((len = is.read(buff)) > 0) {
                                zos.write(buff, 0, len);
                            }
                        } catch (IOException e) {
                            LogManager.logError("LogZipCompress", "printStackTrace", e);
                            LogReporter.report("log_compress", "compressFiles zos.write(buffer, 0, len) " + e.getMessage());
                            closeQuietly(is, zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-105, "");
                        }
                        try {
                            // Each input is closed right after it is copied, so at most one source
                            // file is open at a time.
                            is.close();
                        } catch (IOException e) {
                            LogManager.logError("LogZipCompress", "printStackTrace", e);
                            LogReporter.report("log_compress", "compressFiles in.close() " + e.getMessage());
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-106, "");
                        }
                    }
                }
            } else {
                // A plain source uses only its own name, so its parent directory is not kept in
                // the archive.
                ZipEntry ze = new ZipEntry(sFile.getName());
                try {
                    zos.putNextEntry(ze);
                } catch (IOException e) {
                    LogManager.logError("LogZipCompress", "printStackTrace", e);
                    LogReporter.report("log_compress", "compressFiles zos.putNextEntry(ze) " + e.getMessage());
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-107, "");
                }
                FileInputStream is = null;
                try {
                    is = new FileInputStream(sFile);
                } catch (FileNotFoundException e) {
                    LogManager.logError("LogZipCompress", "printStackTrace", e);
                    LogReporter.report("log_compress", "compressFiles in.close() " + e.getMessage());
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-108, "");
                }
                byte[] buff = new byte[BUFFER_SIZE];
                int len;
                try {
                    while ((len = is.read(buff)) > 0) {
                        zos.write(buff, 0, len);
                    }
                } catch (IOException e) {
                    LogManager.logError("LogZipCompress", "printStackTrace", e);
                    LogReporter.report("log_compress", "compressFiles zos.write(buffer, 0, len) " + e.getMessage());
                    closeQuietly(is, zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-109, "");
                }
                try {
                    is.close();
                } catch (IOException e) {
                    LogManager.logError("LogZipCompress", "printStackTrace", e);
                    LogReporter.report("log_compress", "compressFiles in.close() " + e.getMessage());
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-1010, "");
                }
            }
        }
        try {
            // Closes the last open entry before close writes the zip's central directory. If this
            // fails the code is -1011.
            zos.closeEntry();
            zos.close();
        } catch (IOException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "compressFiles zos.closeEntry();zos.close(); " + e.getMessage());
            closeQuietly(zos, fos);
            return new Pair<Integer, String>(-1011, "");
        }
        // The absolute path is returned so callers can upload or delete the archive without
        // knowing the log directory.
        return new Pair<Integer, String>(0, zipFile.getAbsolutePath());
    }

    //打包日志文件和sdk日志文件
    public Pair<Integer, String> compressLogsWithSdk(List<File> logs, List<File> sdkLogs, long uid) {
        // Both lists count: one log file and no SDK files is enough to proceed, and only two empty
        // lists give -1012.
        if (logs.size() + sdkLogs.size() <= 0) {
            return new Pair<Integer, String>(-1012, "");
        }

        String zipFilePath = uid == 0L ?
                LogManager.getConfig().logDirectory + File.separator +
                "Android_unknown_userId_" + DateUtils.getDateFormat("yyyy-MM-dd-HH-mm-ss")
                        .format(System.currentTimeMillis()) + ".zip"
                : LogManager.getConfig().logDirectory + File.separator +
                "Android_" + String.valueOf(uid) + "_" + DateUtils.getDateFormat("yyyy-MM-dd-HH-mm-ss")
                        .format(System.currentTimeMillis()) + ".zip";

        // 失败时重试一次
        Pair<Integer, String> result = compressFilesWithSdk(logs, sdkLogs, zipFilePath);
        // A failed first attempt is repeated once at the same path, and the second result is
        // returned whatever it is.
        if (result.first != 0) {
            result = compressFilesWithSdk(logs, sdkLogs, zipFilePath);
        }
        return result;
    }
    /**
     * This works like compressLogs plus compressFilesToZip, except that the archive is written
     * into the given dir and there is no retry. Failures go to Android Log and LogManager but are
     * not sent to LogReporter. It returns the same step codes.
     */
    public Pair<Integer, String> compressLogsToDir(List<File> files, long uid, String dir) {
        if (files.size() <= 0) {
            return new Pair<Integer, String>(-1012, "");
        }

        String zipFilePath;
        if (uid == 0L) {
            zipFilePath = dir + File.separator + "Android_unknown_userId_" + TimeUtils.getSimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis()) + ".zip";
        } else {
            zipFilePath = dir + File.separator + "Android_" + String.valueOf(uid) + "_" + TimeUtils.getSimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(System.currentTimeMillis()) + ".zip";
        }

        // One buffer is reused for every file, since each copy finishes before the next begins.
        byte buffer[] = new byte[BUFFER_SIZE];
        File zipFile = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        // 生成的压缩文件
        zipFile = new File(zipFilePath);

        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            zipFile.createNewFile();
        } catch (IOException e) {
            Log.e("LogZipCompress", "printStackTrace", e);
            LogManager.logError("LogZipCompress", "compressFiles zipFile.createNewFile()", e);
            return new Pair<Integer, String>(-101, "");
        }
        try {
            fos = new FileOutputStream(zipFilePath);
        } catch (FileNotFoundException e) {
            Log.e("LogZipCompress", "fos = new FileOutputStream(zipPath)", e);
            LogManager.logError("LogZipCompress", "compressFiles fos = new FileOutputStream(zipPath)", e);
            return new Pair<Integer, String>(-102, "");
        }
        // 文件输出流
        zos = new ZipOutputStream(fos);
        // As in compressFilesToZip, null or missing sources are skipped, and folders add only
        // their direct files.
        for (File sFile : files) {
            if (sFile == null || !sFile.exists()) {
                continue;
            }
            if (sFile.isDirectory()) {

                // 取出文件夹中的文件（或子文件夹）
                File[] subFiles = sFile.listFiles();

                for (File f : subFiles) {
                    if (!f.isDirectory()) {
                        ZipEntry ze = new ZipEntry(sFile.getName() + File.separator + f.getName());
                        try {
                            zos.putNextEntry(ze);
                        } catch (IOException e) {
                            Log.e("LogZipCompress", "printStackTrace", e);
                            LogManager.logError("LogZipCompress", "compressFiles zos.putNextEntry(ze)", e);
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-103, "");
                        }
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            Log.e("LogZipCompress", "printStackTrace", e);
                            LogManager.logError("LogZipCompress", "compressFiles in = new FileInputStream(f)", e);
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-104, "");
                        }
                        int len;
                        try {
                            while ((len = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            Log.e("LogZipCompress", "printStackTrace", e);
                            LogManager.logError("LogZipCompress", "compressFiles zos.write(buffer, 0, len)", e);
                            closeQuietly(in, zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-105, "");
                        }
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.e("LogZipCompress", "printStackTrace", e);
                            LogManager.logError("LogZipCompress", "compressFiles in.close()", e);
                            closeQuietly(zos, fos);
                            deleteFile(zipFile);
                            return new Pair<Integer, String>(-106, "");
                        }

                    }
                }
            } else {
                ZipEntry ze = new ZipEntry(sFile.getName());
                try {
                    zos.putNextEntry(ze);
                } catch (IOException e) {
                    Log.e("LogZipCompress", "printStackTrace", e);
                    LogManager.logError("LogZipCompress", "compressFiles zos.putNextEntry(ze)", e);
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-107, "");
                }
                FileInputStream in = null;
                try {
                    in = new FileInputStream(sFile);
                } catch (FileNotFoundException e) {
                    Log.e("LogZipCompress", "printStackTrace", e);
                    LogManager.logError("LogZipCompress", "compressFiles in = new FileInputStream(file)", e);
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-108, "");
                }
                int len;
                try {
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    Log.e("LogZipCompress", "printStackTrace", e);
                    LogManager.logError("LogZipCompress", "compressFiles zos.write(buffer, 0, len)", e);
                    closeQuietly(in, zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-109, "");
                }
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("LogZipCompress", "printStackTrace", e);
                    LogManager.logError("LogZipCompress", "compressFiles in.close()", e);
                    closeQuietly(zos, fos);
                    deleteFile(zipFile);
                    return new Pair<Integer, String>(-1010, "");
                }
            }
        }
        try {
            zos.closeEntry();
            zos.close();
        } catch (IOException e) {
            Log.e("LogZipCompress", "printStackTrace", e);
            LogManager.logError("LogZipCompress", "compressFiles zos.closeEntry()", e);
            closeQuietly(zos, fos);
            return new Pair<Integer, String>(-1011, "");
        }
        return new Pair<Integer, String>(0, zipFile.getAbsolutePath());
    }

    /**
     * Log files go to the archive root and SDK files under "sdklog/", in that order, so a log and
     * an SDK file with the same name do not collide. Step codes match those of compressFilesToZip
     * for the same kind of step.
     */
    public Pair<Integer, String> compressFilesWithSdk(List<File> srcFiles, List<File> sdkFiles, String zipFilePath) {
        byte buffer[] = new byte[BUFFER_SIZE];
        File zipFile = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        // 生成的压缩文件
        zipFile = new File(zipFilePath);

        if (zipFile.exists()) {
            zipFile.delete();
        }
        try {
            zipFile.createNewFile();
        } catch (IOException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "LogZipCompress zipFile.createNewFile() " + e.getMessage());
            return new Pair<Integer, String>(-101, "");
        }
        try {
            fos = new FileOutputStream(zipFilePath);
        } catch (FileNotFoundException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "LogZipCompress new FileOutputStream(zipPath) " + e.getMessage());
            return new Pair<Integer, String>(-102, "");
        }
        // 文件输出流
        zos = new ZipOutputStream(fos);
        // Here a source is never treated as a folder. A directory in srcFiles reaches new
        // FileInputStream, which throws FileNotFoundException and ends the run with -108.
        for (File sFile : srcFiles) {
            if (sFile == null || !sFile.exists()) {
                continue;
            }
            ZipEntry ze = new ZipEntry(sFile.getName());
            try {
                zos.putNextEntry(ze);
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress zos.putNextEntry(ze) " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-107, "");
            }
            FileInputStream in = null;
            try {
                in = new FileInputStream(sFile);
            } catch (FileNotFoundException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress new FileInputStream(file) " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-108, "");
            }
            int len;
            try {
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress zos.write(buffer, 0, len) " + e.getMessage());
                closeQuietly(in, zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-109, "");
            }
            try {
                in.close();
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress in.close() " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-1010, "");
            }
        }
        // SDK files are not checked for null or existence. Directories are skipped, and a missing
        // file fails at FileInputStream with -104.
        for (File sFile : sdkFiles) {
            if (sFile.isDirectory()) {
                continue;
            }
            // With File.separator as "/", an SDK file "a.log" is stored as "sdklog/a.log".
            ZipEntry ze = new ZipEntry("sdklog" + File.separator + sFile.getName());
            try {
                zos.putNextEntry(ze);
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress zos.putNextEntry(ze) " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-103, "");
            }
            FileInputStream in = null;
            try {
                in = new FileInputStream(sFile);
            } catch (FileNotFoundException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress new FileInputStream(f) " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-104, "");
            }

            int len;
            try {
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress zos.write(buffer, 0, len) " + e.getMessage());
                closeQuietly(in, zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-105, "");
            }
            try {
                in.close();
            } catch (IOException e) {
                LogManager.logError("LogZipCompress", "printStackTrace", e);
                LogReporter.report("log_compress", "LogZipCompress in.close() " + e.getMessage());
                closeQuietly(zos, fos);
                deleteFile(zipFile);
                return new Pair<Integer, String>(-106, "");
            }
        }
        try {
            zos.closeEntry();
            zos.close();
        } catch (IOException e) {
            LogManager.logError("LogZipCompress", "printStackTrace", e);
            LogReporter.report("log_compress", "LogZipCompress zos.closeEntry();zos.close() " + e.getMessage());
            closeQuietly(zos, fos);
            return new Pair<Integer, String>(-1011, "");
        }
        return new Pair<Integer, String>(0, zipFile.getAbsolutePath());
    }

    /**
     * Closes each stream of a failed archive, ignoring errors, so no file handle stays open.
     */
    private void closeQuietly(Closeable... streams) {
        // Closing zos also closes fos, and the later close of fos has no further effect. An error
        // from closing zos while it finishes the archive is ignored here.
        for (Closeable stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // The step that failed has already been logged and reported.
            }
        }
    }

    //删除现有的zip
    private void deleteFile(File file) {
        // Called on failure paths after the streams are closed, so the partly written archive is
        // removed.
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void unzipFile(File f) throws Exception {
        // Extracts into the archive's own folder. The trailing separator is harmless, because the
        // canonical path used for checks drops it.
        unzipFileToDir(f, f.getParent() + File.separator);
    }

    public void unzipFileTo(File f, File to) throws Exception {
        // The archive is read through a CRC32-checked stream. Closing zis in finally also closes
        // the file input, even when an entry is rejected or fails to write.
        CheckedInputStream cis = new CheckedInputStream(new FileInputStream(f),
                new CRC32());
        ZipInputStream zis = new ZipInputStream(cis);
        try {
            extractEntries(to, zis);
        } finally {
            zis.close();
        }
    }

    public void unzipFileToDir(File f, String dirPath) throws Exception {
        File toDir = new File(dirPath);
        unzipFileTo(f, toDir);

    }

    /**
     * Entries are handled one by one in archive order. If one fails the check or the write, the
     * entries before it stay extracted and the rest are not read.
     */
    private void extractEntries(File to, ZipInputStream zis) throws Exception {
        ZipEntry entry;
        File outFile = null;
        // The canonical form resolves "..", "." and links once, so every entry can be compared
        // against the same base.
        String basePath = to.getCanonicalPath();
        while ((entry = zis.getNextEntry()) != null) {
            String outFilePath = to.getPath() + File.separator + entry.getName();
            outFile = new File(outFilePath);
            // An entry such as "../x.txt" under target "/data/logs" resolves to "/data/x.txt".
            // That does not start with "/data/logs/", so extraction stops with an IOException
            // before anything is written for that entry.
            if (!isInsideDir(basePath, outFile)) {
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }

            // 确保父目录存在
            ensureParentDirs(outFile);
            // Parents are created first, so an entry "a/b/c.txt" works even when the archive has
            // no entries for "a/" or "a/b/".
            if (entry.isDirectory()) {
                outFile.mkdirs();
            } else {
                writeEntry(outFile, zis);
            }
            // Ends the current entry so the next getNextEntry starts at the following entry.
            zis.closeEntry();
        }
    }

    private boolean isInsideDir(String basePath, File f) throws IOException {
        String path = f.getCanonicalPath();
        // The separator is added before the prefix test so a sibling such as "/data/logs2/x" is
        // not taken as inside "/data/logs". A path equal to the base itself is allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    public void unzipPath(String path) throws Exception {
        unzipFile(new File(path));
    }

    public void unzipPathToDir(String path, String dirPath) throws Exception {
        unzipFileToDir(new File(path), dirPath);
    }

    /**
     * An existing file at the path is overwritten. The output is closed in finally even if reading
     * the entry fails.
     */
    private void writeEntry(File outf, ZipInputStream zis) throws Exception {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                outf));
        byte[] buff = new byte[BUFFER_SIZE];
        int n;
        try {
            // Here -1 marks the end of the current entry, not of the whole archive, so the copy
            // stops at the entry boundary.
            while ((n = zis.read(buff, 0, BUFFER_SIZE)) != -1) {
                bos.write(buff, 0, n);
            }
        } finally {
            bos.close();
        }
    }

    private void ensureParentDirs(File f) {
        File parent = f.getParentFile();
        if (!parent.exists()) {
            // Recursing before mkdir creates folders from the top down. Each level then only needs
            // mkdir, since its own parent already exists.
            ensureParentDirs(parent);
            parent.mkdir();
        }
    }
}
