package com.yy.mobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte buffers kept for reuse, ordered by size, up to sizeLimit bytes in all; the smallest are
 * dropped first when a returned buffer overflows the limit.
 */
public class ByteArrayPool {
    private final List<byte[]> buffers = new ArrayList<byte[]>();
    private final int sizeLimit;
    private int currentSize = 0;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * A pooled buffer at least len bytes long, or a new one.
     */
    public synchronized byte[] getBuffer(int len) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = buffers.get(i);
            // The list is sorted by length, so the first fit is the smallest that fits; a longer
            // buffer is handed out as is.
            if (buf.length >= len) {
                currentSize -= buf.length;
                buffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    public synchronized void returnBuffer(byte[] buf) {
        // A buffer above the whole limit would evict everything else, so it is dropped.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        int pos = 0;
        // Insert before the first longer buffer, keeping the list sorted ascending.
        while (pos < buffers.size() && buffers.get(pos).length < buf.length) {
            pos++;
        }
        buffers.add(pos, buf);
        currentSize += buf.length;
        // Evict smallest first: limit 100 holding 40 and 50, returning 30 gives 120; dropping the
        // 30 leaves 90.
        while (currentSize > sizeLimit) {
            currentSize -= buffers.remove(0).length;
        }
    }
}
