/*
 * Robolectric tests of appUpgrade. It downloads the apk at the given URL into mp365_manage under
 * external storage while showing a ProgressDialog. It then starts the package installer with a
 * content URI whose authority is the package name. The tests set the all-files access mode, the
 * unknown-sources install permission and whether an installer exists. Because the download runs
 * off the main thread, await sleeps and idles the main looper until a condition holds. returnToApp
 * replays leaving for settings and coming back.
 */
package cn.mp365.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.mp365.manage.widget.AppDialog;
import cn.mp365.manage.widget.ProgressDialog;

/** appUpgrade downloads from a small HTTP server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpgradeTest {

    /**
     * The MIME type the install intent must carry and the installer's intent filter matches.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /** One storage for all tests, as a device has: FileProvider keeps the roots it found statically. */
    private static Path externalStorage;
    /**
     * 5000 bytes of 7, filled in setUp, served as the apk and compared byte for byte with the
     * saved file.
     */
    private final byte[] apk = new byte[5000];
    /**
     * Counts server requests, so a test can show that no download began before access was granted.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private String url;
    private FlutterSide flutter;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            // Paths under /broken/ send length 0, which means a chunked body, write the bytes and
            // then throw without closing. The response therefore breaks off before its final
            // chunk.
            boolean broken = exchange.getRequestURI().getPath().startsWith("/broken/");
            exchange.sendResponseHeaders(200, broken ? 0 : apk.length);
            exchange.getResponseBody().write(apk);
            if (broken) {
                throw new IOException("connection lost before the last chunk");
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/mp365-1.3.8.apk";
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external-storage");
        }
        // Set again in every test, because shadow state does not carry over between tests.
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(externalStorage.toString());
        flutter = new FlutterSide();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void allowAllFilesAccess(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) flutter.activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies all-files access and MODE_ALLOWED grants it, for this app's uid and
        // package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), flutter.activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Registers an activity that accepts VIEW of a content URI with the apk type, so the install
     * intent resolves. Without it the upgrade reports an install failure, as
     * withoutAnInstallerAToastSaysSo shows.
     */
    private void addInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK_MIME);
        shadowOf(flutter.activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(flutter.activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** Runs the main looper while the download thread works, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about 10 seconds, without failing; the assertions
        // that follow then report the problem.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what the download thread posted to the main thread, such as progress updates
            // and the final dialog or toast.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        await(() -> shadowOf(flutter.activity).peekNextStartedActivity() != null);
        return shadowOf(flutter.activity).getNextStartedActivity();
    }

    private void returnToApp() {
        // Pauses, stops and restarts the activity, as leaving for a settings screen and coming
        // back would.
        flutter.controller.pause().stop().restart();
    }

    private void assertInstallStarted(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(flutter.activity.getPackageName(), install.getData().getAuthority());
        assertEquals(APK_MIME, install.getType());
        // The saved name is the last path segment of the URL, under mp365_manage in external
        // storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "mp365_manage/mp365-1.3.8.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadsWithProgressThenStartsTheInstaller() throws Exception {
        allowAllFilesAccess(true);
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        addInstaller();
        // call returns before the download ends, so the test waits for the install intent.
        flutter.call("appUpgrade", url);

        assertInstallStarted(awaitStartedActivity());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is the progress dialog, left at 100% and dismissed.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutInstallPermissionTheDialogOpensItsSettingsAndInstallsOnReturn() throws Exception {
        allowAllFilesAccess(true);
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        addInstaller();
        flutter.call("appUpgrade", url);
        // The wait ends once an AppDialog, not the progress dialog, is the latest dialog shown.
        await(() -> ShadowDialog.getLatestDialog() instanceof AppDialog);

        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The positive button opens the unknown-sources settings page for this package.
        dialog.findViewById(R.id.positive).performClick();
        Intent settings = shadowOf(flutter.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:cn.mp365.manage"), settings.getData());

        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After restart the install intent has already been started, with no waiting, so the saved
        // file must be complete by then.
        returnToApp();
        assertInstallStarted(shadowOf(flutter.activity).getNextStartedActivity());
    }

    @Test
    public void withoutAllFilesAccessItsSettingsOpenAndTheUpgradeStartsAgainOnReturn() throws Exception {
        allowAllFilesAccess(false);
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        addInstaller();
        flutter.call("appUpgrade", url);

        // Without all-files access, the settings intent is started during call itself, and no
        // request reaches the server.
        Intent settings = shadowOf(flutter.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:cn.mp365.manage"), settings.getData());
        assertEquals(0, downloads.get());

        allowAllFilesAccess(true);
        returnToApp();
        assertInstallStarted(awaitStartedActivity());
    }

    @Test
    public void aBrokenDownloadClosesTheProgressAndToastsWithoutInstalling() throws Exception {
        allowAllFilesAccess(true);
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        addInstaller();
        flutter.call("appUpgrade", url.replace("/download/", "/broken/"));
        await(() -> ShadowToast.getLatestToast() != null);

        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("应用升级下载失败了~", text.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(flutter.activity).getNextStartedActivity());
    }

    @Test
    public void withoutAnInstallerAToastSaysSo() throws Exception {
        allowAllFilesAccess(true);
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // No installer is registered, so nothing resolves the install intent and the failure toast
        // follows the download.
        flutter.call("appUpgrade", url);
        await(() -> ShadowToast.getLatestToast() != null);

        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("应用升级安装失败了~", text.getText().toString());
    }
}
