/*
 * Keeps the subscription list as one JSON array string in Profile.prefs and downloads
 * subscriptions. Each change reads the whole list with list(), edits it in memory and writes it
 * all back with save(). The synchronized static methods run these read-modify-write steps one at a
 * time within the process. load() fetches a subscription over HTTP with the device ID header,
 * parses the body through Profile and records the result with touch(), which also sets the global
 * last-update time that due() checks. describe() turns the panel's usage header into a short line.
 */
package com.pelberia.vpn;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Подписки: ссылка, когда обновлялась и сколько серверов дала; их загрузка и ID устройства (HWID).
// Хранятся в настройках серверов (Profile.prefs): сброс настроек их не трогает.
final class Sub {
    /**
     * The url identifies the record: find, touch and remove match it exactly, so a copy with extra
     * spaces would be a separate entry.
     */
    String url = "";
    String name = "";
    int count;
    long lastSync;
    String status = "";   // "ok" или пусто — всё хорошо, иначе текст ошибки
    String info = "";     // subscription-userinfo панели как есть

    static final String KEY_SUBS = "subs";
    static final String KEY_HWID = "hwid";

    // ── хранилище ──
    static synchronized List<Sub> list(Context c) {
        // Stored JSON that fails to parse gives the records read so far, often an empty list,
        // instead of throwing.
        List<Sub> out = new ArrayList<Sub>();
        try {
            JSONArray a = new JSONArray(Profile.prefs(c).getString(KEY_SUBS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Sub s = new Sub();
                // A missing field becomes empty text or zero, so a record without some keys still
                // loads.
                s.url = o.optString("url", "");
                s.name = o.optString("name", "");
                s.count = o.optInt("count", 0);
                s.lastSync = o.optLong("lastSync", 0);
                s.status = o.optString("status", "");
                s.info = o.optString("info", "");
                out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * save is not synchronized itself, but every caller (addOrUpdate, touch and remove) holds the
     * class lock. apply() writes in the background.
     */
    private static void save(Context c, List<Sub> all) {
        JSONArray a = new JSONArray();
        try {
            for (Sub s : all) a.put(new JSONObject().put("url", s.url).put("name", s.name)
                    .put("count", s.count).put("lastSync", s.lastSync)
                    .put("status", s.status).put("info", s.info));
        } catch (Exception ignored) {}
        Profile.prefs(c).edit().putString(KEY_SUBS, a.toString()).apply();
    }

    private static Sub find(List<Sub> all, String url) {
        for (Sub s : all) if (s.url.equals(url)) return s;
        return null;
    }

    /** Запись для url (новая — в конец списка); null в name оставляет прежнее имя. */
    static synchronized Sub addOrUpdate(Context c, String url, String name) {
        List<Sub> all = list(c);
        Sub s = find(all, url);
        if (s == null) {
            s = new Sub();
            s.url = url;
            // With no name given, the link's host is used. That host is "" for links that do not
            // resolve to http or https.
            s.name = name == null ? host(url) : name;
            all.add(s);
        } else if (name != null) s.name = name;
        save(c, all);
        return s;
    }

    /**
     * This public form leaves the stored usage info unchanged.
     */
    static void touch(Context c, String url, int count, String status) {
        touch(c, url, count, status, null);
    }

    /** Отмечает обновление: сейчас, число серверов, статус; info — только если не null. */
    private static synchronized void touch(Context c, String url, int count, String status, String info) {
        List<Sub> all = list(c);
        Sub s = find(all, url);
        if (s != null) {
            s.lastSync = System.currentTimeMillis();
            s.count = count;
            s.status = status == null ? "" : status;
            if (info != null) s.info = info;
            save(c, all);
        }
        // The global time is set even when url matches no record, so due() still counts that
        // update as a sync.
        Settings.put(c, Settings.LAST_SUB, System.currentTimeMillis());
    }

    /** Пора обновить: подписки есть, расписание включено и интервал прошёл. */
    static boolean due(Context c) {
        int hours = Settings.subAutoHours(c);
        if (hours <= 0 || list(c).isEmpty()) return false;
        long last = Settings.p(c).getLong(Settings.LAST_SUB, 0);
        // For example, with hours = 12, at least 12 × 3,600,000 = 43,200,000 ms must have passed
        // since LAST_SUB. The long literal keeps the product from overflowing an int.
        return System.currentTimeMillis() - last >= hours * 3_600_000L;
    }

    static synchronized void remove(Context c, String url) {
        List<Sub> all = list(c);
        Sub s = find(all, url);
        if (s != null) all.remove(s);
        save(c, all);
        // Servers that came from this url are removed through Profile even when no record matched.
        Profile.removeSub(c, url);
    }

    static int countSub(Context c, String url) { return Profile.countSub(c, url); }

    // ── загрузка ──
    /** Скачивает подписку и возвращает её серверы; ошибка — Exception с текстом для строки. */
    static List<Profile> load(Context c, Sub s) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(address(s.url)).openConnection();
        try {
            h.setConnectTimeout(15000);
            h.setReadTimeout(20000);
            h.setRequestProperty("x-hwid", hwid(c));
            h.setRequestProperty("User-Agent", "NENIOF");
            int code = h.getResponseCode();
            // Any code outside 200–299, for example 404, becomes the error text "HTTP 404".
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            String body = read(h.getInputStream());
            List<Profile> ps = Profile.parseSubscription(body, s.url);
            // An empty server list is an error. If Profile.stubReason finds an explanation in the
            // body, that text is reported with a panel prefix.
            if (ps.isEmpty()) {
                String why = Profile.stubReason(body);
                throw new Exception(why.isEmpty() ? "нет серверов" : "Панель: " + why);
            }
            String info = h.getHeaderField("subscription-userinfo");
            // Success is recorded only after parsing, with status ok and the trimmed usage header,
            // or "" when the panel sends none.
            touch(c, s.url, ps.size(), "ok", info == null ? "" : info.trim());
            return ps;
        } finally {
            // The connection is released in finally, whether the request worked or threw.
            h.disconnect();
        }
    }

    /** sub:// несёт https-адрес в base64 после схемы. */
    private static String address(String url) {
        String u = url == null ? "" : url.trim();
        // Any other link is only trimmed.
        return u.startsWith("sub://") ? Profile.dec64(u.substring("sub://".length())) : u;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        // The whole body is buffered first and then decoded as UTF-8, so multibyte characters
        // split across reads stay intact.
        return out.toString("UTF-8");
    }

    /** Хост ссылки подписки в нижнем регистре, "" — если его нет. */
    static String host(String url) {
        String u = address(url);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "";
        String h = Uri.parse(u).getHost();
        return h == null ? "" : h.toLowerCase(Locale.US);
    }

    /** "upload=…; download=…; total=…; expire=…" → «1.5 ГБ из 50.0 ГБ · до 01.02.2027». */
    static String describe(String info) {
        // up and down start at -1, so a header with neither omits the used amount. total and
        // expire at 0 mean absent. For example, "upload=1000; download=2000; total=50000" appends
        // fmt(3000), then " из " and fmt(50000), and no date.
        long up = -1, down = -1, total = 0, expire = 0;
        for (String part : (info == null ? "" : info).split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length < 2) continue;
            long v;
            // Values are parsed as double and then truncated, so both "1000" and "1.5e9" work. A
            // value that fails to parse is skipped, and keys must match exactly.
            try { v = (long) Double.parseDouble(kv[1].trim()); } catch (Exception e) { continue; }
            if ("upload".equals(kv[0])) up = v;
            else if ("download".equals(kv[0])) down = v;
            else if ("total".equals(kv[0])) total = v;
            else if ("expire".equals(kv[0])) expire = v;
        }
        StringBuilder b = new StringBuilder();
        if (up >= 0 || down >= 0) b.append(MainActivity.fmt(Math.max(0, up) + Math.max(0, down)));
        // Without a used amount, the limit gets its own prefix instead of the joining word.
        if (total > 0) b.append(b.length() > 0 ? " из " : "лимит ").append(MainActivity.fmt(total));
        if (expire > 0) {
            if (b.length() > 0) b.append(" · ");
            // expire is in seconds, hence the × 1000. It is printed as day, month and year in the
            // device's time zone.
            b.append("до ").append(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(expire * 1000)));
        }
        return b.toString();
    }

    // ── HWID ──
    /** Заданный пользователем ID, иначе автоматический из ANDROID_ID. */
    static String hwid(Context c) {
        // A non-empty stored ID wins. setHwid stores trimmed text, so input made only of spaces
        // returns to the automatic ID.
        String own = Profile.prefs(c).getString(KEY_HWID, "");
        if (!own.isEmpty()) return own;
        String id = android.provider.Settings.Secure.getString(c.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // A name-based (MD5, version 3) UUID of a fixed prefix plus ANDROID_ID gives the same ID
        // on every call for the same device and app.
        return UUID.nameUUIDFromBytes(("neniof:" + id).getBytes())
                .toString().toUpperCase(Locale.US);
    }

    static String hwidShort(Context c) {
        String h = hwid(c);
        int dash = h.indexOf('-');
        // Returns the part before the first dash. An ID with no dash, or one that starts with a
        // dash, is returned whole.
        return dash > 0 ? h.substring(0, dash) : h;
    }

    /** Пустое значение возвращает автоматический ID. */
    static void setHwid(Context c, String v) {
        Profile.prefs(c).edit().putString(KEY_HWID, v == null ? "" : v.trim()).apply();
    }

    static void resetHwid(Context c) { setHwid(c, ""); }
}
