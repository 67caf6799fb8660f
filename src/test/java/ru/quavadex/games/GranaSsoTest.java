package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GranaSsoTest {
    /**
     * A 24-character code that takeIntent accepts, unlike "short" below.
     */
    private static final String CODE = "abcdefghijklmnopqrstuvwx";

    /** The row that content://ru.quavadex.games.sso/login gives a sibling, or null. */
    static String[] login(Context c) {
        // Columns 0 and 2 hold the login and the display name that the tests check, and no row
        // means nothing is saved.
        try (Cursor cur = c.getContentResolver().query(
                Uri.parse("content://ru.quavadex.games.sso/login"), null, null, null, null)) {
            return cur.moveToFirst() ? new String[] {cur.getString(0), cur.getString(1), cur.getString(2)} : null;
        }
    }

    /** Asks as the page does and waits for the answer that it dispatches. */
    static JSONObject ask(MainActivity shell) throws Exception {
        // Clears the last evaluated script so idleUntil cannot match a 'gdz:sso' event left by an
        // earlier ask and return a stale answer.
        shell.getBridge().getWebView().evaluateJavascript("", null);
        ShadowWebView web = MainActivityTest.web(shell);
        ((GdzBridge) web.getJavascriptInterface("GDZAndroid")).ssoAsk();
        MainActivityTest.idleUntil(() -> web.getLastEvaluatedJavascript().contains("gdz:sso"));
        String js = web.getLastEvaluatedJavascript();
        // The object starts 7 characters after "detail:", the length of that marker, and ends
        // before the last "}));" of the dispatch call.
        return new JSONObject(js.substring(js.indexOf("detail:") + 7, js.lastIndexOf("}));")));
    }

    static void install(ShadowPackageManager pm, String pkg, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {new Signature(signature)};
        pm.installPackage(info);
    }

    @Test
    public void siblingsShareTheLogin() throws Exception {
        ActivityController<MainActivity> running = MainActivityTest.start(
                "quavadex://games/sso?code=" + CODE + "&to=%23%2Fwallet");
        MainActivity shell = running.get();
        ShadowWebView web = MainActivityTest.web(shell);
        GdzBridge page = (GdzBridge) web.getJavascriptInterface("GDZAndroid");

        page.ssoSave("player_1", "pass-word", "Игрок");
        String[] saved = login(shell);
        assertEquals("player_1", saved[0]);
        assertEquals("Игрок", saved[2]);

        ShadowPackageManager pm = shadowOf(shell.getPackageManager());
        // The shell gets signature 0a0b, music the same and board another, so only music appears
        // in peers, with the login it serves.
        pm.getInternalMutablePackageInfo(shell.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        install(pm, "ru.quavadex.music", "0a0b");
        install(pm, "ru.quavadex.board", "0c0d");
        Robolectric.buildContentProvider(GranaSso.Provider.class).create("ru.quavadex.music.sso");
        Robolectric.buildContentProvider(GranaSso.Provider.class).create("ru.quavadex.board.sso");

        JSONObject first = ask(shell);
        assertEquals("games", first.getString("app"));
        assertEquals(CODE, first.getString("code"));
        assertEquals("#/wallet", first.getString("to"));
        JSONArray peers = first.getJSONArray("peers");
        assertEquals(1, peers.length());
        assertEquals("music", peers.getJSONObject(0).getString("app"));
        assertEquals("player_1", peers.getJSONObject(0).getString("login"));
        // The code is handed out once; a second ask gets an empty one.
        assertEquals("", ask(shell).getString("code"));

        // A sign-in link reaching the running shell wakes the page with a 'gdz:sso-wake' event.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quavadex://games/sso?code=" + CODE)));
        assertTrue(web.getLastEvaluatedJavascript().contains("'gdz:sso-wake'"));
    }

    @Test
    public void loginRulesAndSignInLinks() throws Exception {
        Context c = MainActivityTest.start(null).get();
        // A 100-character name is cut to 80. A login with a space, or a one-character password,
        // leaves the saved row as it was, and an empty login removes it.
        GranaSso.save(c, "player", "pass", "x".repeat(100));
        assertEquals(80, login(c)[2].length());
        GranaSso.save(c, "bad login", "pass", "");
        GranaSso.save(c, "other", "p", "");
        assertEquals("player", login(c)[0]);
        GranaSso.save(c, "", "pass", "");
        assertEquals(null, login(c));

        assertFalse(GranaSso.takeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quavadex://games/sso?code=short"))));
        assertFalse(GranaSso.takeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quavadex://games/open?code=" + CODE))));
        // A target outside the hub is accepted with the link but dropped, so ask reports an empty
        // to.
        assertTrue(GranaSso.takeIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("quavadex://games/sso?code=" + CODE + "&to=https://other.example/"))));
        JSONObject asked = new JSONObject(GranaSso.ask(c));
        assertEquals(CODE, asked.getString("code"));
        assertEquals("", asked.getString("to"));
    }
}
