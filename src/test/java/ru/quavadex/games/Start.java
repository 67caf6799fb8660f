package ru.quavadex.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Not a test: starts the app in its host here, Robolectric, and prints what it did.
 * {@code mvn -q test -Dtest=Start [-Dlink=URL]} starts MainActivity from the launcher, or with a
 * VIEW intent for the link. Robolectric's WebView loads no page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivityTest.webViewInstalled();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        System.out.println("start: " + intent);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(((MainActivity) activity).getBridge().getWebView());
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        for (String name : new String[] {"GDZAndroid", "GranaGamesNative"}) {
            if (web.getJavascriptInterface(name) != null) System.out.println("JS interface: " + name);
        }
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i + " " + i.getData());
        }
        System.out.println("finishing: " + activity.isFinishing());
    }
}
