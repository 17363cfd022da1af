package com.teltevik.service.task;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the files and bytes that DownloadFileTasks running on several threads got and verified.
 */
public class FileDownloadCounter {

    private final AtomicInteger mDownloadCount = new AtomicInteger();
    private final AtomicLong mByteCount = new AtomicLong();

    public void incrementDownloadCount() {
        mDownloadCount.incrementAndGet();
    }

    public void incrementByteCount(int bytes) {
        mByteCount.addAndGet(bytes);
    }

    public int getDownloadCount() {
        return mDownloadCount.get();
    }

    public long getByteCount() {
        return mByteCount.get();
    }
}
