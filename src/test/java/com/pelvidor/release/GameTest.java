/*
 * Robolectric tests that drive the launcher, the game activity, the update dialog and the
 * registration screen. Before every test a GameServer is started over a fresh temporary folder.
 * Each test puts files in that folder (a links.txt list of packs, the pack files, an update
 * package) and then starts activities. waitFor pumps the main looper until background work has
 * shown its result. Uncaught exceptions from any thread are collected and checked in stopServer,
 * so a crash in a background task fails the test that caused it.
 */
package com.pelvidor.release;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.hardware.*;
import android.os.*;
import android.view.*;

import com.sun.net.httpserver.HttpServer;
import com.vl1.vlngaotuyetmobi.R;

import gameserver.GameServer;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The jobs as Android runs them, against the server stand-in on a folder of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Lines of links.txt as the tests exercise them: URL, target folder written with backslashes,
     * file name, whether to unzip, and a version. The zip line ends at its version field so that
     * each test can append its own, as in ZIP_LINE + "1".
     */
    private static final String ZIP_LINE = "http://localhost/packs/maps.zip,\\data,maps.zip,True,";
    private static final String FILE_LINE = "http://localhost/packs/config.txt,\\data\\config.txt,config.txt,False,1";
    /**
     * These are the two permissions, in this order, that the game requests with code 9001 before a
     * download, as the update tests assert.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                             Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    private HttpServer server;
    /**
     * A Vector, because the default handler may add to it from background threads.
     */
    private final List<Throwable> crashes = new Vector<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same root the app computes through Utils.getRootDirPath, so dataText reads what the
     * launcher wrote.
     */
    private final File dataDir = new File(Utils.getRootDirPath(app));

    @Before
    public void startServer() throws Exception {
        // Without this, a crash on a background thread would not fail the test; collecting it lets
        // stopServer report it.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        server = GameServer.start(serverFolder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
        assertEquals(List.of(), crashes);
    }

    /**
     * Writes UTF-8 text under the served folder, creating parent folders, and returns the file so
     * that servePacks can reopen it as a zip.
     */
    private File serve(String path, String text) throws Exception {
        File file = new File(serverFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes("UTF-8")).toFile();
    }

    private void servePacks(String... links) throws Exception {
        // serve first creates maps.zip empty, then this stream overwrites it with two entries.
        // Each entry's text is its own name, so a test can check an extracted file against its
        // path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(serve("packs/maps.zip", "")))) {
            for (String name : new String[] {"maps/a.txt", "maps/b.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        serve("packs/config.txt", "config");
        // One pack per line; with no arguments, links.txt is empty.
        serve("links.txt", String.join("\n", links));
    }

    private String dataText(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, path).toPath()), "UTF-8");
    }

    /** MainActivity as Android's launcher starts it, once it has started another screen or offers a retry. */
    static MainActivity startLauncher() throws Exception {
        // setup runs create, start and resume. The launcher then works in the background, so the
        // wait ends once it has either started the next activity or shown buttonTwo, its retry
        // button.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null || launcher.buttonTwo.isShown());
        return launcher;
    }

    private static void assertEntersGame(MainActivity launcher) {
        // getNextStartedActivity removes the intent it returns, so this check consumes the launch.
        assertEquals(pelvidor.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private pelvidor openGame() throws Exception {
        servePacks(FILE_LINE);
        // Serves only the config.txt pack, then builds pelvidor from the intent the launcher
        // started, as the launcher would open it.
        return Robolectric.buildActivity(pelvidor.class, shadowOf(startLauncher()).getNextStartedActivity()).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for at most 10 s. Each round runs the main looper's queued tasks, so
        // results posted from background threads (AsyncTask results, downloader callbacks) get
        // delivered.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherFetchesTheGoodLinksAndEntersTheGame() throws Exception {
        // the two bad lines name no file on the server: fetching one would keep the launcher from the game
        servePacks(ZIP_LINE + "1", FILE_LINE,
                   "http://localhost/packs/short.txt,\\data\\short.txt,short.txt,False",
                   "http://localhost/packs/outside.txt,..\\outside.txt,outside.txt,False,1");
        assertEntersGame(startLauncher());
        assertEquals("maps/a.txt", dataText("data/maps/a.txt"));
        assertEquals("maps/b.txt", dataText("data/maps/b.txt"));
        assertEquals("config", dataText("data/config.txt"));
        // The archive is extracted under data/ because of the line's \data target, and the archive
        // itself is not left in the data root.
        assertFalse(new File(dataDir, "maps.zip").exists());
    }

    @Test
    public void launcherSkipsADonePackAndFetchesANewVersion() throws Exception {
        servePacks(ZIP_LINE + "1", FILE_LINE);
        assertEntersGame(startLauncher());
        // With the local file and the served copies deleted, a relaunch shows that a pack whose
        // version is already recorded is not fetched again: the file stays missing and the game is
        // still entered.
        new File(dataDir, "data/maps/a.txt").delete();
        new File(serverFolder.getRoot(), "packs/maps.zip").delete();
        new File(serverFolder.getRoot(), "packs/config.txt").delete();
        assertEntersGame(startLauncher());
        assertFalse(new File(dataDir, "data/maps/a.txt").exists());

        // Version 2 of the same link counts as new, so the pack is fetched and unpacked again.
        servePacks(ZIP_LINE + "2", FILE_LINE);
        assertEntersGame(startLauncher());
        assertEquals("maps/a.txt", dataText("data/maps/a.txt"));

        // a pack that the server lacks, before the last one, which is done: the retry is offered
        serve("links.txt", String.join("\n", "http://localhost/packs/gone.txt,\\data\\gone.txt,gone.txt,False,3", FILE_LINE));
        assertTrue(startLauncher().buttonTwo.isShown());
    }

    @Test
    public void launcherRetriesAFailedListOrPack() throws Exception {
        // Nothing is served yet, so even the list fails and the retry button shows.
        assertTrue(startLauncher().buttonTwo.isShown());
        // A corrupt archive must neither let the launcher into the game nor crash it; crashes
        // would be caught by stopServer.
        serve("packs/maps.zip", "not a zip");
        serve("links.txt", ZIP_LINE + "1");
        MainActivity launcher = startLauncher();
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        // Once a valid zip is served, pressing retry fetches the pack again and enters the game.
        servePacks(ZIP_LINE + "1");
        launcher.buttonTwo.performClick();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEntersGame(launcher);
        assertEquals("maps/b.txt", dataText("data/maps/b.txt"));
    }

    @Test
    public void installIdIsMadeOnceAndKept() {
        // uniqueID is a static cache. Clearing it before the second call makes getInstallID find
        // the id somewhere other than that field, which shows the id is kept.
        ReflectionHelpers.setStaticField(MainActivity.class, "uniqueID", null);
        String id = MainActivity.getInstallID(app);
        // Throws if the id is not a UUID string.
        UUID.fromString(id);
        ReflectionHelpers.setStaticField(MainActivity.class, "uniqueID", null);
        assertEquals(id, MainActivity.getInstallID(app));
    }

    @Test
    public void gameOpensInLandscapeWithTheEnginesView() throws Exception {
        pelvidor game = openGame();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // The engine's GL view is the first child of the content view.
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }

    @Test
    public void gameFollowsTheDeviceBetweenLandscapes() throws Exception {
        // The accelerometer is registered with the shadow sensor manager before the game opens, so
        // the game finds a sensor to listen to.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        pelvidor game = openGame();
        // turned over, upright, flat, back
        float[][] readings = {{-9.8f, 0, 0}, {0, 9.8f, 0}, {0, 0, 9.8f}, {9.8f, 0, 0}};
        // OrientationSensorListener ignores the upright and flat readings. The reverse landscape
        // set by the first reading therefore stays until the last reading turns it back.
        int[] expected = {SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                          SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_LANDSCAPE};
        for (int i = 0; i < readings.length; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).build());
            // The handler posts to the main looper, so the looper is idled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], game.getRequestedOrientation());
        }
    }

    @Test
    public void gameReadsTheBatteryLevel() throws Exception {
        pelvidor game = openGame();
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                                   .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.4f, pelvidor.getBatteryLevel(), 1e-6f);
        // Level 40 on scale 100 gives 0.4. An intent that carries neither extra gives -1.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1f, pelvidor.getBatteryLevel(), 0f);
    }

    @Test
    public void gameMakesTheDataFoldersWhenPermitted() throws Exception {
        pelvidor game = openGame();
        new File(dataDir, "data/config.txt").delete();
        // Removes the data folder so that requestPermission has to create it again.
        new File(dataDir, "data").delete();
        pelvidor.requestPermission();
        assertTrue(new File(dataDir, "data").isDirectory());
        // A granted result for a different permission under the same code must go through without
        // throwing.
        game.onRequestPermissionsResult(9001, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void gameFreesTheEnginesMemoryWhenAndroidRunsLow() throws Exception {
        pelvidor game = openGame();
        long textureMemory = pelvidor.getTextureMemoryUsage();
        assertTrue(textureMemory > 0);
        // UI_HIDDEN leaves the engine's texture memory as it is; only RUNNING_LOW frees all of it.
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(textureMemory, pelvidor.getTextureMemoryUsage());
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, pelvidor.getTextureMemoryUsage());
    }

    @Test
    public void gameMapsTheEnginesEmojiByCode() throws Exception {
        openGame();
        EmojiItem[] list = pelvidor.getEmojiItemList();
        assertTrue(list.length > 0);
        assertEquals(list.length, pelvidor.getEmojiMap().size());
        for (EmojiItem item : list) {
            // Each item is stored under its own emojiCode, and the stored value is the same
            // object, not a copy.
            assertSame(item, pelvidor.getEmojiMap().get(item.emojiCode));
        }
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        assertNull(jxApplication.checkForUpdate(303));
        // A null result means no update. A non-null one is the folder name that DownloadDialog
        // downloads into.
        assertEquals(jxApplication.getDownloadFolder(), jxApplication.checkForUpdate(304));
        serve("dl/update.apk", "new version");
        pelvidor game = openGame();
        // With storage already granted, showDownload opens the dialog at once instead of asking
        // for permission first.
        shadowOf(game.getApplication()).grantPermissions(STORAGE);

        pelvidor.showDownload();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The installer launch shows that the download finished and startInstallUpdate ran. By
        // then the dialog has dismissed itself.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        // The package sits under getExternalFilesDir of the download folder, which is
        // DownloadDialog's path from Q on.
        File apk = new File(game.getExternalFilesDir(jxApplication.getDownloadFolder()), "update.apk");
        assertEquals("new version", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the app's provider authority, with read
        // permission granted, rather than a plain file path.
        assertTrue(install.getDataString().startsWith("content://com.vl1.vlngaotuyetmobi.provider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // For a path where no package was written, startInstallUpdate returns false.
        assertFalse(jxApplication.startInstallUpdate(new File(game.getFilesDir(), "update.apk").getPath()));
    }

    @Test
    public void updateAsksForStorageFirstAndAFailedDownloadCloses() throws Exception {
        pelvidor game = openGame();
        pelvidor.showDownload();
        // Without storage permission no dialog appears; a permission request is made instead.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(9001, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Drops the intents started so far, so the final null check sees only what the failed
        // download might start.
        shadowOf(game).clearNextStartedActivities();

        shadowOf(game.getApplication()).grantPermissions(STORAGE);
        // This granted result for code 9001 is what makes the game open the dialog.
        game.onRequestPermissionsResult(9001, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog && dialog.isShowing());
        // the server has no package: the dialog closes and nothing is installed
        waitFor(() -> !dialog.isShowing());
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    private static void register(AccountRegistrationActivity screen, String name, String password, String again) {
        // Sets the package-private fields and clicks. The click runs register synchronously as far
        // as starting the AsyncTask.
        screen.editTextUsername.setText(name);
        screen.editTextPassword.setText(password);
        screen.editTextPasswordAgain.setText(again);
        screen.findViewById(R.id.buttonRegister).performClick();
    }

    @Test
    public void registrationMakesANewAccountFromAWholeFormOnly() throws Exception {
        pelvidor game = openGame();
        pelvidor.openAccountRegistration("http://localhost");
        Intent intent = shadowOf(game).getNextStartedActivity();
        AccountRegistrationActivity screen = Robolectric.buildActivity(AccountRegistrationActivity.class, intent).setup().get();
        register(screen, "player one", "", "");
        // After the sleep and idle the message still reads fill_all_fields, so no request has
        // replaced it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.fill_all_fields), screen.textViewMessage.getText().toString());
        register(screen, "player one", "secret", "other");
        // The mismatch is caught synchronously, so no waiting is needed before checking.
        assertEquals(screen.getString(R.string.passwords_differ), screen.textViewMessage.getText().toString());
        register(screen, "player one", "secret", "secret");
        // A 200 reply finishes the screen, and the toast is shown just before that.
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.account_created), ShadowToast.getTextOfLatestToast());

        AccountRegistrationActivity again = Robolectric.buildActivity(AccountRegistrationActivity.class, intent).setup().get();
        // The server refuses the same name a second time. Its reply body is shown unchanged and
        // the screen stays open.
        register(again, "player one", "other", "other");
        waitFor(() -> again.textViewMessage.length() > 0);
        assertEquals("Tên tài khoản player one đã được sử dụng", again.textViewMessage.getText().toString());
        assertFalse(again.isFinishing());
    }
}
