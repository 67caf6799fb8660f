package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quavadex.games.MainActivityTest.start;
import static ru.quavadex.games.MainActivityTest.web;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    /**
     * Every expected load below is this string plus a hash route such as "#/games".
     */
    private static final String HOME = "https://games-hub.example/?app=games";

    /** A top-level navigation, as the WebView asks its client about it. */
    static WebResourceRequest navigation(String url) {
        // The fixed answers describe a user tap on a link in the top frame, so the client judges
        // it as a real navigation rather than a redirect or a subframe load.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void linksThatStartTheAppAreTakenOnce() {
        MainActivity games = start("https://portal.example/#/games/g0123456789").get();
        assertEquals(HOME + "#/games/g0123456789", web(games).getLastLoadedUrl());
        assertFalse(games.isFinishing());

        // A music link is not loaded here: the shell starts the music app with the whole link
        // URI-encoded in u, then finishes so no empty games window stays open.
        MainActivity music = start("https://portal.example/#/music").get();
        Intent away = shadowOf(music).getNextStartedActivity();
        assertEquals("ru.quavadex.music", away.getPackage());
        assertEquals("quavadex://music/open?u=" + Uri.encode("https://portal.example/#/music"),
                away.getDataString());
        assertTrue(music.isFinishing());

        // This shell already loaded HOME#/games from the launcher, and the forwarded link moves it
        // by assigning location.hash, so the last loaded URL stays unchanged.
        ActivityController<MainActivity> running = start(null);
        running.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("quavadex://games/open?u=" + Uri.encode("https://portal.example/#/games/g0a1b2c3d4e"))));
        ShadowWebView web = web(running.get());
        assertEquals(HOME + "#/games", web.getLastLoadedUrl());
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("location.hash=") && js.contains("g0a1b2c3d4e"));
    }

    @Test
    public void pageNavigationHandsOtherZonesOverOnce() {
        MainActivity activity = start(null).get();
        WebView view = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        String chats = "https://portal.example/#/chats/42";
        // The same chats link is intercepted twice but only one start is queued, so a repeated
        // navigation opens the messenger once.
        assertTrue(client.shouldOverrideUrlLoading(view, navigation(chats)));
        assertTrue(client.shouldOverrideUrlLoading(view, navigation(chats)));
        Intent away = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.quavadex.messenger", away.getPackage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // False means the WebView loads the link itself, as it does for wallet and for the shell's
        // own games routes.
        assertFalse(client.shouldOverrideUrlLoading(view, navigation("https://portal.example/#/wallet")));
        assertFalse(client.shouldOverrideUrlLoading(view, navigation(HOME + "#/games/g0123456789")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A route the page itself moved to is handed over too, and the page drops its [data-app-out].
        client.doUpdateVisitedHistory(view, "https://portal.example/#/music/top", false);
        assertEquals("ru.quavadex.music", shadowOf(activity).getNextStartedActivity().getPackage());
        // The script runs after a delay, so the main looper is advanced 400 ms before the check; a
        // longer delay in the shell would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("[data-app-out]"));
    }

    @Test
    public void pageOpensSiblingAppsAndBrowsers() {
        MainActivity activity = start(null).get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // One https handler inside a ru.quavadex package and one outside it; openExternal is
        // expected to pick the outside one.
        for (String pkg : new String[] {"ru.quavadex.app", "org.example.browser"}) {
            ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
            pm.addActivityIfNotPresent(browser);
            IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
            https.addCategory(Intent.CATEGORY_BROWSABLE);
            https.addCategory(Intent.CATEGORY_DEFAULT);
            https.addDataScheme("https");
            pm.addIntentFilterForActivity(browser, https);
        }
        GdzBridge page = (GdzBridge) web(activity).getJavascriptInterface("GDZAndroid");

        // "1" means the zone's app was started and "0" that nothing was; games is this app's own
        // zone.
        assertEquals("1", page.openApp("https://portal.example/#/music", "music"));
        assertEquals("ru.quavadex.music", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals("0", page.openApp("https://portal.example/#/games", "games"));

        page.openExternal("https://portal.example/#/music");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", browse.getPackage());
        assertEquals("https://portal.example/#/music", browse.getDataString());

        // A foreign page opens no app.
        activity.getBridge().getWebView().loadUrl("https://other.example/");
        assertEquals("0", page.openApp("https://portal.example/#/music", "music"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void routesAndZones() {
        // Rows give a link, its expected route and that route's zone: a www host and index.html
        // are accepted, ?app= picks a zone's start route, path links become hash routes, and
        // "#/gamesx" falls to "dzyak" because a zone must match a whole segment, not a prefix.
        String[][] cases = {
            // link, route, zone
            {"https://portal.example/#/games/g0123456789", "#/games/g0123456789", "games"},
            {"https://www.portal.example/index.html#/music/top", "#/music/top", "music"},
            {"https://portal.example/?app=messenger", "#/messages", "messenger"},
            {"https://portal.example/?app=games#/", "#/games", "games"},
            {"https://portal.example/", "", "dzyak"},
            {"https://portal.example/game/g12ab/", "#/game/g12ab", "games"},
            {"https://portal.example/track/t-1", "#/music?track=t-1", "music"},
            {"https://portal.example/skop/abc123", "#/shorts?v=abc123", "skop"},
            {"https://portal.example/j/abcdEFGH", "#/j/abcdEFGH", "dzyak"},
            {"https://portal.example/articles", "", "dzyak"},
            {"https://portal.example/#/gamesx", "#/gamesx", "dzyak"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], AppLinks.route(Uri.parse(c[0])));
            assertEquals(c[0], c[2], AppLinks.zone(c[1]));
        }
        // Null marks a link the shell does not take, which differs from the empty route of the
        // portal root.
        assertNull(AppLinks.route(Uri.parse("http://portal.example/#/music")));
        assertNull(AppLinks.route(Uri.parse("https://other.example/#/music")));
        assertNull(AppLinks.route(Uri.parse("https://portal.example/unknown")));
    }
}
