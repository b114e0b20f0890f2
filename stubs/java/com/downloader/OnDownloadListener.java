// Stand-in for the downloader library's com.downloader.OnDownloadListener (not served).
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
