/*
 * Cocos2d-x game activity whose static methods are called from native code to reach Android:
 * opening account registration, permission prompts, battery level, memory trimming and the emoji
 * list. Results for native code are posted to the GL thread through mGLSurfaceView.queueEvent, and
 * UI work goes to the UI thread through runOnUiThread. An accelerometer listener drives the
 * orientation handler; it is registered in onCreate and onResume and removed in onPause. The
 * static fields hold state that persists between native calls.
 */
package com.pelvidor.release;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvidor.release.handler.ChangeOrientationHandler;
import com.pelvidor.release.listeners.OrientationSensorListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class pelvidor extends Cocos2dxActivity {

	/**
	 * Battery charge from 0 to 1, or -1 when the broadcast lacks usable values; written by the
	 * receiver set up in setupBatteryLevel.
	 */
	private static float mBatteryLevel;
	/**
	 * Both emoji caches are filled lazily from native data on first use.
	 */
	private static EmojiItem[] mEmojiItemsList;
	private static Map<Long, EmojiItem> mEmojiMap;

	private Button button;
	/**
	 * Set to this activity in onCreate, so static methods called from native code can reach a live
	 * Activity.
	 */
	private static Context _context;

	private ChangeOrientationHandler handler;
	private SensorManager sm;
	private OrientationSensorListener listener;
	private Sensor sensor;
	private static final int PERMISSION_REQUEST_CODE = 9001;

	/**
	 * Set when showDownload has to ask for permissions first; onRequestPermissionsResult consumes
	 * it once.
	 */
	private static boolean mNeedShowDownloadDialog;

	static{
		System.loadLibrary("cocos2dcpp");
	}

	public static Context getContext(){
		return _context;
	}

	/**
	 * Does nothing before onCreate has set an Activity; otherwise it starts
	 * AccountRegistrationActivity on the UI thread, because the caller may be on another thread,
	 * and passes the base URL as an extra.
	 */
	public static void openAccountRegistration(final String apiBaseUrl) {
		final Context context = _context;

		if (!(context instanceof Activity)) {
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(context, AccountRegistrationActivity.class);
				i.putExtra("com.pelvidor.release.API_BASE_URL", apiBaseUrl);
				context.startActivity(i);
			}
		});
	}

	public static void showCaptcha(){

	}

	public static native EmojiItem[] getEmojiList();
	public static native long getTextureMemoryUsage();
	public static void logAppEvent(String key, long value1, long value2){
	}

	public static native void onCaptchaSuccess();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//Setting Screen Orientation to LandScape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Assigned first, before the sensor and battery setup, so static helpers can use it as
		// soon as possible.
		_context = this;
		handler = new ChangeOrientationHandler(this);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = new OrientationSensorListener(handler);
		// Accelerometer readings go to the listener, which reports to the orientation handler.
		sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
		setupBatteryLevel();

		String libName = System.mapLibraryName("cocos2dcpp");
		File libFile = new File("/data/app/com.vl1.thientuyetmobilevn1-2/lib/arm" + "/" + libName);
		Log.d("", libFile.getAbsolutePath());
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(libFile, "r");
			// reads the two bytes of the ELF machine field
			raf.seek(18);
			byte[] buf = new byte[2];
			raf.readFully(buf);
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onPause(){
		// Stops sensor events while the activity is paused; onResume registers the listener again.
		sm.unregisterListener(listener);
		super.onPause();
	}

	protected void onResume(){
		sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The config asks for 5/6/5 red/green/blue bits, no alpha, a 16-bit depth buffer and an
		// 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// pelvidor should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		// Keeps the display on for as long as the game view is shown.
		glSurfaceView.setKeepScreenOn(true);

		return glSurfaceView;
	}

	/**
	 * Before Android M, permissions are granted at install, so nothing is asked; this uses the
	 * same request code as the storage request, so its result takes the same path in
	 * onRequestPermissionsResult.
	 */
	public static void askForAudioPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		List<String> permissions = new ArrayList<>();
		if(ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}

		if (permissions.size() > 0){
			ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
		}
	}

	public static void askForPermission() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return;
		}

		List<String> permissions = new ArrayList<String>();
		if(ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
	}

	public static boolean hasPermission(){
		// True before Android M, or when both storage permissions are granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
				ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case PERMISSION_REQUEST_CODE: {
				if (mNeedShowDownloadDialog){
					mNeedShowDownloadDialog = false;
					showDownload();
				}
				// Only the first and last results are checked; with two permissions requested that
				// covers both, e.g. [GRANTED, DENIED] gives false.
				boolean isSuccess = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;
				// Native code is told the outcome first, and the app then exits if the request was
				// denied.
				onPermissionFinish(isSuccess);
				if (!isSuccess){
					System.exit(0);
				}
				break;
			}
		}
	}

	/**
	 * Does nothing without a context; with permission it shows a non-cancelable DownloadDialog on
	 * the UI thread, otherwise it records the need and asks, so the dialog follows the permission
	 * result.
	 */
	static void showDownload(){
		if (Cocos2dxActivity.getContext() == null){
			return;
		}
		if (hasPermission()) {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DownloadDialog dialog = new DownloadDialog(_context, mGLSurfaceView);
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}
		else{
			mNeedShowDownloadDialog = true;
			askForPermission();
		}
	}

	/**
	 * Reports success to native code without asking the user for anything.
	 */
	public static void requestPermission(){
		onPermissionFinish(true);
	}

	/**
	 * Ensures the root directory and its data folder exist, then delivers the result to native
	 * code on the GL thread.
	 */
	private static void onPermissionFinish(final boolean isSuccess){
		String dirPath = Utils.getRootDirPath(Cocos2dxHelper.getActivity());
		File data = new File(dirPath + "");
		if (!data.exists()) {
			data.mkdir();
		}
		data = new File(dirPath + "/data");
		if (!data.exists()) {
			data.mkdir();
		}
		mGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				permissionCallback(isSuccess);
			}
		});
	}

	public static float getBatteryLevel(){
		return mBatteryLevel;
	}

	public void onLowMemory() {
		Log.d("memory", ">>onLowMemory");
		super.onLowMemory();
		freeMemorySyncUIThread();
	}

	public void onTrimMemory(int level) {
		Log.d("memory", ">>onTrimMemory: " + level);
		super.onTrimMemory(level);
		// LOW, CRITICAL and COMPLETE always free memory; other levels free it only at or above
		// BACKGROUND, so RUNNING_MODERATE and UI_HIDDEN are ignored.
		switch (level) {
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				freeMemorySyncUIThread();
				break;
			default:
				if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
					freeMemorySyncUIThread();
				}
		}
	}

	private void setupBatteryLevel(){
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
		// soon as it is registered.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Example: level 45 with scale 100 gives 0.45; a missing extra yields -1 and so
				// gives -1f.
				mBatteryLevel = (level >= 0 && scale > 0) ? (float)level/scale : -1f;
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static native void callback(boolean ok);

	public static native void requestFreeMemory();

	public native static void permissionCallback(boolean isSuccess);

	/**
	 * Does nothing before the GL view exists; otherwise it posts requestFreeMemory to the GL
	 * thread via queueEvent.
	 */
	public static void freeMemorySyncUIThread() {
		if (mGLSurfaceView == null)
			return;
		mGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				requestFreeMemory();
			}
		});
	}

	public static EmojiItem[] getEmojiItemList() {
		 // A null or empty list is fetched from native code again on the next call, so an empty
		 // result is never kept.
		 if (mEmojiItemsList == null || mEmojiItemsList.length == 0) {
			 mEmojiItemsList = getEmojiList();
		}
		 return mEmojiItemsList;
	}
	
	public static Map<Long, EmojiItem> getEmojiMap() {
		if (mEmojiMap == null) {
			mEmojiMap = new HashMap<>();
		}
		EmojiItem[] list = getEmojiItemList();
		// The map is filled only once, from the first non-empty list, keyed by emojiCode; with
		// duplicate codes the later item wins.
		if (list.length > 0 && mEmojiMap.size() == 0) {
			for (int i = 0; i < list.length; i++) {
				mEmojiMap.put(list[i].emojiCode, list[i]);
			}
		}
		return mEmojiMap;
	}
}
