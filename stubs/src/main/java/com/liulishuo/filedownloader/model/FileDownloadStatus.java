/*
 * Task state codes, all positive here, unlike the library, where completed, paused, error and warn
 * are negative.
 */
package com.liulishuo.filedownloader.model;

/**
 * Stand-in for the FileDownloader library's task states, as BaseDownloadTask.getStatus() gives
 * them.
 */
public class FileDownloadStatus {
    public static final byte INVALID_STATUS = 0;
    public static final byte pending = 1;
    public static final byte started = 2;
    public static final byte connected = 3;
    public static final byte progress = 4;
    public static final byte blockComplete = 5;
    public static final byte retry = 6;
    public static final byte completed = 7;
    public static final byte paused = 8;
    public static final byte error = 9;
    public static final byte warn = 10;
}
