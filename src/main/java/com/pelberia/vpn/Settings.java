/*
 * Keeps the app's settings in one private SharedPreferences file under fixed keys. Most options
 * are stored as an int index: each getter reads it, clamps it into the range of the matching table
 * and maps it to a value, so a stale or out-of-range index never throws. Each *_NAMES array labels
 * the same indexes as its value table. All writes use apply, which saves asynchronously. Overrides
 * and the xhttp legacy flag are stored per id, under the base key joined to the id with ":".
 */
package com.pelberia.vpn;

import android.content.Context;
import android.content.SharedPreferences;

// Настройки приложения в SharedPreferences с известными ключами.
final class Settings {
    private Settings(){}

    /**
     * Name of the preferences file; changing it leaves earlier settings behind in the file with
     * the old name.
     */
    static final String P="nova_settings";

    // ══ ключи ══
    static final String DNS="dns";
    static final String ROUTING="routing";
    static final String IPV6="ipv6";
    static final String MTU="mtu";
    static final String ACCENT="accent";
    static final String HAPTIC="haptic";
    static final String AUTOCONNECT="autoconnect";
    static final String SUB_AUTO="sub_auto";
    static final String LOGLEVEL="loglevel";
    static final String PING_MODE="ping_mode";
    static final String KEEPALIVE="keepalive";
    static final String KA_EVERY="ka_every";
    static final String ECO="eco";
    static final String LAST_SUB="last_sub";
    /**
     * Used as a prefix: the stored key is "override:" followed by the id.
     */
    static final String OVERRIDE="override";        // + ":" + id
    static final String XHTTP_LEGACY="xhttp_legacy";// + ":" + id

    // ══ режимы пинга ══
    static final int PING_TCP=0, PING_ICMP=1, PING_HEAD=2, PING_GET=3, PING_KEEPALIVE=4;
    static final String[] PING_MODE_NAMES=new String[]{
        "TCP-коннект","ICMP ping","HEAD через прокси","GET через прокси","Keepalive"};

    // keepalive-интервалы (мс)
    static final String[] KA_EVERY_NAMES=new String[]{"5 с","10 с","30 с","60 с"};
    /**
     * Parallel to KA_EVERY_NAMES; index 1 (10 s) is the default.
     */
    private static final int[] KA_EVERY_MS=new int[]{5000,10000,30000,60000};

    // DNS
    static final String[] DNS_NAMES=new String[]{"Cloudflare","Google","AdGuard","Quad9"};
    // {v4 основной, v4 резервный, v6 основной}
    private static final String[][] DNS_ADDR=new String[][]{
        {"1.1.1.1","1.0.0.1","2606:4700:4700::1111"},
        {"8.8.8.8","8.8.4.4","2001:4860:4860::8888"},
        {"94.140.14.14","94.140.15.15","2a10:50c0::ad1:ff"},
        {"9.9.9.9","149.112.112.112","2620:fe::fe"}};

    // Маршрутизация
    static final String[] ROUTING_NAMES=new String[]{"Всё через туннель","Обход РФ"};

    static final String[] MTU_NAMES=new String[]{"1280","1400","1500"};
    private static final int[] MTU_VALUES=new int[]{1280,1400,1500};

    static final String[] SUB_AUTO_NAMES=new String[]{"Выкл","6 ч","12 ч","24 ч"};
    private static final int[] SUB_AUTO_HOURS=new int[]{0,6,12,24};

    static final String[] ACCENT_NAMES=new String[]{"Золото","Фиолет","Мята","Синий"};
    /**
     * ARGB colors with full alpha; ACCENT_ALT holds the second color of the accent at the same
     * index.
     */
    private static final int[] ACCENT_MAIN=new int[]{0xffffb84d,0xffa970ff,0xff3be8c0,0xff6e8cff};
    private static final int[] ACCENT_ALT =new int[]{0xffff8a3d,0xff6e8cff,0xff5bd7ff,0xffa970ff};

    static final String[] LOG_NAMES=new String[]{"Тихо","Обычно","Подробно"};
    /**
     * The stored index picks the level string: 0 is error, 1 is warning (the default), 2 is info.
     */
    private static final String[] LOG_VALUES=new String[]{"error","warning","info"};

    // ── доступ ──
    static SharedPreferences p(Context c){
        // MODE_PRIVATE limits the file to this app; every accessor reopens it by name.
        return c.getSharedPreferences(P,Context.MODE_PRIVATE);
    }
    static int i(Context c,String k,int def){ return p(c).getInt(k,def); }
    static boolean b(Context c,String k,boolean def){ return p(c).getBoolean(k,def); }
    static void put(Context c,String k,int v){ p(c).edit().putInt(k,v).apply(); }
    static void put(Context c,String k,boolean v){ p(c).edit().putBoolean(k,v).apply(); }
    static void put(Context c,String k,long v){ p(c).edit().putLong(k,v).apply(); }
    /**
     * Clears all keys, including per-id entries, so every getter falls back to its default.
     */
    static void reset(Context c){ p(c).edit().clear().apply(); }

    // ── геттеры значений ──
    static int dnsIndex(Context c){ return Math.min(DNS_NAMES.length-1,Math.max(0,i(c,DNS,0))); }
    static String[] dnsServers(Context c){ return DNS_ADDR[dnsIndex(c)]; }

    /**
     * Only two routing modes exist, so the value is clamped to 0 or 1.
     */
    static int routing(Context c){ return Math.min(1,Math.max(0,i(c,ROUTING,0))); }
    /**
     * Default index 1 gives 1400; a stored 5 clamps to 2 and returns 1500.
     */
    static int mtu(Context c){ return MTU_VALUES[Math.min(MTU_VALUES.length-1,Math.max(0,i(c,MTU,1)))]; }
    static int mtuIndex(Context c){ return Math.min(MTU_VALUES.length-1,Math.max(0,i(c,MTU,1))); }
    static boolean ipv6(Context c){ return b(c,IPV6,false); }

    static boolean haptic(Context c){ return b(c,HAPTIC,true); }
    static boolean autoConnect(Context c){ return b(c,AUTOCONNECT,false); }
    static int accentIndex(Context c){ return Math.min(ACCENT_MAIN.length-1,Math.max(0,i(c,ACCENT,0))); }
    static int accent(Context c){ return ACCENT_MAIN[accentIndex(c)]; }
    static int accentAlt(Context c){ return ACCENT_ALT[accentIndex(c)]; }

    /**
     * Default index 1 means every 6 hours; index 0 maps to 0 hours, labelled off.
     */
    static int subAutoHours(Context c){ return SUB_AUTO_HOURS[Math.min(SUB_AUTO_HOURS.length-1,Math.max(0,i(c,SUB_AUTO,1)))]; }
    static int subAutoIndex(Context c){ return Math.min(SUB_AUTO_HOURS.length-1,Math.max(0,i(c,SUB_AUTO,1))); }

    static String logLevel(Context c){ return LOG_VALUES[Math.min(LOG_VALUES.length-1,Math.max(0,i(c,LOGLEVEL,1)))]; }
    static int logIndex(Context c){ return Math.min(LOG_VALUES.length-1,Math.max(0,i(c,LOGLEVEL,1))); }

    /**
     * Default is PING_TCP; the clamp keeps the index within the five names.
     */
    static int pingMode(Context c){ return Math.min(PING_MODE_NAMES.length-1,Math.max(0,i(c,PING_MODE,PING_TCP))); }
    static String pingModeName(Context c){ return PING_MODE_NAMES[pingMode(c)]; }
    static boolean keepAlive(Context c){ return b(c,KEEPALIVE,false); }
    static int kaEveryIndex(Context c){ return Math.min(KA_EVERY_MS.length-1,Math.max(0,i(c,KA_EVERY,1))); }
    static int kaEveryMs(Context c){ return KA_EVERY_MS[kaEveryIndex(c)]; }
    static boolean eco(Context c){ return b(c,ECO,false); }

    // ── значения под отдельным id ──
    static String override(Context c,String subId){ return p(c).getString(OVERRIDE+":"+subId,""); }
    static void putOverride(Context c,String subId,String json){
        p(c).edit().putString(OVERRIDE+":"+subId, json==null?"":json).apply();
    }
    static boolean xhttpLegacy(Context c,String subId){
        return p(c).getBoolean(XHTTP_LEGACY+":"+subId,false);
    }
    /**
     * Per-id flag, read back as false when it was never set.
     */
    static void putXhttpLegacy(Context c,String subId,boolean v){
        p(c).edit().putBoolean(XHTTP_LEGACY+":"+subId,v).apply();
    }
}
