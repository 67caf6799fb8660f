/*
 * Drives the running shell through what the page can reach: the GDZAndroid object, the WebView's
 * download listener and the Back button. setUp starts a fresh launcher shell for each test and
 * keeps its shadows. The tests call bridge methods directly and then read the evaluated
 * JavaScript, queued activity starts, the insets controller and the clipboard. Several tests first
 * move the WebView to a foreign host, because the bridge is expected to act only while the page is
 * on the hub's own host.
 */
package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.DownloadListener;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The page's calls into the running shell: GDZAndroid, downloads and back. */
@RunWith(RobolectricTestRunner.class)
public class GdzBridgeTest {
    private static final String HOME = "https://games-hub.example/?app=games";
    private MainActivity shell;
    private ShadowActivity started;
    private ShadowWebView web;
    private GdzBridge page;

    @Before
    public void setUp() {
        shell = MainActivityTest.start(null).get();
        started = shadowOf(shell);
        web = MainActivityTest.web(shell);
        page = (GdzBridge) web.getJavascriptInterface("GDZAndroid");
    }

    /**
     * The page must get a 'gdz:apk' event naming the browser, telling it the apk went to the
     * browser rather than being downloaded in the shell.
     */
    private void assertApkEvent() {
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'gdz:apk'") && js.contains("\"browser\""));
    }

    @Test
    public void backAsksThePageThenLeavesTheShell() {
        // Back first asks the page through gdzAndroidBack(): "true" means the page handled it, and
        // "false" lets the shell continue.
        shell.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("gdzAndroidBack()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(started.isTaskMovedToBack());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(started.isTaskMovedToBack());

        // After "false" on a route other than the start route, the shell goes back in WebView
        // history when it can, otherwise returns to #/games; only from the start route does it
        // move the task to back.
        shell.getBridge().getWebView().loadUrl(HOME + "#/wallet");
        web.setCanGoBack(true);
        shell.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        shell.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("location.hash='#/games';", web.getLastEvaluatedJavascript());
    }

    @Test
    public void downloadsGoToTheBrowser() {
        DownloadListener downloads = web.getDownloadListener();
        String apk = "https://games-hub.example/download/games.apk";
        // An apk from the hub's host is announced and opened by a VIEW intent; other https files
        // also get a VIEW intent, while an http link starts nothing.
        downloads.onDownloadStart(apk, "ua", "", "application/vnd.android.package-archive", 1);
        assertApkEvent();
        assertEquals(apk, started.getNextStartedActivity().getDataString());

        downloads.onDownloadStart("https://other.example/file.zip", "ua", "", "application/zip", 1);
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/file.zip", view.getDataString());

        downloads.onDownloadStart("http://other.example/file.zip", "ua", "", "application/zip", 1);
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void pageControlsTheWindowOnlyFromItsOwnHost() {
        page.gameBars(true);
        // gameBars(true) clears the status and navigation bits from the requested visible types,
        // hiding both bars, and gameBars(false) sets them again.
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, shell.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);
        page.gameBars(false);
        assertEquals(systemBars, shell.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);

        // On a foreign host, gameBars, minimize and copy all do nothing; back on HOME they work
        // again.
        shell.getBridge().getWebView().loadUrl("https://other.example/");
        page.gameBars(true);
        assertEquals(systemBars, shell.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);
        page.minimize();
        assertFalse(started.isTaskMovedToBack());
        page.copy("secret");
        assertFalse(shell.getSystemService(ClipboardManager.class).hasPrimaryClip());

        shell.getBridge().getWebView().loadUrl(HOME);
        page.minimize();
        assertTrue(started.isTaskMovedToBack());
        page.copy("g0123456789");
        assertEquals("g0123456789",
                shell.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void versionAndUpdate() {
        assertEquals("1.0", page.version());
        // update takes only an apk from the hub's host, and from there it acts like the apk
        // download above.
        page.update("https://other.example/download/games.apk");
        assertNull(started.getNextStartedActivity());
        page.update("https://games-hub.example/download/games-1.1.apk");
        assertApkEvent();
        assertEquals("https://games-hub.example/download/games-1.1.apk",
                started.getNextStartedActivity().getDataString());
    }

    @Test
    public void cameraStateAndAppSettings() throws Exception {
        // Only what the manifest asks for can be granted.
        List<String> asked = Arrays.asList(shell.getPackageManager().getPackageInfo(
                shell.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // mediaState maps a page name to its Android permission: "prompt" until granted, then
        // "granted"; the microphone stays "prompt" since only the camera was granted.
        assertEquals("prompt", page.mediaState("camera"));
        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("granted", page.mediaState("camera"));
        assertEquals("prompt", page.mediaState("microphone"));

        page.appSettings();
        Intent settings = started.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.quavadex.games", settings.getDataString());
    }
}
