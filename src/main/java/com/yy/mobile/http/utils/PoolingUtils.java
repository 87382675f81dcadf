package com.yy.mobile.http.utils;

import com.yy.mobile.http.ByteArrayPool;

/**
 * The byte buffer pool that every response read shares.
 */
public class PoolingUtils {
    /**
     * 64 KiB in all; a single buffer above this size is never pooled.
     */
    private static final int POOL_SIZE_LIMIT = 64 * 1024;
    private static final ByteArrayPool BYTE_ARRAY_POOL = new ByteArrayPool(POOL_SIZE_LIMIT);

    public static ByteArrayPool getByteArrayPool() {
        return BYTE_ARRAY_POOL;
    }
}
