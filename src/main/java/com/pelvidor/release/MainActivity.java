/*
 * Fetches a server-provided list of game asset files and downloads each one in order before
 * starting the game activity. onCreate holds a partial wake lock and builds a token URL from a
 * native key, the install ID and the current time. downloadLinks fetches the list into _links and
 * keeps only entries whose paths stay inside dirPath. downloadFiles then handles one entry at a
 * time by chaining itself with the next index: it downloads, unzips archives and records
 * completion per entry and version. When the chain ends it either opens the game or shows the
 * retry button, depending on errorFiles.
 */
package com.pelvidor.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.vl1.vlngaotuyetmobi.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class MainActivity extends Activity {
    /**
     * Root directory from Utils.getRootDirPath; all downloaded files, extracted folders and
     * completion records are resolved against it, and it stays empty until onCreate sets it.
     */
    String                    dirPath     = "";
    /**
     * Keeps the CPU running while downloads continue with the screen off; acquired in onCreate and
     * released only in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock;
    String                    LOG_TAG            = "Downloader";

    static {
        // The static block runs when the class loads, before any instance exists, so the native
        // getKey is available by the time onCreate calls it.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * None of these buttons get click handlers except buttonTwo, which acts as the retry button
     * after a failed pass.
     */
    Button buttonOne,
            buttonTwo,
            buttonCancelOne,
            buttonCancelTwo;

    TextView textViewProgressOne,
            textViewProgressTwo;

    ProgressBar progressBarOne,
            progressBarTwo;

    /**
     * errorFiles counts failed downloads and extractions in the current pass; the end of the chain
     * reads it to choose between entering the game and showing retry, and the retry click resets
     * it.
     */
    int downloadIdOne,
            downloadIdTwo,
            errorFiles        = 0;

    /**
     * Filtered entries from the list file; downloadLinks replaces the list on each pass and
     * downloadFiles reads it by index.
     */
    ArrayList<LinkItem> _links            = new ArrayList<LinkItem>();

    /**
     * Replaced in onCreate by the token URL before any download starts.
     */
    String              serverUrl         = "http://localhost/links.txt";

    //-----------------------------/* CLASS */--------------------------------------------------------


    class LinkItem {
        /**
         * For an archive, the file is saved as fileName and extracted into dirPath + path; for a
         * plain file, path itself is the saved name under dirPath; version keys the completion
         * record.
         */
        String  link,
                path,
                fileName,
                version;
        /**
         * True only when the fourth field is exactly "True"; any other text means a plain file.
         */
        boolean isZip;
    }

    //---------------------------/* METHOD */-------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting Screen Orientation to LandScape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // The second call replaces the lock request, so the activity ends up fixed to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jxwakelog");
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        mWakeLock.acquire();

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because findViewById needs the inflated layout; it also
        // attaches the retry click handler.
        init();

        // The key comes from native code as Base64 text and is decoded here before being mixed
        // into the token hash.
        serverUrl =
                getServerUrl(new String(Base64.decode(getKey(), Base64.DEFAULT)), getInstallID(this),
                             getTimeString());

        if (serverUrl.isEmpty()) {
            return;
        }

        // Set before createFolders and before any download, since both build their paths from it.
        dirPath = Utils.getRootDirPath(getApplicationContext());

        createFolders();

        // initialize PRDownloader with the app context.
        PRDownloader.initialize(this, PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build());

        // Runs the list fetch from a background thread; the download it starts reports back
        // through PRDownloader's listener.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... param) {
                downloadLinks();

                return null;
            }
        }.execute("");
    }

    public void onDestroy() {
        // Pairs with the acquire in onCreate.
        mWakeLock.release();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }


    public native String getKey();

    private static final String _serverUrlPart = "http://localhost/dl/token?token=";

    /**
     * Token is the uppercase MD5 hex of installId + key + time; the query also carries installId
     * and time, the two inputs of the hash that are not the key.
     */
    private String getServerUrl(String key, String installId, String time) {
        String hash = MD5(installId + key + time);

        return _serverUrlPart + hash.toUpperCase() + "&udid=" + installId + "&time=" + time;
    }

    private static String getTimeString() {
        // Gives 14 digits from year down to second, using the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Returns 32 lowercase hex characters for the UTF-8 bytes of the input, or null if MD5 or
     * UTF-8 is unavailable.
     */
    public static String MD5(String myString) {
        try {
            MessageDigest md        = MessageDigest.getInstance("MD5");
            byte[]        array     = md.digest(myString.getBytes("UTF-8"));
            StringBuffer  hexString = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR with 0x100 always gives three hex digits, so substring(1, 3) keeps two with a
                // leading zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
                hexString.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * The same string is used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Process-wide cache; getInstallID is synchronized so that concurrent first calls create only
     * one UUID.
     */
    private static String       uniqueID       = null;

    /**
     * The first call reads the stored ID, or creates and commits a random UUID if none exists;
     * later calls return the cached value, so the ID stays stable across launches while the
     * preferences remain.
     */
    public synchronized static String getInstallID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    private void init() {
        buttonOne = findViewById(R.id.buttonOne);
        buttonTwo = findViewById(R.id.buttonTwo);
        buttonCancelOne = findViewById(R.id.buttonCancelOne);
        buttonCancelTwo = findViewById(R.id.buttonCancelTwo);
        textViewProgressOne = findViewById(R.id.textViewProgressOne);
        textViewProgressTwo = findViewById(R.id.textViewProgressTwo);
        progressBarOne = findViewById(R.id.progressBarOne);
        progressBarTwo = findViewById(R.id.progressBarTwo);

        // All four buttons start hidden; only buttonTwo is ever made visible, and only when a pass
        // fails.
        buttonOne.setVisibility(View.INVISIBLE);
        buttonCancelOne.setVisibility(View.INVISIBLE);
        buttonTwo.setVisibility(View.INVISIBLE);
        buttonCancelTwo.setVisibility(View.INVISIBLE);

        onClickListenerTwo();
    }

    private void downloadLinks() {
        // A fresh list on every pass keeps a retry from appending the same entries twice.
        _links = new ArrayList<>();

        // The list is saved as server_links.txt in dirPath, then read back and parsed when the
        // download completes.
        PRDownloader.download(serverUrl, dirPath, "server_links.txt").build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                String contents = Utils.getFileContent(dirPath, "server_links.txt");
                if (contents != "") {
                    String[] lines = contents.split("\n");
                    if (lines != null && lines.length > 0) {
                        //content will like this: link,path,fileName,isZip,version
                        LinkItem item    = null;
                        String[] linkDatas = null;
                        for (int i = 0; i < lines.length; i++) {
                            linkDatas = lines[i].split(",");
                            // Lines without exactly five comma-separated fields are skipped, e.g.
                            // "u,/data,a.zip,True,2" is accepted but a blank line is not.
                            if (linkDatas != null && linkDatas.length == 5) {
                                item = new LinkItem();
                                item.link = linkDatas[0];
                                // Backslashes are turned into forward slashes so that
                                // Windows-style folder paths resolve on the device.
                                item.path = linkDatas[1].replace('\\', '/');
                                item.fileName = linkDatas[2];
                                item.isZip = linkDatas[3].equals("True");
                                item.version = linkDatas[4];

                                // For a plain file the saved name is path, so checking path covers
                                // it; archives also need fileName inside dirPath, e.g. "../x.zip"
                                // canonicalizes outside and the entry is dropped.
                                if (isWithinDir(item.path) && (!item.isZip || isWithinDir(item.fileName))) {
                                    _links.add(item);
                                }
                            }
                        }

                        // Starts the chain at index 0; with no surviving entries the pass ends
                        // here without entering the game or showing retry.
                        if (_links != null && _links.size() > 0) {
                            downloadFiles(_links, 0);
                        }
                    }
                }
            }

            @Override
            public void onError(Error error) {
                // A failed list fetch only shows the retry button; errorFiles is not touched.
                buttonTwo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both paths are canonicalized first, so "..", "." and symlinks are resolved; the separator
     * suffix stops a sibling such as "/rootX" from matching base "/root", and an IOException
     * counts as outside.
     */
    private boolean isWithinDir(String relativePath) {
        try {
            File base   = new File(dirPath).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mkdir creates a single level, so dirPath itself must already exist for these folders to be
     * made.
     */
    private void createFolders() {
        File data = new File(dirPath + "/data");
        if (!data.exists()) {
            data.mkdir();
        }

        File sound = new File(dirPath + "/sound");
        if (!sound.exists()) {
            sound.mkdir();
        }

        File music = new File(dirPath + "/music");
        if (!music.exists()) {
            music.mkdir();
        }
    }

    /**
     * Handles the entry at index, then calls itself with index + 1 from the completion callbacks,
     * so entries run one after another in list order; the return value is always 1.
     */
    int downloadFiles(final ArrayList<LinkItem> urls, final int index) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... param) {
                LinkItem linkItem = _links.get(index);

                // The ID is looked up by the 1-based position and the version; "DONE" means this
                // entry already finished for this version, so a new version is downloaded again.
                String downloadIdStr = Utils.getDownloadId(dirPath, index + 1, linkItem.version);
                if (!downloadIdStr.equals("DONE")) {
                    String fileName = linkItem.isZip
                            ? linkItem.fileName
                            : linkItem.path;
                    PRDownloader.download(linkItem.link, dirPath, fileName).build().setOnStartOrResumeListener(
                                    new OnStartOrResumeListener() {

                                        @Override
                                        public void onStartOrResume() {
                                        }
                                    }).setOnProgressListener(new OnProgressListener() {

                        @Override
                        public void onProgress(Progress progress) {
                            // Per-file percent, e.g. 512 of 2048 bytes gives 25.
                            long progressPercentOne = progress.currentBytes * 100 / progress.totalBytes;
                            progressBarOne.setProgress((int) progressPercentOne);

                            textViewProgressOne.setText(Utils.getProgressDisplayLine(progress.currentBytes,
                                                                                     progress.totalBytes));

                            // Each file gets an equal share of 100; with 4 files at index 2 and
                            // the current file at 50%, the result is 2*100/4 + 50/4 = 50 + 12 =
                            // 62, using integer division.
                            long progressPercentTwo =
                                    index * 100 / _links.size() + progressPercentOne / _links.size();
                            progressBarTwo.setProgress((int) progressPercentTwo);

                            textViewProgressTwo.setText(progressPercentTwo + "%");
                        }
                    }).start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            textViewProgressOne.setText("Đang xử lý gói tin,vui lòng chờ!!");
                            new AsyncTask<String, Void, Void>() {
                                @Override
                                protected Void doInBackground(String... param) {
                                    // The two parameters come from the execute call below: the
                                    // saved archive path and the extraction folder.
                                    String pathInZip = param[0], pathToExtract = param[1];
                                    try {
                                        if (linkItem.isZip) {
                                            // DONE is saved only after unzip returns, so a failed
                                            // extraction leaves the entry to be downloaded again
                                            // on the next pass; the archive is deleted only after
                                            // that.
                                            Utils.unzip(pathInZip, pathToExtract);

                                            Utils.saveDownloadId(dirPath,
                                                                 index + 1,
                                                                 linkItem.version,
                                                                 "DONE");

                                            File zipFile = new File(pathInZip);
                                            if (zipFile.exists()) {
                                                zipFile.delete();
                                            }
                                        }
                                        else {
                                            Utils.saveDownloadId(dirPath, index + 1, linkItem.version, "DONE");
                                        }
                                    } catch (Exception e) {
                                        // Any failure counts against the pass, but the chain still
                                        // continues in onPostExecute.
                                        ++errorFiles;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // Runs on the UI thread after the background work; the last
                                    // entry enters the game only if no entry in this pass failed.
                                    if (index + 1 < _links.size()) {
                                        downloadFiles(urls, index + 1);
                                    }
                                    else {
                                        if (errorFiles == 0) {
                                            enterGame();
                                        }
                                        else {
                                            buttonTwo.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }.execute(dirPath + "/" + fileName, dirPath + linkItem.path);
                        }

                        @Override
                        public void onError(Error error) {
                            // A failed download is counted and skipped so the remaining entries
                            // still run; after the last entry only retry is offered.
                            ++errorFiles;
                            if (index + 1 < _links.size()) {
                                downloadFiles(urls, index + 1);
                            }
                            else {
                                buttonTwo.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else {
                    // Entries already done for their version are skipped without any network
                    // request.
                    if (index + 1 < _links.size()) {
                        downloadFiles(urls, index + 1);
                    }
                    else {
                        if (errorFiles == 0) {
                            enterGame();
                        }
                        else {
                            // This branch runs in doInBackground, so the view change is posted to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    buttonTwo.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }

                return null;
            }
        }.execute("");

        return 1;
    }

    private void enterGame() {
        // Starts the game activity without finishing this one.
        startActivity(new Intent(this, pelvidor.class));
    }

    public void onClickListenerTwo() {
        buttonTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The counter is reset so the new pass judges only its own failures; entries
                // already marked DONE are skipped on the re-run.
                errorFiles = 0;

                downloadLinks();
            }
        });
    }
}
