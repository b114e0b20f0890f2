// Stand-in for the downloader library's com.downloader.OnStartOrResumeListener (not served).
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
