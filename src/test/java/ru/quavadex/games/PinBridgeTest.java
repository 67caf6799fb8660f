/*
 * Tests PinBridge, the GranaGamesNative object through which the page pins a game to the home
 * screen. pinShortcut checks the id and title and returns at once, then finishes the pin request
 * in the background, so pinned waits for the launcher to list it. A launcher that cannot pin gets
 * a toast and no request, and square, tested alone, makes the icon from any bitmap.
 */
package ru.quavadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinBridgeTest {
    /** The pinned shortcuts, once the background pin request reaches the launcher. */
    static List<ShortcutInfo> pinned(ShortcutManager launcher) throws InterruptedException {
        // Returns when a shortcut appears or after about two seconds, in which case the size check
        // fails.
        MainActivityTest.idleUntil(() -> !launcher.getPinnedShortcuts().isEmpty());
        return launcher.getPinnedShortcuts();
    }

    @Test
    public void pageIsPinnedAsAGameShortcut() throws InterruptedException {
        MainActivity shell = MainActivityTest.start(null).get();
        ShortcutManager launcher = shell.getSystemService(ShortcutManager.class);
        shadowOf(launcher).setIsRequestPinShortcutSupported(true);
        PinBridge page = (PinBridge) MainActivityTest.web(shell).getJavascriptInterface("GranaGamesNative");

        // A short id is refused, and the title is trimmed before it becomes the label and the
        // title extra.
        assertFalse(page.pinShortcut("g0123", "Short id", null));
        assertTrue(page.pinShortcut("g0123456789", "  Шахматы  ", null));

        List<ShortcutInfo> shortcuts = pinned(launcher);
        assertEquals(1, shortcuts.size());
        ShortcutInfo game = shortcuts.get(0);
        // The id is "game-" plus the game id, and the intent opens GameActivity with that id as
        // only, as GameActivityTest.shortcut builds it.
        assertEquals("game-g0123456789", game.getId());
        assertEquals("Шахматы", game.getShortLabel().toString());
        Intent open = game.getIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g0123456789", open.getData().getQueryParameter("only"));
        assertEquals("Шахматы", open.getStringExtra("title"));
    }

    @Test
    public void launcherThatCannotPinIsToldOfByAToast() {
        MainActivity shell = MainActivityTest.start(null).get();
        ShortcutManager launcher = shell.getSystemService(ShortcutManager.class);
        shadowOf(launcher).setIsRequestPinShortcutSupported(false);
        PinBridge page = (PinBridge) MainActivityTest.web(shell).getJavascriptInterface("GranaGamesNative");

        assertFalse(page.pinShortcut("g0123456789", "Шахматы", null));
        assertEquals("Этот рабочий стол не принимает ярлыки", ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.getPinnedShortcuts().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconIsSquaredFromItsCentre() {
        // A 300 by 100 red image with a green 100-pixel square in the middle, so its centre square
        // is all green.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) wide.setPixel(x, y, Color.GREEN);
        }
        Bitmap icon = PinBridge.square(wide);
        // The icon is 288 pixels square; green at 50,50 and 237,237 shows the centre covers that
        // span, while a pixel 10 in from the left holds a fixed fill, so the picture sits inset
        // from the border.
        assertEquals(288, icon.getWidth());
        assertEquals(288, icon.getHeight());
        assertEquals(Color.GREEN, icon.getPixel(50, 50));
        assertEquals(Color.GREEN, icon.getPixel(237, 237));
        assertEquals(Color.rgb(7, 7, 6), icon.getPixel(10, 144));
    }
}
