/*
 * Exposes native actions to the hosted page, which MainActivity registers under the name
 * GDZAndroid. Calls arrive on a WebView background thread, so anything that touches the view or
 * the window is posted to the UI thread and first checks own(). Results go back to the page as
 * window CustomEvents run through evaluateJavascript: 'gdz:apk' carries update states and
 * 'gdz:sso' carries the JSON built by GranaSso.ask. MainActivity also calls downloadUpdate
 * directly from its download listener.
 */
package ru.quavadex.games;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

import java.util.concurrent.FutureTask;

/** JS-интерфейс страницы: системные полосы, вход, обновления, ссылки и буфер обмена. */
public class GdzBridge {
    private final Activity activity;
    private final WebView web;

    GdzBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    @JavascriptInterface
    public void gameBars(boolean immersive) {
        activity.runOnUiThread(() -> {
            if (!own()) return;
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
                    activity.getWindow(), activity.getWindow().getDecorView());
            if (immersive) {
                // Content is drawn under the bars so their area does not stay reserved while they
                // are hidden; the swipe behaviour set below shows them briefly without leaving
                // immersive mode.
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
                c.hide(WindowInsetsCompat.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
                c.show(WindowInsetsCompat.Type.systemBars());
            }
        });
    }

    @JavascriptInterface
    public void call(boolean active) {
        // Ничего не делает.
    }

    /**
     * The host must match exactly, so a subdomain, another host or a null URL before any page has
     * loaded all give false. It reads the WebView's URL, so it must run on the UI thread.
     */
    private boolean own() {
        String u = web.getUrl();
        return u != null && "games-hub.example".equals(Uri.parse(u).getHost());
    }

    /**
     * JSONObject.quote escapes state into a JS string literal, while percent, an int, is written
     * as it is: ("error", 0) becomes detail {state:"error",percent:0}. Posting the script lets
     * callers use this from any thread.
     */
    private void apkEvent(String state, int percent) {
        String js = "window.dispatchEvent(new CustomEvent('gdz:apk',{detail:{state:"
                + JSONObject.quote(state) + ",percent:" + percent + "}}));";
        activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Checks no host itself, because update and the download listener filter the URL first.
     * "browser" is sent before the attempt, so on failure the page sees "browser" and then
     * "error".
     */
    void downloadUpdate(String url) {
        apkEvent("browser", 0);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            apkEvent("error", 0);
        }
    }

    @JavascriptInterface
    public void minimize() {
        activity.runOnUiThread(() -> {
            if (own()) activity.moveTaskToBack(true);
        });
    }

    @JavascriptInterface
    public String version() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @JavascriptInterface
    public void ssoSave(String login, String pass, String name) {
        activity.runOnUiThread(() -> {
            // GranaSso.save treats an empty login or password as sign-out and clears the stored
            // account.
            if (own()) GranaSso.save(activity, login, pass, name);
        });
    }

    @JavascriptInterface
    public void ssoAsk() {
        activity.runOnUiThread(() -> {
            if (!own()) return;
            // GranaSso.ask queries each sibling app's provider across processes, so it runs off
            // the UI thread. Its result is already a JSON object and goes in unquoted as the
            // detail. The host is checked again on delivery because the page may have navigated
            // away in the meantime. ask also clears the pending code, so only the first call after
            // a link sees it.
            new Thread(() -> {
                String js = "window.dispatchEvent(new CustomEvent('gdz:sso',{detail:"
                        + GranaSso.ask(activity) + "}));";
                activity.runOnUiThread(() -> {
                    if (own()) web.evaluateJavascript(js, null);
                });
            }).start();
        });
    }

    @JavascriptInterface
    public void update(String url) {
        activity.runOnUiThread(() -> {
            // A null URL or any URL outside the hub's download path is dropped without an event.
            if (own() && url != null && url.startsWith("https://games-hub.example/download/")) {
                downloadUpdate(url);
            }
        });
    }

    @JavascriptInterface
    public String mediaState(String kind) {
        // Any kind other than "camera" is checked as the microphone permission. Without a grant,
        // "denied" is returned only when the platform says a rationale should be shown. Otherwise,
        // including when the permission was never asked for, the answer is "prompt".
        String perm = "camera".equals(kind) ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
        return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED ? "granted"
                : activity.shouldShowRequestPermissionRationale(perm) ? "denied" : "prompt";
    }

    @JavascriptInterface
    public void appSettings() {
        activity.runOnUiThread(() -> {
            if (!own()) return;
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
            }
        });
    }

    @JavascriptInterface
    public void openExternal(String url) {
        activity.runOnUiThread(() -> {
            if (!own() || url == null) return;
            Uri link = Uri.parse(url);
            String scheme = link.getScheme();
            if ("https".equals(scheme) || "http".equals(scheme)) AppLinks.browse(activity, link);
        });
    }

    @JavascriptInterface
    public String openApp(String url, String tag) {
        // The page's address is read on the UI thread, like in the other calls.
        FutureTask<Boolean> mine = new FutureTask<>(this::own);
        activity.runOnUiThread(mine);
        try {
            // The binder thread blocks until the UI thread has run own(). AppLinks.open is reached
            // only if that returned true, and any failure or interruption returns "0".
            return mine.get() && AppLinks.open(activity, tag, url) ? "1" : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    @JavascriptInterface
    public void copy(String text) {
        activity.runOnUiThread(() -> {
            // Null text, or text over 100000 characters, is ignored without notice.
            if (own() && text != null && text.length() <= 100000) {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Грана Игры", text));
            }
        });
    }
}
