package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @Before
    public void setUp() {
        webViewInstalled();
    }

    @Test
    public void launcherStartsTheGamesShell() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://games-hub.example/?app=games#/games", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("GDZAndroid"));
        assertNotNull(shadow.getJavascriptInterface("GranaGamesNative"));
        assertSame(AppLinks.class, shadow.getWebViewClient().getClass().getEnclosingClass());
    }
}
