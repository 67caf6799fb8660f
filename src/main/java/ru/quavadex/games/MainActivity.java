/*
 * Capacitor activity that hosts the hub's games page. onCreate takes any sign-in link, registers
 * the PinBridge and GdzBridge interfaces and routes downloads and the back button. It then loads
 * the page AppLinks picks from the launch intent, or the games view of HOME_URL. onNewIntent
 * repeats the link and sign-in handling for intents that arrive while the activity is running.
 */
package ru.quavadex.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/** Игровая оболочка Грана Игры. */
public class MainActivity extends BridgeActivity {
    private static final String HOME_URL = "https://games-hub.example/?app=games";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before anything else reads the launch intent, because takeIntent clears a matched
        // sign-in link from it.
        GranaSso.takeIntent(getIntent());
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        GdzBridge gdzBridge = new GdzBridge(this, webView);

        // Мост для закрепления ярлыков игр на рабочем столе.
        webView.addJavascriptInterface(new PinBridge(this), "GranaGamesNative");
        webView.addJavascriptInterface(gdzBridge, "GDZAndroid");

        webView.setDownloadListener((url, ua, disposition, mime, length) -> {
            // Only https downloads are handled. An .apk under the hub's download path goes through
            // downloadUpdate so the page gets its gdz:apk events. Anything else is handed to an
            // external viewer, and failures are ignored.
            if (url == null || !url.startsWith("https://")) return;
            if (url.startsWith("https://games-hub.example/download/")
                    && Uri.parse(url).getPath().endsWith(".apk")) {
                gdzBridge.downloadUpdate(url);
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The page may handle back itself: gdzAndroidBack returning true, or any call to
                // gdzStepBack, makes the script yield true. evaluateJavascript delivers that as
                // the string "true".
                String js = "(function(){try{if(typeof gdzAndroidBack==='function'){var r=gdzAndroidBack();if(r===true||r==='true')return true;}if(typeof gdzStepBack==='function'){gdzStepBack();return true;}}catch(e){}return false;})()";
                webView.evaluateJavascript(js, result -> {
                    if ("true".equals(result)) return;
                    String url = webView.getUrl();
                    String h = url == null ? null : Uri.parse(url).getFragment();
                    // A hash other than empty, "/" or "/games" is a sub-view, so the WebView goes
                    // back in its history, or jumps to #/games when there is none. At those root
                    // hashes the task moves to the background instead of finishing.
                    if (h != null && !h.isEmpty() && !"/".equals(h) && !"/games".equals(h)) {
                        if (webView.canGoBack()) webView.goBack();
                        else webView.evaluateJavascript("location.hash='#/games';", null);
                        return;
                    }
                    moveTaskToBack(true);
                });
            }
        });

        AppLinks.attach(this, getBridge());
        String opening = AppLinks.take(this, getIntent(), HOME_URL, true);
        // A null from AppLinks.take means there is no link to open.
        webView.loadUrl(opening != null ? opening : HOME_URL + "#/games");
    }

    @Override
    protected void onNewIntent(Intent i) {
        boolean sso = GranaSso.takeIntent(i);
        super.onNewIntent(i);
        // BridgeActivity passes the start intent here from onCreate, which takes its link itself.
        if (getBridge() != null && i != getIntent()) {
            AppLinks.show(getBridge().getWebView(), AppLinks.take(this, i, HOME_URL, false));
        }
        // Сообщить открытой странице о новом коде входа.
        if (sso && getBridge() != null) {
            getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('gdz:sso-wake'));", null);
        }
    }
}
