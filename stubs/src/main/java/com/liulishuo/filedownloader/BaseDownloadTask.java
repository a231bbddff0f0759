/*
 * Downloads the URL with a plain GET on a fresh thread per start() and posts each state to the
 * main-thread handler, which also sets status; FileDownloader.setup must run before start.
 */
package com.liulishuo.filedownloader;

import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the FileDownloader library's task: start() downloads the URL over HTTP on a worker
 * thread to the set path and reports pending, connected, progress, then completed, error or paused
 * to the listener on the main thread, with the bytes so far, the total and the speed in KB/s.
 */
public class BaseDownloadTask {
    private static final AtomicInteger ids = new AtomicInteger();
    private final int id = ids.incrementAndGet();
    private final String url;
    private String path;
    private FileDownloadListener listener;
    private volatile byte status = FileDownloadStatus.INVALID_STATUS;
    private volatile int speed;
    private volatile boolean pausing;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public int getId() {
        return id;
    }

    public byte getStatus() {
        return status;
    }

    /** The speed in KB/s. */
    public int getSpeed() {
        return speed;
    }

    public int start() {
        FileDownloader.getImpl().add(this);
        // The library reports started between pending and connected; this stub goes straight from
        // pending to connected.
        report(FileDownloadStatus.pending, 0, 0, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
        return id;
    }

    void pause() {
        pausing = true;
    }

    private void download() {
        int soFar = 0;
        int total = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            total = connection.getContentLength();
            long begin = System.nanoTime();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                report(FileDownloadStatus.connected, soFar, total, null);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (pausing) {
                        report(FileDownloadStatus.paused, soFar, total, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    soFar += n;
                    speed = (int) (soFar / 1024.0 / Math.max((System.nanoTime() - begin) / 1e9, 0.001));
                    report(FileDownloadStatus.progress, soFar, total, null);
                }
            }
            report(FileDownloadStatus.completed, soFar, total, null);
        } catch (Exception e) {
            report(FileDownloadStatus.error, soFar, total, e);
        }
    }

    private void report(final byte to, final int soFar, final int total, final Throwable e) {
        FileDownloader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                status = to;
                if (listener == null) {
                    return;
                }
                switch (to) {
                    case FileDownloadStatus.pending:
                        listener.pending(BaseDownloadTask.this, soFar, total);
                        break;
                    case FileDownloadStatus.connected:
                        // Etag is always null and isContinue always false, because this stub never
                        // resumes a partial file, unlike the library.
                        listener.connected(BaseDownloadTask.this, null, false, soFar, total);
                        break;
                    case FileDownloadStatus.progress:
                        listener.progress(BaseDownloadTask.this, soFar, total);
                        break;
                    case FileDownloadStatus.completed:
                        listener.completed(BaseDownloadTask.this);
                        break;
                    case FileDownloadStatus.paused:
                        listener.paused(BaseDownloadTask.this, soFar, total);
                        break;
                    default:
                        listener.error(BaseDownloadTask.this, e);
                        break;
                }
            }
        });
    }
}
