package com.liulishuo.filedownloader;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FileDownloader library, which no registry here serves. Tasks download over
 * HTTP on their own worker threads; see BaseDownloadTask.
 */
public class FileDownloader {
    private static final FileDownloader impl = new FileDownloader();
    static Handler mainHandler;
    final List<BaseDownloadTask> tasks = new ArrayList<>();

    public static void setup(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static FileDownloader getImpl() {
        return impl;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }

    /** Stops every running task; each reports paused to its listener. */
    public synchronized void pauseAll() {
        for (BaseDownloadTask task : tasks) {
            task.pause();
        }
    }

    /** Forgets every task. */
    public synchronized void clearAllTaskData() {
        tasks.clear();
    }

    synchronized void add(BaseDownloadTask task) {
        tasks.add(task);
    }
}
