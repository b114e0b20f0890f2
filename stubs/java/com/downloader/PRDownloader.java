// Stand-in for the downloader library's com.downloader.PRDownloader (not served): a plain HTTP GET into
// dirPath/fileName on a thread of its own, with every callback on the main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class PRDownloader {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * Ignores its context and config here, whereas the library sets up its downloader from them.
     */
    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    private static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, new File(dirPath, fileName));
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;
        private OnStartOrResumeListener startListener;
        private OnProgressListener progressListener;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest build() {
            return this;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            startListener = listener;
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public int start(OnDownloadListener listener) {
            new Thread(() -> {
                try {
                    fetch();
                    onMainThread(listener::onDownloadComplete);
                } catch (IOException e) {
                    onMainThread(() -> listener.onError(new Error()));
                }
            }).start();
            // Ids here just count up per start, whereas the library derives a download's id from
            // its url, dirPath and fileName.
            return lastId.incrementAndGet();
        }

        private void fetch() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            if (startListener != null) {
                onMainThread(startListener::onStartOrResume);
            }
            file.getParentFile().mkdirs();
            long total = connection.getContentLengthLong(), current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (progressListener != null && total > 0) {
                        Progress progress = new Progress(current, total);
                        onMainThread(() -> progressListener.onProgress(progress));
                    }
                }
            }
        }
    }
}
