package ru.quavadex.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Связи между приложениями семейства.
 *
 * <p>Ссылка на сайт, маршрут которой относится к другой зоне, открывается
 * приложением этой зоны, если оно установлено.
 */
final class AppLinks {

  /** Зона этого приложения. */
  static final String SELF = "games";
  /** Зона основного приложения. */
  static final String DZYAK = "dzyak";
  /** Зона приложения коротких видео со своим доменом. */
  static final String SKOP = "skop";

  static final String SITE = "https://portal.example/";
  static final String SKOP_SITE = "https://shorts.example/";

  /** Маршруты, которые показываются в этом приложении. */
  private static final Pattern HERE = Pattern.compile(
      "^#/(games?|bonuses|wallet|cabinet|settings|login|auth|reset"
      + "|legal|support)(/|\\?|$)");

  /** Признаки зон по маршруту (первое совпадение). */
  private static final Pattern GAMES = Pattern.compile("^#/games?(/|\\?|$)");
  private static final Pattern MUSIC = Pattern.compile("^#/music(/|\\?|$)");
  private static final Pattern MESSENGER =
      Pattern.compile("^#/(messages|chats?|channels|calls|status|tgset|friends)(/|\\?|$)");
  private static final Pattern SHORTS = Pattern.compile("^#/(shorts|skop)(/|\\?|$)");
  /**
   * Takes a 6 to 64 character id after ?v= or &v=. For "#/shorts?v=abc123" group 1 is "abc123".
   */
  private static final Pattern SKOP_V = Pattern.compile("[?&]v=([\\w-]{6,64})");

  /** Пути сайта, которые переводятся в маршруты приложения. */
  private static final Pattern P_POST = Pattern.compile("^/(?:video|article)/(p-[\\w-]+)/?$");
  private static final Pattern P_GAME = Pattern.compile("^/game/(g[0-9a-z]+)/?$");
  private static final Pattern P_CHANNEL = Pattern.compile("^/channel/([\\w.-]+)/?$");
  private static final Pattern P_TRACK = Pattern.compile("^/track/([\\w.-]+)/?$");
  private static final Pattern P_SKOP = Pattern.compile("^/skop/([\\w-]{6,64})/?$");
  /**
   * m or j, then an 8 to 32 character code. "/j/abcdEFGH" maps to "#/j/abcdEFGH".
   */
  private static final Pattern P_INVITE = Pattern.compile("^/([mj])/([\\w-]{8,32})/?$");
  /** Путь из одного раздела сайта. */
  private static final Pattern P_SECTION = Pattern.compile("^/([a-z]+)/?$");

  /** Последний уход: тот же адрес в течение 1,5 с повторно не открываем. */
  private static String lastUrl = "";
  private static long lastAt = 0;

  private AppLinks() {}

  /** application id зоны; null — не наше приложение. */
  static String pkg(String z) {
    // String.valueOf turns null into "null", which matches no case, so a null zone yields null
    // instead of throwing in the switch.
    switch (String.valueOf(z)) {
      case DZYAK:
        return "ru.quavadex.app";
      case "games":
        return "ru.quavadex.games";
      case "music":
        return "ru.quavadex.music";
      case "messenger":
        return "ru.quavadex.messenger";
      case SKOP:
        return "ru.granatok.app";
      default:
        return null;
    }
  }

  /** Хост deep link'а для зоны: у основного приложения это app. */
  private static String host(String z) {
    return DZYAK.equals(z) ? "app" : z;
  }

  /** Пакеты своих приложений. */
  private static boolean ours(String pkg) {
    return pkg != null
        && (pkg.startsWith("ru.quavadex.") || "ru.granatok.app".equals(pkg));
  }

  /** https://portal.example/ и www.*. */
  static boolean ownUrl(Uri u) {
    if (u == null) {
      return false;
    }
    // Only https counts. An http link to the same host is not treated as own.
    if (!"https".equals(u.getScheme())) {
      return false;
    }
    String h = u.getHost();
    return "portal.example".equals(h) || "www.portal.example".equals(h);
  }

  /** https://shorts.example/ и www.*. */
  static boolean skopUrl(Uri u) {
    if (u == null) {
      return false;
    }
    if (!"https".equals(u.getScheme())) {
      return false;
    }
    String h = u.getHost();
    return "shorts.example".equals(h) || "www.shorts.example".equals(h);
  }

  private static boolean root(Uri u) {
    String p = u.getPath();
    // index.html counts as root, so its fragment and app parameter are read the same way.
    return p == null || p.isEmpty() || "/".equals(p) || "/index.html".equals(p);
  }

  /**
   * URL -> маршрут приложения; "" — корень, null — не маршрутизируется.
   */
  static String route(Uri u) {
    if (!ownUrl(u)) {
      return null;
    }
    if (root(u)) {
      String f = u.getEncodedFragment();
      // A bare "#/" is ignored and falls through to the app parameter. "#/games/x" gives
      // "#/games/x".
      if (f != null && f.startsWith("/") && f.length() > 1) {
        return "#" + f;
      }
      String app = u.getQueryParameter("app");
      if ("games".equals(app)) {
        return "#/games";
      }
      if ("music".equals(app)) {
        return "#/music";
      }
      if ("messenger".equals(app)) {
        return "#/messages";
      }
      // "" means the site root, which zone() assigns to the main app.
      return "";
    }
    String p = u.getPath();
    Matcher m = P_POST.matcher(p);
    if (m.matches()) {
      return "#/post/" + m.group(1);
    }
    m = P_GAME.matcher(p);
    if (m.matches()) {
      return "#/game/" + m.group(1);
    }
    m = P_CHANNEL.matcher(p);
    if (m.matches()) {
      return "#/channel/" + m.group(1);
    }
    m = P_TRACK.matcher(p);
    if (m.matches()) {
      // The track becomes a query on the music route, so zone() sees "#/music" and picks music.
      return "#/music?track=" + m.group(1);
    }
    m = P_SKOP.matcher(p);
    if (m.matches()) {
      return "#/shorts?v=" + m.group(1);
    }
    m = P_INVITE.matcher(p);
    if (m.matches()) {
      return "#/" + m.group(1) + "/" + m.group(2);
    }
    m = P_SECTION.matcher(p);
    if (m.matches()) {
      switch (m.group(1)) {
        case "articles":
          return "";
        case "dj":
          return "#/djs";
        case "download":
          return "#/apps";
        case "shorts":
        case "videos":
        case "friends":
        case "games":
        case "lives":
        case "music":
        case "channels":
          return "#/" + m.group(1);
        default:
          // Unknown single sections are not routed and load in place.
          return null;
      }
    }
    return null;
  }

  /** Зона, которой принадлежит маршрут; "dzyak" — всё прочее. */
  static String zone(String r) {
    if (r == null || r.isEmpty()) {
      return DZYAK;
    }
    // The trailing group needs /, ? or end, so "#/gamesx" is not a games route. Games is tested
    // before the other zones.
    if (GAMES.matcher(r).find()) {
      return "games";
    }
    if (MUSIC.matcher(r).find()) {
      return "music";
    }
    if (MESSENGER.matcher(r).find()) {
      return "messenger";
    }
    if (SHORTS.matcher(r).find()) {
      return "skop";
    }
    return DZYAK;
  }

  /** Можно ли показать маршрут здесь. */
  static boolean canShow(String r) {
    // A null or empty route is treated as showable here.
    return r == null || r.isEmpty() || HERE == null || HERE.matcher(r).find();
  }

  /** Ссылка для скопа: адрес его домена или маршрут шортсов, переведённый на этот домен. */
  private static Uri skopUri(Uri u) {
    if (skopUrl(u)) {
      return u;
    }
    String r = route(u);
    if (r == null || !SHORTS.matcher(r).find()) {
      return null;
    }
    Matcher v = SKOP_V.matcher(r);
    return Uri.parse(SKOP_SITE
        + (v.find() ? "?v=" + v.group(1) : ""));
  }

  /** Открыть ссылку в приложении зоны. false — не удалось или это приложение само. */
  static boolean open(Activity a, String z, String url) {
    String pkg = pkg(z);
    Uri redirected = url == null ? null : Uri.parse(url);
    // Never hands a link to this same package, so a link cannot loop back into this app.
    if (pkg == null || pkg.equals(a.getPackageName()) || redirected == null) {
      return false;
    }
    Intent i;
    if (SKOP.equals(z)) {
      // Скопу отдаём ссылку его домена; granaskop://auth передаём как есть.
      Uri target = skopUri(redirected);
      if (target == null
          && "granaskop".equals(redirected.getScheme())
          && "auth".equals(redirected.getHost())) {
        target = redirected;
      }
      // /auth/sso и /auth/callback отдаём скопу как granaskop://auth с тем же query.
      if (target != null && "https".equals(target.getScheme())) {
        String targetPath = target.getPath();
        if (targetPath == null) {
          targetPath = "";
        }
        if (targetPath.startsWith("/auth/sso") || targetPath.startsWith("/auth/callback")) {
          String query = target.getEncodedQuery();
          target =
              Uri.parse(
                  "granaskop://auth"
                      + targetPath.substring("/auth".length())
                      + (query == null || query.isEmpty() ? "" : "?" + query));
        }
      }
      if (target == null) {
        return false;
      }
      i = new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE);
    } else if (ownUrl(redirected)) {
      i = new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("quavadex://" + host(z) + "/open?u=" + Uri.encode(url)));
    } else {
      return false;
    }
    // With the package set, only that app can take the intent. If it is not installed,
    // startActivity throws and fire returns false.
    i.setPackage(pkg)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return fire(a, i);
  }

  /**
   * Запускает интент на UI-потоке и ждёт до двух секунд, чтобы узнать,
   * удался ли запуск.
   */
  private static boolean fire(Activity a, Intent i) {
    AtomicBoolean ok = new AtomicBoolean(false);
    // The runnable counts the latch down whether or not startActivity threw.
    CountDownLatch done = new CountDownLatch(1);
    Runnable r = () -> {
      try {
        a.startActivity(i);
        ok.set(true);
      } catch (Exception ignored) {
      }
      done.countDown();
    };
    // On the UI thread the launch runs inline. Otherwise the caller waits at most 2 s, and if the
    // runnable has not run by then the result is false even if the launch happens later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      a.runOnUiThread(r);
      try {
        done.await(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the current value of ok is returned as is.
        Thread.currentThread().interrupt();
      }
    }
    return ok.get();
  }

  /**
   * Отдаёт ссылку приложению зоны маршрута, а если маршрут здесь не
   * показывается — основному приложению.
   */
  private static boolean away(Activity a, String url, String route) {
    String z = zone(route);
    // Tries the app of the route's zone first, but never this app's own zone.
    if (!SELF.equals(z) && open(a, z, url)) {
      return true;
    }
    // Falls back to the main app only for routes this app cannot show. Here SELF is games, so the
    // first test is always true.
    if (!DZYAK.equals(SELF) && !canShow(route) && open(a, DZYAK, url)) {
      return true;
    }
    return false;
  }

  /**
   * Решает, уводить ли адрес в другое приложение; true — адрес отдан и
   * загружать его здесь не нужно.
   */
  static boolean leave(Activity a, String url, boolean http) {
    // Ссылки домена скопа при загрузке страницы сразу отдаём скопу.
    Uri uri = Uri.parse(url);
    // http is true only from shouldOverrideUrlLoading. Links on the skop domain then go straight
    // to that app, and the result is returned.
    if (http && skopUrl(uri)) {
      return open(a, SKOP, url);
    }

    String r = route(uri);
    if (r == null) {
      return false;
    }
    // In this app SELF is not DZYAK, so canShow alone decides, and routes shown here stay.
    if (DZYAK.equals(SELF)
        ? (!http || root(uri) || DZYAK.equals(zone(r)))
        : canShow(r)) {
      return false;
    }

    // Тот же адрес сразу после ухода считаем уже обработанным.
    long at = SystemClock.uptimeMillis();
    // Both WebView callbacks can call leave for the same address. A repeat within 1500 ms of the
    // last handoff reports true without launching again, so the page is still not loaded here.
    if (url.equals(lastUrl) && at - lastAt < 1500) {
      return true;
    }

    if (!away(a, url, r)) {
      return false;
    }
    // Recorded only after a successful handoff. A failed attempt does not suppress the next one.
    lastUrl = url;
    lastAt = at;
    return true;
  }


  /** Перехватывает переходы WebView, ведущие в другие приложения. */
  static void attach(Activity a, Bridge b) {
    if (b == null) {
      return;
    }
    b.setWebViewClient(
        new BridgeWebViewClient(b) {
          @Override
          public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Only top-level, non-redirect navigations are checked. Frames and redirects go to the
            // Bridge client unchanged.
            if (u != null
                && req.isForMainFrame()
                && !req.isRedirect()
                && leave(a, u.toString(), true)) {
              return true;
            }
            return super.shouldOverrideUrlLoading(v, req);
          }

          @Override
          public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
            super.doUpdateVisitedHistory(v, url, reload);
            // После ухода убираем со страницы элементы с data-app-out.
            if (!reload
                && url != null
                && leave(a, url, false)) {
              v.postDelayed(
                  () ->
                      v.evaluateJavascript(
                          "document.querySelectorAll('[data-app-out]')"
                              + ".forEach(function(e){e.remove();});",
                          null),
                  400);
            }
          }
        });
  }

  /**
   * Ссылка из VIEW-интента -> адрес для показа.
   *
   * @param base базовый адрес, к которому добавляется маршрут.
   * @param exit закрыть активити, если ссылку отдали другому приложению.
   * @return адрес для показа; null — показывать нечего или ссылку уже отдали.
   */
  static String take(Activity a, Intent it, String base, boolean exit) {
    Uri u = it == null ? null : it.getData();
    if (u == null || !Intent.ACTION_VIEW.equals(it.getAction())) {
      return null;
    }
    String url;
    // The wrapped form built by open(). Its host is not checked.
    if ("quavadex".equals(u.getScheme()) && "/open".equals(u.getPath())) {
      url = u.getQueryParameter("u");
    } else if (ownUrl(u)) {
      url = u.toString();
    } else {
      return null;
    }
    // Интент обрабатываем один раз.
    it.setData(null);

    Uri ru = url == null ? null : Uri.parse(url);
    String r = route(ru);

    // In this app SELF is not DZYAK, so any address without a route yields null.
    if (r == null && (!DZYAK.equals(SELF) || !ownUrl(ru))) {
      return null;
    }
    if (r != null && away(a, url, r)) {
      if (exit) {
        a.finish();
      }
      return null;
    }
    // False in this app. Otherwise it rebuilds the address on SITE with its path, query and
    // fragment.
    if (DZYAK.equals(SELF) && !root(ru)) {
      return SITE.substring(0, SITE.length() - 1)
          + ru.getPath()
          + (ru.getEncodedQuery() == null ? "" : "?" + ru.getEncodedQuery())
          + (ru.getEncodedFragment() == null ? "" : "#" + ru.getEncodedFragment());
    }
    return r.isEmpty() ? base : base + r;
  }

  /**
   * Если WebView уже показывает ту же страницу, меняем только location.hash,
   * иначе загружаем адрес.
   */
  static void show(WebView w, String url) {
    if (w == null || url == null) {
      return;
    }
    String current = w.getUrl();
    int urlHash = url.indexOf('#');
    // urlHash > 0 requires a '#' after at least one character.
    if (current != null && urlHash > 0) {
      int hash = current.indexOf('#');
      String base = hash >= 0 ? current.substring(0, hash) : current;
      if (base.equals(url.substring(0, urlHash))) {
        // Same page apart from the fragment, so only the hash changes and the page is not
        // reloaded. JSONObject.quote makes it a JS string literal.
        w.evaluateJavascript(
            "location.hash=" + JSONObject.quote(url.substring(urlHash)) + ";", null);
        return;
      }
    }
    w.loadUrl(url);
  }

  /**
   * Открывает ссылку во внешнем браузере; свои ссылки — в браузере, который
   * не является нашим приложением.
   */
  static void browse(Activity a, Uri u) {
    Intent i = new Intent(Intent.ACTION_VIEW, u)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Own and skop links are sent to a browser explicitly, so our own apps' link handlers do not
    // take them back.
    if (ownUrl(u) || skopUrl(u)) {
      String b = browser(a);
      if (b != null) {
        i.setPackage(b);
      }
    }
    try {
      a.startActivity(i);
    } catch (Exception e) {
      try {
        // If the chosen browser fails, retries with any handler. A second failure is ignored.
        a.startActivity(i.setPackage(null));
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Пакет браузера: обработчик по умолчанию, если он не системный выбор и не
   * наше приложение, иначе первый подходящий не наш обработчик.
   */
  private static String browser(Context c) {
    PackageManager pm = c.getPackageManager();
    Intent i =
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
    String p = ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    // "android" is the system chooser, returned when no default is set.
    if (p != null && !"android".equals(p) && !ours(p)) {
      return p;
    }
    for (ResolveInfo x : pm.queryIntentActivities(i, 0)) {
      ActivityInfo a = x.activityInfo;
      if (a != null && !ours(a.packageName)) {
        return a.packageName;
      }
    }
    return null;
  }

}
