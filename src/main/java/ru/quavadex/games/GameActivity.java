/*
 * GameActivity shows one game per launch in the Capacitor WebView. `gameUrl` checks the intent's
 * `only` id and builds the game address, and `open` loads it, or finishes the activity when the id
 * is rejected. The title and icon from intent extras, or from page script through `TaskBridge`,
 * feed the recent-tasks entry via `task` and `applyTask`. The back button moves the task to the
 * background, and regaining focus re-hides the system bars.
 */
package ru.quavadex.games;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class GameActivity extends BridgeActivity {

  static final String SITE = "https://games-hub.example/";

  private String taskTitle = "";
  private String taskIcon = "";
  private Bitmap taskBitmap;

  /** Адрес игры из параметра only; null — если id не похож на id игры. */
  static String gameUrl(Intent intent) {
    Uri u = intent == null ? null : intent.getData();
    String id = u == null ? null : u.getQueryParameter("only");
    // The id must be "g" plus exactly ten lowercase hex digits: only=g0123abcd89 gives SITE +
    // "?app=games&only=g0123abcd89#/game/g0123abcd89", while nine digits or uppercase give null.
    return id == null || !id.matches("g[0-9a-f]{10}")
        ? null
        : SITE + "?app=games&only=" + id + "#/game/" + id;
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // JS-интерфейс для названия, иконки и сворачивания задачи.
    bridge.getWebView().addJavascriptInterface(new TaskBridge(), "GranaGamesTask");
    // Назад сворачивает игру, а не закрывает её.
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                moveTaskToBack(true);
              }
            });
    open(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Storing the new intent keeps getIntent in step with the game now shown.
    setIntent(intent);
    open(intent);
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    if (focus) {
      immersive();
    }
  }

  /** Загружает игру из интента; без корректной игры закрывается. */
  void open(Intent intent) {
    String url = gameUrl(intent);
    if (url == null) {
      finish();
      return;
    }

    task(intent.getStringExtra("title"), intent.getStringExtra("icon"));

    WebView webView = bridge.getWebView();
    // Re-sending the same game leaves the running page, and its state, untouched instead of
    // reloading it.
    if (!url.equals(webView.getUrl())) {
      webView.loadUrl(url);
    }
    immersive();
  }

  /** Название и иконка задачи в списке недавних; иконка грузится в фоне. */
  void task(String title, String icon) {
    // The title is trimmed and cut to 60 characters; a blank title keeps the previous one.
    String t = (title == null ? "" : title.trim());
    if (t.length() > 60) {
      t = t.substring(0, 60);
    }
    if (!t.isEmpty()) {
      taskTitle = t;
    }
    // Until some title has been set, nothing is applied and the icon is ignored as well.
    if (taskTitle.isEmpty()) {
      return;
    }
    applyTask();

    // Only icons under SITE that differ from the current one start a load.
    if (icon == null || icon.equals(taskIcon) || !icon.startsWith(SITE)) {
      return;
    }
    // taskIcon is set before loading, so a repeat call with the same icon starts no second thread,
    // and the UI-thread check can drop a stale result.
    taskIcon = icon;
    new Thread(
            () -> {
              Bitmap bmp = PinBridge.load(icon);
              if (bmp == null) {
                return;
              }
              runOnUiThread(
                  () -> {
                    // Пока грузилась иконка, могла смениться игра.
                    if (!icon.equals(taskIcon)) {
                      return;
                    }
                    taskBitmap = bmp;
                    applyTask();
                  });
            })
        .start();
  }

  void applyTask() {
    // A finishing activity gets no task description update.
    if (isFinishing()) {
      return;
    }
    setTaskDescription(
        new ActivityManager.TaskDescription(taskTitle, taskBitmap, Color.rgb(7, 7, 6)));
  }

  /** Полноэкранный режим без системных панелей. */
  void immersive() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = getWindow().getInsetsController();
      // With no controller available, the bars are left as they are until the next focus gain.
      if (c == null) {
        return;
      }
      c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    } else {
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  public class TaskBridge {
    @JavascriptInterface
    public void setGame(String title, String icon) {
      // JavascriptInterface methods run off the UI thread, so each call is posted to it.
      runOnUiThread(() -> task(title, icon));
    }

    @JavascriptInterface
    public void minimize() {
      runOnUiThread(() -> moveTaskToBack(true));
    }

    @JavascriptInterface
    public void close() {
      runOnUiThread(GameActivity.this::finish);
    }
  }
}
