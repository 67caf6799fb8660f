/*
 * Checks GameActivity, the window a pinned game shortcut opens. It loads the hub with the game id
 * both as the only parameter and as a #/game/ route, titles its recents entry, and answers the
 * page's GranaGamesTask bridge and the Back button. The activity is driven through an
 * ActivityController, so newIntent can deliver a second shortcut to the same window.
 */
package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** The intent of a pinned game shortcut, as PinBridge builds it. */
    static Intent shortcut(String only, String title) {
        // A null id leaves the only parameter out, which the last test uses for a shortcut with no
        // game.
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://games-hub.example/?app=games" + (only == null ? "" : "&only=" + only)))
                .setClassName("ru.quavadex.games", GameActivity.class.getName())
                .putExtra("title", title);
    }

    static ActivityController<GameActivity> open(Intent intent) {
        MainActivityTest.webViewInstalled();
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    static String recentsTitle(GameActivity game) {
        // The label given to setTaskDescription is read back from Activity's private
        // mTaskDescription field by reflection.
        return ReflectionHelpers.<ActivityManager.TaskDescription>getField(game, "mTaskDescription").getLabel();
    }

    @Test
    public void shortcutOpensItsGame() {
        ActivityController<GameActivity> controller = open(shortcut("g0123456789", "Шахматы"));
        GameActivity game = controller.get();
        ShadowWebView web = shadowOf(game.getBridge().getWebView());
        assertEquals("https://games-hub.example/?app=games&only=g0123456789#/game/g0123456789",
                web.getLastLoadedUrl());
        assertEquals("Шахматы", recentsTitle(game));
        assertFalse(game.isFinishing());

        // A second shortcut reaches the same activity, which reloads for the new id and retitles
        // rather than opening another window.
        controller.newIntent(shortcut("gabcdefabcd", "Шашки"));
        assertEquals("https://games-hub.example/?app=games&only=gabcdefabcd#/game/gabcdefabcd",
                web.getLastLoadedUrl());
        assertEquals("Шашки", recentsTitle(game));

        GameActivity.TaskBridge page = (GameActivity.TaskBridge) web.getJavascriptInterface("GranaGamesTask");
        // The title is trimmed and an empty one is ignored, so "Го" survives the next call; bridge
        // calls take effect only once the main looper is idled.
        page.setGame("  Го  ", null);
        page.setGame("", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Го", recentsTitle(game));
        page.minimize();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());
        page.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backMinimizesTheGame() {
        GameActivity game = open(shortcut("g0123456789", "Шахматы")).get();
        game.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());
    }

    @Test
    public void badOrMissingGameClosesTheWindow() {
        // An id with a character the shell rejects, or no id at all, finishes the window at start.
        assertTrue(open(shortcut("g012345678z", "Bad")).get().isFinishing());
        assertTrue(open(shortcut(null, "None")).get().isFinishing());
    }
}
