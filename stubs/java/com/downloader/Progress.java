// Stand-in for the downloader library's com.downloader.Progress (not served): bytes so far of the whole.
package com.downloader;

public class Progress {
    public final long currentBytes, totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
