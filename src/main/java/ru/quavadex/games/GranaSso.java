/*
 * Shares one signed-in account among the sibling packages in PEERS that carry the same signing
 * certificate. save keeps the login, password, name and a timestamp in private preferences, and
 * Provider serves that single row only to callers with a matching signature. peers reads the same
 * row from each installed sibling through its provider. takeIntent stores a one-time code and a
 * target hash from a quavadex /sso link in static fields, and ask returns them once, together with
 * the peers' accounts.
 */
package ru.quavadex.games;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Общий вход между соседними приложениями с одной подписью. */
public final class GranaSso {
    private static final String PREFS = "gdz-sso";
    /**
     * Each row holds the package name, the short app id and the display name; their order sets the
     * order of the peers array.
     */
    static final String[][] PEERS = new String[][]{
        {"ru.quavadex.app", "dzyak", "ГранаДзяк"},
        {"ru.quavadex.messenger", "messenger", "ТелеГрана"},
        {"ru.quavadex.music", "music", "Грана Музыка"},
        {"ru.quavadex.games", "games", "Грана Игры"},
        {"ru.quavadex.board", "board", "Грана Объявления"},
        {"ru.quavadex.optorg", "optorg", "ОПТТОРГ"},
    };
    private static final Pattern LOGIN = Pattern.compile("^[A-Za-z0-9_.@+-]{1,64}$");
    /**
     * Only letters, digits, underscore and hyphen, 2 to 128 characters long. A password with any
     * other character is not stored, and the previous account stays.
     */
    private static final Pattern PASS = Pattern.compile("^[A-Za-z0-9_-]{2,128}$");
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_-]{24,64}$");
    /**
     * volatile because takeIntent runs on the main thread while ask runs on the worker thread
     * started by GdzBridge.ssoAsk. An empty string means no pending link.
     */
    private static volatile String pendingCode = "";
    private static volatile String pendingTo = "";

    private GranaSso() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String appId(Context c) {
        for (String[] peer : PEERS) if (peer[0].equals(c.getPackageName())) return peer[1];
        return "";
    }

    static void save(Context c, String login, String pass, String name) {
        // A missing login or password means sign-out: the whole store is cleared, including the
        // name and the timestamp.
        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            prefs(c).edit().clear().apply();
            return;
        }
        if (!LOGIN.matcher(login).matches() || !PASS.matcher(pass).matches()) return;
        if (name == null) name = "";
        // An overlong name keeps its first 80 characters. "at" is wall-clock milliseconds.
        if (name.length() > 80) name = name.substring(0, 80);
        prefs(c).edit().putString("login", login).putString("pass", pass).putString("name", name)
                .putLong("at", System.currentTimeMillis()).apply();
    }

    static boolean takeIntent(Intent i) {
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return false;
        Uri u = i.getData();
        if (u == null || !"quavadex".equals(u.getScheme()) || !"/sso".equals(u.getPath())) return false;
        String code = u.getQueryParameter("code");
        String to = u.getQueryParameter("to");
        // The data is cleared as soon as the scheme and path match, even if the code is then
        // rejected. This stops the same intent from being taken twice, and later readers such as
        // AppLinks.take in MainActivity no longer see the link.
        i.setData(null);
        if (code == null || !CODE.matcher(code).matches()) return false;
        pendingCode = code;
        // to is kept only as an in-page hash under 300 characters: "#/games" passes, while a full
        // URL or a missing value becomes empty.
        pendingTo = to != null && to.startsWith("#/") && to.length() < 300 ? to : "";
        return true;
    }

    private static JSONArray peers(Context c) {
        JSONArray out = new JSONArray();
        PackageManager pm = c.getPackageManager();
        for (String[] peer : PEERS) {
            if (peer[0].equals(c.getPackageName())) continue;
            try {
                pm.getPackageInfo(peer[0], 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (pm.checkSignatures(c.getPackageName(), peer[0]) != PackageManager.SIGNATURE_MATCH) continue;
            try {
                Uri uri = Uri.parse("content://" + peer[0] + ".sso/login");
                try (Cursor cur = c.getContentResolver().query(uri, null, null, null, null)) {
                    // A null cursor, or one with no row because the peer is signed out, skips that
                    // peer. Columns are read by position in the order Provider.query builds them,
                    // and any exception also just skips the peer.
                    if (cur == null || !cur.moveToFirst()) continue;
                    JSONObject o = new JSONObject();
                    o.put("app", peer[1]); o.put("appName", peer[2]);
                    o.put("login", cur.getString(0)); o.put("pass", cur.getString(1));
                    o.put("name", cur.getString(2)); o.put("at", cur.getLong(3));
                    out.put(o);
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    static String ask(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("app", appId(c)); o.put("code", pendingCode); o.put("to", pendingTo);
            // The code and target are cleared before the peers are read, so a second ask gets
            // empty values. On a JSON error the partly filled object is still returned.
            pendingCode = ""; pendingTo = "";
            o.put("peers", peers(c));
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    public static class Provider extends ContentProvider {
        /**
         * The app's own uid passes directly. Any other caller needs a signature that matches this
         * app's, and a provider that has no context yet refuses.
         */
        private boolean trusted() {
            Context c = getContext();
            if (c == null) return false;
            int uid = Binder.getCallingUid();
            if (uid == android.os.Process.myUid()) return true;
            return c.getPackageManager().checkSignatures(uid, android.os.Process.myUid())
                    == PackageManager.SIGNATURE_MATCH;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returning null makes peers() on the calling side skip this app. A signed-out store
            // gives an empty cursor with the four columns.
            if (!trusted()) return null;
            SharedPreferences s = prefs(getContext());
            String login = s.getString("login", "");
            String pass = s.getString("pass", "");
            MatrixCursor cur = new MatrixCursor(new String[]{"login", "pass", "name", "at"});
            if (!login.isEmpty() && !pass.isEmpty()) {
                cur.addRow(new Object[]{login, pass, s.getString("name", ""), s.getLong("at", 0)});
            }
            return cur;
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported: insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String who, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String who, String[] args) { return 0; }
    }
}
