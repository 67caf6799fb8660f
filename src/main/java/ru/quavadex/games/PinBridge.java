/*
 * Lets the page pin a home-screen shortcut for a single game. pinShortcut checks the id and
 * launcher support on the calling thread. A worker thread then fetches the icon through load and
 * square and builds a shortcut whose intent opens GameActivity on the hub URL limited to that
 * game. The pin request is submitted on the UI thread.
 */
package ru.quavadex.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Закрепление ярлыков игр на рабочем столе. */
public class PinBridge {
    private final Activity activity;

    PinBridge(Activity activity) {
        this.activity = activity;
    }

    static Bitmap square(Bitmap b) {
        // Draws on a 288-pixel dark square. The source is center-cropped to its shorter side and
        // scaled into the 48..240 box, the inner two-thirds that adaptive icons keep visible. A
        // 400×300 image gives m = 300 and a crop of (50, 0, 350, 300).
        Bitmap out = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(Color.rgb(7, 7, 6));
        int m = Math.min(b.getWidth(), b.getHeight());
        Rect from = new Rect((b.getWidth() - m) / 2, (b.getHeight() - m) / 2,
                (b.getWidth() + m) / 2, (b.getHeight() + m) / 2);
        c.drawBitmap(b, from, new Rect(48, 48, 240, 240), null);
        return out;
    }

    static Bitmap load(String iconUrl) {
        // Returns null for URLs off the hub host, for network or decode failures and after
        // 8-second timeouts; the caller then uses the launcher icon.
        if (iconUrl == null || !iconUrl.startsWith("https://games-hub.example/")) return null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(iconUrl).openConnection();
            con.setConnectTimeout(8000); con.setReadTimeout(8000);
            try (InputStream in = con.getInputStream()) {
                Bitmap raw = BitmapFactory.decodeStream(in);
                return raw == null ? null : square(raw);
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public boolean pinShortcut(String id, String title, String iconUrl) {
        // String.matches needs the whole id to be "g" plus exactly ten lowercase hex digits.
        if (id == null || !id.matches("g[0-9a-f]{10}")) return false;
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "Этот рабочий стол не принимает ярлыки", Toast.LENGTH_LONG).show());
            return false;
        }
        new Thread(() -> {
            Bitmap art = load(iconUrl);
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://games-hub.example/?app=games&only=" + id),
                    activity, GameActivity.class);
            String label = title != null && !title.trim().isEmpty() ? title.trim() : "Игра";
            shortcutIntent.putExtra("title", label);
            if (iconUrl != null && iconUrl.startsWith("https://games-hub.example/")) {
                shortcutIntent.putExtra("icon", iconUrl);
            }
            // The shortcut id depends only on the game id, so pinning the same game again reuses
            // it. The short label is cut to 24 characters, and a blank title becomes the default
            // label.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, "game-" + id)
                    .setShortLabel(label.length() > 24 ? label.substring(0, 24) : label)
                    .setLongLabel(label)
                    .setIcon(art != null ? IconCompat.createWithAdaptiveBitmap(art)
                            : IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
                    .setIntent(shortcutIntent)
                    .build();
            activity.runOnUiThread(() -> ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null));
        }).start();
        // true only means the request was started; the icon fetch and the launcher's answer come
        // later.
        return true;
    }
}
