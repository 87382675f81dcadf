package com.yy.mobile.http;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffers come from a ByteArrayPool and go back to it on close.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    private static final int DEFAULT_SIZE = 256;
    private final ByteArrayPool pool;

    /**
     * size is the expected length; -1 when it is unknown.
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // At least 256 bytes, so a size of -1 or a small size still gets a usable buffer.
        buf = pool.getBuffer(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public void close() {
        pool.returnBuffer(buf);
        // The buffer belongs to the pool after close, so the stream must not be written again.
        buf = null;
    }

    private void expand(int len) {
        if (count + len <= buf.length) {
            return;
        }
        // Doubling the needed size keeps copies rare: with 300 bytes held, writing 100 more asks
        // for 800.
        byte[] newBuf = pool.getBuffer((count + len) * 2);
        System.arraycopy(buf, 0, newBuf, 0, count);
        pool.returnBuffer(buf);
        buf = newBuf;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        expand(1);
        super.write(oneByte);
    }
}
