/*
 * Static helpers for storage and I/O: choosing a data root, reading files and streams as UTF-8
 * text, unpacking zip archives and formatting download progress. They also keep a small properties
 * file per directory that maps "index.version" keys to download ids. A caller can use it to tell
 * whether a numbered link of a given version has already been recorded. Saving loads the whole
 * file, changes one key and writes everything back.
 */
package com.pelvidor.release;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    private static final String DOWNLOAD_IDS_FILE = "download_ids.properties";

    /**
     * Prefers the app's external files dir when shared storage is mounted, and otherwise uses the
     * internal files dir.
     */
    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Any read failure, including a missing file, yields an empty string, so a caller cannot tell
     * a missing file from an empty one.
     */
    public static String getFileContent(String dirPath, String fileName) {
        try (InputStream in = new FileInputStream(new File(dirPath, fileName))) {
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    // the state of link number index is kept per version, so that a new version reads as not done
    public static String getDownloadId(String dirPath, int index, String version) {
        // Index 3 and version "2" read the key "3.2". An absent key or an absent file gives an
        // empty string.
        return loadDownloadIds(dirPath).getProperty(index + "." + version, "");
    }

    /**
     * synchronized, so two saves in this process cannot interleave their load-modify-store and
     * drop each other's key. The whole file is rewritten on every save.
     */
    public static synchronized void saveDownloadId(String dirPath, int index, String version, String id)
            throws IOException {
        Properties ids = loadDownloadIds(dirPath);
        ids.setProperty(index + "." + version, id);
        try (OutputStream out = new FileOutputStream(new File(dirPath, DOWNLOAD_IDS_FILE))) {
            ids.store(out, null);
        }
    }

    /**
     * A missing or unreadable file gives an empty Properties, which is how the first save comes to
     * create the file.
     */
    private static Properties loadDownloadIds(String dirPath) {
        Properties ids = new Properties();
        try (InputStream in = new FileInputStream(new File(dirPath, DOWNLOAD_IDS_FILE))) {
            ids.load(in);
        } catch (IOException e) {
            // nothing downloaded yet
        }
        return ids;
    }

    public static void unzip(String zipPath, String targetDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are taken as paths relative to targetDir, so "maps/a.txt" lands in
                // targetDir/maps/a.txt.
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive need not contain directory entries, so each file creates its own
                // parent folders before it is written.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
        }
    }

    /**
     * Reads to the end of the stream and decodes the bytes as UTF-8. The caller still owns the
     * stream and closes it.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        // 1048576 is the number of bytes in a MiB, so 1572864 of 3145728 bytes prints
        // "1.50MB/3.00MB". The fixed English locale keeps the decimal separator a dot whatever
        // language the device uses.
        return String.format(Locale.ENGLISH, "%.2fMB/%.2fMB", currentBytes / 1048576.0, totalBytes / 1048576.0);
    }
}
