// Replacement for the download library (no registry serves it): downloads over HTTP with OkHttp,
// one thread per file, and reports to its listeners on the main thread.
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class PRDownloader {
    static OkHttpClient client;
    static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    public static void initialize(Context context) {
        if (client == null)
            client = new OkHttpClient();
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = running.remove(downloadId);
        if (request != null)
            request.cancelled = true;
    }
}
