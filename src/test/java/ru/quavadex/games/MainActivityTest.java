/*
 * Holds the helpers the other tests share and checks the launcher start. start registers a WebView
 * package, builds MainActivity with a launcher or VIEW intent and runs it to resumed. web reaches
 * the WebView's shadow through the Capacitor bridge, and idleUntil waits for background work.
 */
package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A device has a WebView installed; Capacitor's Bridge asks for its version. */
    static void webViewInstalled() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The shell as its starter starts it: with the launcher intent when {@code link} is null. */
    static ActivityController<MainActivity> start(String link) {
        webViewInstalled();
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() runs create, start and resume, so the first page load and the bridge objects are
        // in place when start returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until work that the app started on a background thread is done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 10 ms sleep, about two seconds, then returns without
        // failing, leaving the caller's next assertion to report the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void launcherStartsTheGamesShell() {
        ShadowWebView shadow = web(start(null).get());
        assertEquals("https://games-hub.example/?app=games#/games", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("GDZAndroid"));
        assertNotNull(shadow.getJavascriptInterface("GranaGamesNative"));
        // The installed WebViewClient is a class nested in AppLinks, so page navigations are
        // routed by AppLinks.
        assertSame(AppLinks.class, shadow.getWebViewClient().getClass().getEnclosingClass());
    }
}
