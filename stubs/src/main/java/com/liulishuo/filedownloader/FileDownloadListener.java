package com.liulishuo.filedownloader;

/**
 * Stand-in for the FileDownloader library's listener; BaseDownloadTask calls it on the main
 * thread. retry, blockComplete and warn are never reported by the stand-in.
 */
public abstract class FileDownloadListener {
    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void blockComplete(BaseDownloadTask task);

    protected abstract void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    protected abstract void warn(BaseDownloadTask task);
}
