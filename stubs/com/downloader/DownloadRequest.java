// Replacement for the download library's request: writes the body to dirPath/fileName, reporting
// progress as it goes; a cancelled download stops, deletes its part file and reports nothing more.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadRequest {
    private final String url;
    private final File file;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnProgressListener progressListener;
    volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final int id = PRDownloader.ids.incrementAndGet();
        PRDownloader.running.put(id, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = fetch();
                PRDownloader.running.remove(id);
                if (cancelled) {
                    file.delete();
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // This stub reports every failure, whether a non-success HTTP code or an
                        // exception, with one blank Error, unlike the library, whose Error tells
                        // server errors from connection errors.
                        if (done)
                            listener.onDownloadComplete();
                        else
                            listener.onError(new Error());
                    }
                });
            }
        }).start();
        return id;
    }

    private boolean fetch() {
        Request request = new Request.Builder().url(url).build();
        try (Response response = PRDownloader.client.newCall(request).execute()) {
            if (!response.isSuccessful())
                return false;
            final long total = response.body().contentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    final Progress progress = new Progress(current, total);
                    if (progressListener != null)
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onProgress(progress);
                            }
                        });
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
