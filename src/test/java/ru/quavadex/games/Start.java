/*
 * Starts MainActivity under Robolectric with the link system property, or from the launcher when
 * it is empty. It prints the intent, the loaded URL, the bridge objects added, every activity
 * started and whether the shell is finishing, and it asserts nothing.
 */
package ru.quavadex.games;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        String link = System.getProperty("link", "");
        MainActivity activity = MainActivityTest.start(link.isEmpty() ? null : link).get();
        System.out.println("start: " + activity.getIntent().getAction() + " " + link);
        ShadowWebView web = MainActivityTest.web(activity);
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        for (String name : new String[] {"GDZAndroid", "GranaGamesNative"}) {
            if (web.getJavascriptInterface(name) != null) System.out.println("JS interface: " + name);
        }
        // getNextStartedActivity removes each intent it returns, so every start prints once and
        // the loop ends at null.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i + " " + i.getData());
        }
        System.out.println("finishing: " + activity.isFinishing());
    }
}
