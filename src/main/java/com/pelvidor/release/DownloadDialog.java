/*
 * Once shown, the dialog fetches a fixed package URL with PRDownloader into the download folder
 * and draws the progress as a percentage bar and a megabyte line. On completion or error it
 * dismisses itself and reports a boolean to the game engine. The boolean travels from the
 * downloader's main-thread callbacks through tellEngine onto the GL thread, where
 * pelvidor.callback receives it. On success the value is whatever jxApplication.startInstallUpdate
 * returns for the saved file; on error it is false.
 */
package com.pelvidor.release;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.vl1.vlngaotuyetmobi.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

// downloads the new version's package, hands it to the installer and tells the engine the outcome
public class DownloadDialog extends Dialog {
    private static final String UPDATE_URL  = "http://localhost/dl/update.apk";
    private static final String UPDATE_FILE = "update.apk";

    private final Cocos2dxGLSurfaceView glSurfaceView;
    private ProgressBar progressBar;
    private TextView textViewProgress;

    public DownloadDialog(Context context, Cocos2dxGLSurfaceView glSurfaceView) {
        super(context);
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        progressBar = findViewById(R.id.progressBarDownload);
        textViewProgress = findViewById(R.id.textViewDownload);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From Android 10 (Q) on, the folder name is resolved inside the app's external files dir.
        // Before that, the folder value itself is used as the directory path.
        String folder = jxApplication.getDownloadFolder();
        final String dirPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? getContext().getExternalFilesDir(folder).getAbsolutePath()
                : folder;

        // onStart runs each time the dialog is shown, so each showing starts a download to the
        // same file.
        PRDownloader.download(UPDATE_URL, dirPath, UPDATE_FILE).build().setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // The multiplication happens first, in long arithmetic, so the integer division
                // does not cut to 0 early. For example, 524288 of 1048576 bytes gives 52428800 /
                // 1048576 = 50.
                progressBar.setProgress((int) (progress.currentBytes * 100 / progress.totalBytes));
                textViewProgress.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                dismiss();
                // The path passed on is the same directory and file name the download was written
                // to.
                tellEngine(jxApplication.startInstallUpdate(dirPath + "/" + UPDATE_FILE));
            }

            @Override
            public void onError(Error error) {
                dismiss();
                tellEngine(false);
            }
        });
    }

    /**
     * queueEvent moves the call from the main thread, where the downloader callbacks arrive, onto
     * the GL surface's render thread.
     */
    private void tellEngine(final boolean ok) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                pelvidor.callback(ok);
            }
        });
    }
}
