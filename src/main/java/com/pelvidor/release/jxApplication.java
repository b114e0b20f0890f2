/*
 * Application subclass with static helpers for installing app updates. checkForUpdate compares a
 * server version code with the built-in one and gives back the download folder when an update is
 * due. startInstallUpdate passes an APK path to the system installer through an ACTION_VIEW
 * intent, with a URI form chosen by API level.
 */
package com.pelvidor.release;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class jxApplication extends Application {

    // Called when trim memory
    @Override
    public void onTrimMemory(int level) {
        Log.d("memory", ">>app onTrimMemory: " + level);
        super.onTrimMemory(level);
    }

    /**
     * From Android Q on, this returns only the relative directory name, not an absolute path; on
     * earlier versions it returns a full external-storage path.
     */
    public static String getDownloadFolder(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.DIRECTORY_DOWNLOADS;
        }
        else{
            return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
        }
    }

    public static String checkForUpdate(int codeFromServer){
        // An update is due only when the server code is strictly greater; null means none is
        // needed.
        if (codeFromServer > jxApplication.getVersion()){
            return getDownloadFolder();
        }
        return null;
    }

    private static Uri getUriFromFile(Context context, String location){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            return Uri.fromFile(new File(location));
        }
        else {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",new File(location));
        }
    }

    public static boolean startInstallUpdate(String sourcePath){
        try {
            Log.d("path", sourcePath);
            Context instance = Cocos2dxActivity.getContext();
            Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(getUriFromFile(instance, sourcePath),
                            "application/vnd.android.package-archive");
            // NEW_TASK allows the start from a context that may not be an Activity; the read grant
            // lets the installer open the content URI.
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instance.startActivity(promptInstall);
            return true;
        }
        catch (Exception e){
            // Any failure, such as a null context or a path outside the provider's roots, is
            // reported as false.
            return false;
        }
    }

    /**
     * The built-in version code that checkForUpdate compares with the server's code.
     */
    public static int getVersion(){
        return 303;
    }

    public static String getVersionName(){
        return "1.1.1";
    }
}
