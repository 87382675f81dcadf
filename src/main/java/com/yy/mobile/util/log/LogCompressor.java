package com.yy.mobile.util.log;

import java.io.File;

/**
 * Packs a log file or folder and unpacks an archive.
 */
public interface LogCompressor {
    /**
     * Any failure surfaces as an exception, of any type.
     */
    void compressFile(File f) throws Exception;

    void unzipFile(File f) throws Exception;
}
