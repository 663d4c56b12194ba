package com.pelberia.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {

    String link() {
        StringBuilder sb = new StringBuilder();
        if ("vless".equals(protocol)) {
            sb.append("vless://").append(id).append('@').append(address).append(':').append(port);
            sb.append("?encryption=none&type=").append(network).append("&security=").append(security);
            if (!sni.isEmpty()) sb.append("&sni=").append(sni);
            if (!path.isEmpty()) sb.append("&path=").append(path);
            if (!host.isEmpty()) sb.append("&host=").append(host);
            if (!serviceName.isEmpty()) sb.append("&serviceName=").append(serviceName);
            if (!publicKey.isEmpty()) sb.append("&pbk=").append(publicKey);
            if (!shortId.isEmpty()) sb.append("&sid=").append(shortId);
            if (!fingerprint.isEmpty()) sb.append("&fp=").append(fingerprint);
            if (!flow.isEmpty()) sb.append("&flow=").append(flow);
            if (!alpn.isEmpty()) sb.append("&alpn=").append(alpn);
            if (!mode.isEmpty()) sb.append("&mode=").append(mode);
            if (!xextra.isEmpty()) sb.append("&extra=").append(Uri.encode(xextra));
        } else if ("trojan".equals(protocol)) {
            sb.append("trojan://").append(password).append('@').append(address).append(':').append(port);
            sb.append("?type=").append(network).append("&security=").append(security);
            if (!sni.isEmpty()) sb.append("&sni=").append(sni);
            if (!path.isEmpty()) sb.append("&path=").append(path);
            if (!host.isEmpty()) sb.append("&host=").append(host);
            if (!serviceName.isEmpty()) sb.append("&serviceName=").append(serviceName);
            if (!fingerprint.isEmpty()) sb.append("&fp=").append(fingerprint);
            if (!alpn.isEmpty()) sb.append("&alpn=").append(alpn);
            if (!mode.isEmpty()) sb.append("&mode=").append(mode);
            if (!xextra.isEmpty()) sb.append("&extra=").append(Uri.encode(xextra));
        } else if ("vmess".equals(protocol)) {
            try {
                JSONObject j = new JSONObject();
                j.put("v", "2");
                j.put("ps", name);
                j.put("add", address);
                j.put("port", String.valueOf(port));
                j.put("id", id);
                j.put("net", network);
                j.put("path", path);
                j.put("host", host);
                j.put("tls", "tls".equals(security) ? "tls" : "");
                sb.append("vmess://").append(Base64.encodeToString(j.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (Exception e) { return ""; }
        } else if ("shadowsocks".equals(protocol)) {
            String ui = Base64.encodeToString((method + ":" + password).getBytes(), Base64.NO_WRAP);
            sb.append("ss://").append(ui).append('@').append(address).append(':').append(port);
        } else return "";
        if (!"vmess".equals(protocol)) sb.append('#').append(name);   // у vmess имя уже в ps
        return sb.toString();
    }

    public String name = "Сервер";
    public String protocol = "vless";
    public String address = "";
    public int port = 443;
    public String id = "";
    public String flow = "";
    public String security = "none";
    public String sni = "";
    public String alpn = "";
    public String fingerprint = "chrome";
    public String publicKey = "";
    public String shortId = "";
    public String network = "tcp";
    public String path = "";
    public String host = "";
    public String serviceName = "";
    public String method = "";
    public String password = "";
    public String remark = "";
    public String mode = "";
    public String headerType = "";
    public String xextra = "";
    public String sub = "";
    public String extra = "";

    static String key(Profile p) {
        String k = p.address + "|" + p.port + "|" + p.protocol + "|" + p.id +
                "|" + p.password + "|" + nz(p.network) + "|" + nz(p.path) +
                "|" + nz(p.host) + "|" + nz(p.serviceName);
        if (p.extra != null && !p.extra.isEmpty()) k += "|panel|" + nz(p.name);
        return k;
    }

    public static Profile parse(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try {
            if (s.startsWith("vless://")) return parseVless(s);
            if (s.startsWith("trojan://")) return parseTrojan(s);
            if (s.startsWith("vmess://")) return parseVmess(s);
            if (s.startsWith("ss://")) return parseShadowsocks(s);
            if (s.startsWith("socks://")) return parseSocks(s);
            if (s.startsWith("http://") && s.contains("@") && !s.contains("/?")) return parseHttpProxy(s);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Profile parseSocks(String s) {
        Uri u = Uri.parse(s.replaceFirst("^socks://", "socks5://"));
        Profile p = new Profile();
        p.protocol = "socks";
        p.address = cleanHost(u.getHost());
        p.port = u.getPort() > 0 ? u.getPort() : 1080;
        String ui = nz(u.getUserInfo());
        int c = ui.indexOf(':');
        if (c > 0) { p.id = ui.substring(0, c); p.password = ui.substring(c + 1); }
        else p.id = ui;
        p.network = "tcp"; p.security = "none";
        p.name = frag(s);
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p.address.isEmpty() ? null : p;
    }

    private static Profile parseHttpProxy(String s) {
        Uri u = Uri.parse(s);
        Profile p = new Profile();
        p.protocol = "http";
        p.address = cleanHost(u.getHost());
        p.port = u.getPort() > 0 ? u.getPort() : 8080;
        String ui = nz(u.getUserInfo());
        int c = ui.indexOf(':');
        if (c > 0) { p.id = ui.substring(0, c); p.password = ui.substring(c + 1); }
        else p.id = ui;
        p.network = "tcp"; p.security = "none";
        p.name = frag(s);
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p.address.isEmpty() ? null : p;
    }

    private static String frag(String s) {
        int i = s.indexOf('#');
        if (i < 0) return "";
        try { return java.net.URLDecoder.decode(s.substring(i + 1), "UTF-8"); }
        catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) { return s.substring(i + 1); }
    }

    /* Параметры, передаваемые через xhttpSettings.extra. */
    static final String[] XHTTP_KEYS = {
            "headers", "xPaddingBytes", "xPaddingObfsMode", "xPaddingKey", "xPaddingHeader",
            "xPaddingPlacement", "xPaddingMethod", "uplinkHTTPMethod", "sessionPlacement",
            "sessionIDPlacement", "sessionKey", "sessionIDKey", "sessionIDTable",
            "sessionIDLength", "seqPlacement", "seqKey", "uplinkDataPlacement",
            "uplinkDataKey", "uplinkChunkSize", "noGRPCHeader", "noSSEHeader",
            "scMaxEachPostBytes", "scMinPostsIntervalMs", "scMaxBufferedPosts",
            "scStreamUpServerSecs", "serverMaxHeaderBytes", "xmux", "downloadSettings"
    };

    private static Profile parseVless(String s) {
        Uri u = Uri.parse(s);
        Profile p = new Profile();
        p.protocol = "vless";
        String[] hp = hostPort(s);
        p.address = cleanHost(u.getHost());
        if (p.address.isEmpty()) p.address = hp[0];
        p.port = u.getPort() > 0 ? u.getPort() : parseInt(hp[1], 443);
        p.id = nz(u.getUserInfo());
        if (p.id.isEmpty()) {
            int start = s.indexOf("://") + 3;
            int at = s.indexOf('@', start);
            if (at > start) p.id = s.substring(start, at);
        }
        p.name = frag(s);
        String type = q(u, "type");
        p.network = normNet(type == null ? "tcp" : type);
        p.security = nz(q(u, "security"), "none");
        p.sni = nz(q(u, "sni"), nz(q(u, "peer"), ""));
        p.alpn = nz(q(u, "alpn"), "");
        p.fingerprint = nz(q(u, "fp"), "chrome");
        p.publicKey = nz(q(u, "pbk"), "");
        p.shortId = nz(q(u, "sid"), "");
        p.path = nz(q(u, "path"), "");
        p.host = nz(q(u, "host"), "");
        p.serviceName = nz(q(u, "serviceName"), nz(q(u, "servicename"), ""));
        p.mode = nz(q(u, "mode"), "");
        p.headerType = nz(q(u, "headerType"), "");
        p.xextra = xhttpExtra(u);
        p.flow = nz(q(u, "flow"), "");
        if ("reality".equals(p.security) && p.publicKey.isEmpty()) p.security = "tls";
        if (p.name == null || p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p.address.isEmpty() || p.id.isEmpty() ? null : p;
    }

    private static Profile parseTrojan(String s) {
        Uri u = Uri.parse(s);
        Profile p = new Profile();
        p.protocol = "trojan";
        String[] hp = hostPort(s);
        p.address = cleanHost(u.getHost());
        if (p.address.isEmpty()) p.address = hp[0];
        p.port = u.getPort() > 0 ? u.getPort() : parseInt(hp[1], 443);
        p.password = nz(u.getUserInfo());
        p.name = frag(s);
        p.network = normNet(nz(q(u, "type"), "tcp"));
        p.security = nz(q(u, "security"), "tls");
        p.sni = nz(q(u, "sni"), nz(q(u, "peer"), ""));
        p.alpn = nz(q(u, "alpn"), "");
        p.fingerprint = nz(q(u, "fp"), "chrome");
        p.path = nz(q(u, "path"), "");
        p.host = nz(q(u, "host"), "");
        p.serviceName = nz(q(u, "serviceName"), "");
        p.mode = nz(q(u, "mode"), "");
        p.headerType = nz(q(u, "headerType"), "");
        p.xextra = xhttpExtra(u);
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p.address.isEmpty() || p.password.isEmpty() ? null : p;
    }

    private static String normNet(String n) {
        n = nz(n).trim().toLowerCase(Locale.US);
        if (n.isEmpty()) return "tcp";
        if ("h2".equals(n) || "http".equals(n)) return "xhttp";
        if ("splithttp".equals(n)) return "xhttp";
        if ("mkcp".equals(n)) return "kcp";
        return n;
    }

	    /* Удаляет пробелы и невидимые BOM/разделители из host по всей строке подключения. */
    private static String cleanHost(String s) {
        s = nz(s);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x20 || c == 0x00A0 || c == 0x200B || c == 0x200E
                    || c == 0x200F || c == 0xFEFF || c == 0x2028 || c == 0x2029) continue;
            b.append(c);
        }
        s = b.toString();
        int x = s.indexOf("://");
        if (x >= 0) s = s.substring(x + 3);
        x = s.indexOf('/'); if (x >= 0) s = s.substring(0, x);
        x = s.lastIndexOf('@'); if (x >= 0) s = s.substring(x + 1);
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.startsWith(".")) s = s.substring(1);
        if (s.indexOf(':') < 0) s = s.toLowerCase(Locale.US);
        return s.trim();
    }

	    /* Разбирает:
	       1.2.3.4:443, [2001:db8::1]:443, xhttp.example.com:443
	       и user@xhttp.example.com:443. */
    private static String[] hostPort(String s) {
        int x = s.indexOf("://");
        if (x > 0) s = s.substring(x + 3);
        x = s.indexOf('#'); if (x >= 0) s = s.substring(0, x);
        x = s.indexOf('?'); if (x >= 0) s = s.substring(0, x);
        x = s.indexOf('/'); if (x >= 0) s = s.substring(0, x);
        x = s.lastIndexOf('@'); if (x >= 0) s = s.substring(x + 1);
        String host = s, port = "";
        if (s.startsWith("[")) {
            x = s.indexOf(']');
            if (x > 0) {
                host = s.substring(1, x);
                if (s.length() > x + 1 && s.charAt(x + 1) == ':') port = s.substring(x + 2);
            }
        } else {
            x = s.lastIndexOf(':');
            if (x > 0 && s.indexOf(':') == x) {
                host = s.substring(0, x);
                port = s.substring(x + 1);
            }
        }
        return new String[] { cleanHost(host), port.trim() };
    }

    private static Profile parseVmess(String s) throws Exception {
        String b64 = s.substring("vmess://".length());
        String json = new String(b64(b64), "UTF-8");
        JSONObject j = new JSONObject(json);
        Profile p = new Profile();
        p.protocol = "vmess";
        p.address = cleanHost(j.optString("add", ""));
        p.port = j.optInt("port", 443);
        p.id = j.optString("id", "");
        p.name = j.optString("ps", "");
        p.network = normNet(j.optString("net", "tcp"));
        p.path = j.optString("path", "");
        p.host = j.optString("host", "");
        p.sni = j.optString("sni", "");
        p.alpn = j.optString("alpn", "");
        p.fingerprint = j.optString("fp", "chrome");
        p.serviceName = j.optString("path", "");
        String tls = j.optString("tls", "");
        p.security = tls.isEmpty() ? "none" : tls;
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p.address.isEmpty() || p.id.isEmpty() ? null : p;
    }

    private static Profile parseShadowsocks(String s) throws Exception {
        String body = s.substring("ss://".length());
        String name = frag(body);
        int x = body.indexOf('#'); if (x >= 0) body = body.substring(0, x);
        x = body.indexOf('?'); if (x >= 0) body = body.substring(0, x);
        String userinfo, hostport;
        Profile p = new Profile();
        p.protocol = "shadowsocks";
        p.name = name;
        if (body.contains("@")) {
            int at = body.lastIndexOf('@');
            userinfo = body.substring(0, at);
            hostport = body.substring(at + 1);
        } else {
            String dec = new String(b64(body), "UTF-8");
            int at = dec.lastIndexOf('@');
            if (at < 0) return null;
            userinfo = dec.substring(0, at);
            hostport = dec.substring(at + 1);
        }
        if (userinfo.contains(":")) {
            p.method = userinfo.substring(0, userinfo.indexOf(':'));
            p.password = userinfo.substring(userinfo.indexOf(':') + 1);
        } else {
            String decUser = new String(b64(userinfo), "UTF-8");
            int c = decUser.indexOf(':');
            if (c < 0) return null;
            p.method = decUser.substring(0, c);
            p.password = decUser.substring(c + 1);
        }
        if (hostport.startsWith("[")) {
            int cb = hostport.indexOf(']');
            p.address = hostport.substring(1, cb);
            p.port = Integer.parseInt(hostport.substring(cb + 2));
        } else {
            int colon = hostport.lastIndexOf(':');
            p.address = hostport.substring(0, colon);
            p.port = Integer.parseInt(hostport.substring(colon + 1));
        }
        p.network = "tcp";
        p.security = "none";
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p;
    }

    private static String q(Uri u, String k) {
        try { return u.getQueryParameter(k); } catch (Exception e) { return null; }
    }

    static String xhttpExtra(Uri u) {
        String raw = nz(q(u, "extra"));
        JSONObject o = jsonObject(raw);
        if (o == null) o = new JSONObject();
        for (String key : XHTTP_KEYS) {
            String v = q(u, key);
            if (v == null) continue;
            v = v.trim();
            if (v.isEmpty()) continue;
            try { o.put(key, typed(key, v)); } catch (Exception ignored) {}
        }
        return o.length() == 0 ? raw : o.toString();
    }

    static String xhttpExtraOf(JSONObject x) {
        if (x == null) return "";
        JSONObject o = new JSONObject();
        try {
            JSONObject extra = x.optJSONObject("extra");
            if (extra != null) {
                Iterator<String> it = extra.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    Object v = extra.opt(k);
                    if (v != null) o.put(k, v);
                }
            }
            for (String key : XHTTP_KEYS) {
                if (x.has(key)) {
                    Object v = x.opt(key);
                    if (v != null) o.put(key, v);
                }
            }
        } catch (Exception ignored) {}
        return o.length() == 0 ? "" : o.toString();
    }

    static JSONObject jsonObject(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return new JSONObject(s); } catch (Exception ignored) {}
        try { return new JSONObject(java.net.URLDecoder.decode(s, "UTF-8")); } catch (Exception ignored) {}
        try { return new JSONObject(new String(Base64.decode(s, Base64.DEFAULT), "UTF-8").trim()); } catch (Exception ignored) {}
        return null;
    }

    private static Object typed(String key, String v) {
        if ("headers".equals(key) || "xmux".equals(key) || "downloadSettings".equals(key)) {
            JSONObject o = jsonObject(v);
            return o == null ? v : o;
        }
        if ("noGRPCHeader".equals(key) || "noSSEHeader".equals(key) || "xPaddingObfsMode".equals(key))
            return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
        if (v.matches("-?\\d{1,9}")) return Integer.valueOf(v);
        return v;
    }

    private static String nz(String s) { return s == null ? "" : s; }
    private static String nz(String s, String d) { return s == null || s.isEmpty() ? d : s; }

    static byte[] b64(String s) {
        s = s.trim().replace('-', '+').replace('_', '/');
        int pad = (4 - s.length() % 4) % 4;
        for (int i = 0; i < pad; i++) s += "=";
        try { return Base64.decode(s, Base64.DEFAULT); } catch (Exception e) { return new byte[0]; }
    }

    static String dec64(String s) {
        try { return new String(b64(s), "UTF-8").trim(); } catch (Exception e) { return ""; }
    }

    public static List<Profile> parseSubscription(String body) {
        return parseSubscription(body, "");
    }

	    public static List<Profile> parseSubscription(String body, String subName) {
        List<Profile> res = new ArrayList<>();
        if (body == null) return res;
        body = body.trim();
        if (body.isEmpty()) return res;
        for (int i = 0; i < 3 && !body.isEmpty(); i++) {
            if (body.startsWith("{") || body.startsWith("[")) {
                List<Profile> fromJson = parseJsonSub(body);
                if (!fromJson.isEmpty()) {
                    for (Profile p : fromJson) p.sub = subName;
                    return fromJson;
                }
                break;
            }
            if (body.contains("://")) break;
            String decoded = dec64(body);
            if (decoded.isEmpty() || decoded.equals(body)) break;
            body = decoded;
        }
        for (String line : body.split("[\\r\\n]+")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
            Profile p = parse(line);
            if (isStub(p)) continue;
            p.sub = subName;
            res.add(p);
        }
        return res;
    }

	    /* remarks тех JSON-конфигов подписки, в которых все прокси — заглушки. */
    public static String stubReason(String body) {
        if (body == null) return "";
        body = body.trim();
        if (body.isEmpty()) return "";
        if (!body.startsWith("{") && !body.startsWith("[")) {
            String decoded = dec64(body);
            if (decoded.startsWith("{") || decoded.startsWith("[")) body = decoded;
        }
        StringBuilder out = new StringBuilder();
        try {
            if (body.startsWith("[")) {
                JSONArray arr = new JSONArray(body);
                for (int i = 0; i < arr.length(); i++) {
                    String r = stubReasonOf(arr.optJSONObject(i));
                    if (!r.isEmpty()) { if (out.length() > 0) out.append(" · "); out.append(r); }
                }
            } else if (body.startsWith("{")) return stubReasonOf(new JSONObject(body));
        } catch (Exception ignored) {}
        return out.toString();
    }

	    /* remarks, если кроме заглушек в конфиге нет ни одного настоящего прокси. */
    private static String stubReasonOf(JSONObject cfg) {
        if (cfg == null) return "";
        String remarks = cfg.optString("remarks", "").trim();
        JSONArray obs = cfg.optJSONArray("outbounds");
        if (obs == null) return "";
        boolean hasReal = false, hasAny = false;
        for (int i = 0; i < obs.length(); i++) {
            JSONObject ob = obs.optJSONObject(i);
            if (ob == null) continue;
            String protocol = ob.optString("protocol", "");
            if ("vless".equals(protocol) || "vmess".equals(protocol)
                    || "trojan".equals(protocol) || "shadowsocks".equals(protocol)
                    || "hysteria".equals(protocol)) {
                hasAny = true;
                if (!isStub(fromOutbound(ob))) hasReal = true;
            }
        }
        return hasAny && !hasReal ? remarks : "";
    }

    /* JSON-подписка Xray: [{remarks, outbounds:[{protocol,settings,streamSettings},...]}].
	   Из каждого конфига берется первый outbound, не являющийся заглушкой;
	   подготовленный для него конфиг сохраняется в extra. */
    private static List<Profile> parseJsonSub(String body) {
        ArrayList<Profile> res = new ArrayList<>();
        try {
            if (body.startsWith("[")) {
                JSONArray arr = new JSONArray(body);
                for (int i = 0; i < arr.length(); i++) collectConfig(arr.optJSONObject(i), res);
            } else collectConfig(new JSONObject(body), res);
        } catch (Exception ignored) {}
        return res;
    }

    private static void collectConfig(JSONObject cfg, List<Profile> res) {
        if (cfg == null) return;
        String remarks = cfg.optString("remarks", "").trim();
        JSONArray obs = cfg.optJSONArray("outbounds");
        if (obs == null) { Profile p = fromOutbound(cfg); if (!isStub(p)) res.add(p); return; }
        Profile first = null; JSONObject firstOb = null;
        for (int i = 0; i < obs.length(); i++) {
            JSONObject o = obs.optJSONObject(i);
            if (o == null) continue;
            Profile p = fromOutbound(o);
            if (isStub(p)) continue;
            first = p; firstOb = o; break;
        }
        if (first == null) return;
        if (!remarks.isEmpty()) first.name = remarks;
        first.extra = panelConfig(cfg, firstOb, first);
        res.add(first);
    }

	    /* Копия конфига, в которой outbounds — выбранный сервер (tag proxy, список
	       серверов обрезан до выбранного) и выходы freedom/blackhole/dns;
	       балансировщики из routing удаляются. */
    private static String panelConfig(JSONObject root, JSONObject selectedOb, Profile p) {
        try {
            JSONObject cfg = new JSONObject(root.toString());
            JSONObject selected = new JSONObject(selectedOb.toString());
            trimServer(selected, p);
            selected.put("tag", "proxy");
            JSONArray obs = new JSONArray();
            obs.put(selected);
            JSONArray rootObs = root.optJSONArray("outbounds");
            if (rootObs != null) for (int i = 0; i < rootObs.length(); i++) {
                JSONObject ob = rootObs.optJSONObject(i);
                if (ob == null || ob == selectedOb) continue;
                String protocol = ob.optString("protocol", "");
                if ("freedom".equals(protocol) || "blackhole".equals(protocol) || "dns".equals(protocol)) obs.put(ob);
            }
            cfg.put("outbounds", obs);
            JSONObject routing = cfg.optJSONObject("routing");
            if (routing != null) routing.remove("balancers");
            return cfg.toString();
        } catch (Exception e) { return root.toString(); }
    }

    private static void trimServer(JSONObject ob, Profile p) {
        try {
            JSONObject settings = ob.optJSONObject("settings");
            if (settings == null) return;
            String[] keys = {"vnext", "servers"};
            for (String key : keys) {
                JSONArray arr = settings.optJSONArray(key);
                if (arr == null || arr.length() < 2) continue;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    if (s != null && splitHost(s.optString("address", "")).equalsIgnoreCase(p.address)
                            && s.optInt("port", 0) == p.port) {
                        JSONArray one = new JSONArray(); one.put(s); settings.put(key, one); break;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

	    /* outbound с шаблоном: "vnext":[ {server1}, {server2}, ... ].
	       Разворачивается в N записей — по одной на сервер, с прочими полями (id/flow/потоки)
	       общими. */
    private static List<Profile> fromOutboundAll(JSONObject ob) {
        List<Profile> out = new ArrayList<>();
        if (ob == null) return out;
        String proto = ob.optString("protocol", "");
        if (!"vless".equals(proto) && !"vmess".equals(proto)
                && !"trojan".equals(proto) && !"shadowsocks".equals(proto)) return out;
        JSONObject settings = ob.optJSONObject("settings");
        if (settings == null) return out;
        List<String[]> hosts = new ArrayList<>();
        JSONArray vnext = settings.optJSONArray("vnext");
        if (vnext != null) for (int i = 0; i < vnext.length(); i++) {
            JSONObject s = vnext.optJSONObject(i);
            if (s != null) hosts.add(new String[] { s.optString("address", ""), s.optString("port", "") });
        }
        JSONArray servers = settings.optJSONArray("servers");
        if (servers != null) for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            if (s != null) hosts.add(new String[] { s.optString("address", ""), s.optString("port", "") });
        }
	        if (hosts.isEmpty()) { Profile one = fromOutbound(ob); if (one != null) out.add(one); return out; }
        Profile base = fromOutbound(ob);
        if (base == null) return out;
        for (int i = 0; i < hosts.size(); i++) {
            String host = splitHost(hosts.get(i)[0]);
            int port = parseInt(hosts.get(i)[1], 0);
            Profile p = i == 0 ? base : base.copy();
            p.id = base.id; p.password = base.password; p.method = base.method;
            p.flow = base.flow;
            if (!host.isEmpty()) p.address = host;
            if (port > 0) p.port = port;
            if (!isStub(p)) out.add(p);
        }
        return out;
    }

    private static String splitHost(String raw) {
        String h = cleanHost(raw);
        if (h.startsWith("[")) {
            int i = h.indexOf(']');
            return i > 0 ? h.substring(1, i).trim() : h.substring(1).trim();
        }
        int c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(':') == c && h.substring(c + 1).matches("\\d{1,5}"))
            return h.substring(0, c).trim();
        return h;
    }

    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw.trim()); } catch (Exception e) { return fallback; }
    }

    /* Hysteria: адрес/порт сервера лежат в settings, а auth/tls — в streamSettings. */
    private static Profile fromHysteria(JSONObject ob) {
        JSONObject st = ob.optJSONObject("settings");
        if (st == null) return null;
        Profile p = new Profile();
        p.protocol = "hysteria";
        p.address = splitHost(st.optString("address", ""));
        p.port = st.optInt("port", 443);
        if (p.address.isEmpty()) return null;
        JSONObject ss = ob.optJSONObject("streamSettings");
        if (ss != null) {
            JSONObject hy = ss.optJSONObject("hysteriaSettings");
            if (hy != null) p.password = hy.optString("auth", "");
            JSONObject tls = ss.optJSONObject("tlsSettings");
            if (tls != null) {
                p.sni = tls.optString("serverName", "");
                p.fingerprint = tls.optString("fingerprint", "chrome");
            }
            p.security = ss.optString("security", "tls");
        }
        p.network = "hysteria";
        p.name = ob.optString("tag", "");
        return p;
    }

    /* Копия всех полей профиля, включая sub и extra. */
    Profile copy() {
        Profile p = new Profile();
        p.name = name; p.protocol = protocol; p.address = address; p.port = port;
        p.id = id; p.flow = flow; p.security = security; p.sni = sni; p.alpn = alpn;
        p.fingerprint = fingerprint; p.publicKey = publicKey; p.shortId = shortId;
        p.network = network; p.path = path; p.host = host; p.serviceName = serviceName;
        p.method = method; p.password = password; p.remark = remark; p.mode = mode;
        p.headerType = headerType; p.xextra = xextra;
        p.sub = sub; p.extra = extra;
        return p;
    }

	    /* Заглушка: нет профиля, пустой адрес, 0.0.0.0, ::, ::1 или порт <= 1
	       (127.0.0.1 заглушкой не считается). */
    static boolean isStub(Profile p) {
        if (p == null) return true;
        String a = p.address == null ? "" : p.address.trim();
        return a.isEmpty() || "0.0.0.0".equals(a) || "::".equals(a) || "::1".equals(a) || p.port <= 1;
    }

    private static Profile fromOutbound(JSONObject ob) {
        if (ob == null) return null;
        String proto = ob.optString("protocol", "");
        if ("hysteria".equals(proto)) return fromHysteria(ob);
        if (!"vless".equals(proto) && !"vmess".equals(proto)
                && !"trojan".equals(proto) && !"shadowsocks".equals(proto)) return null;
        JSONObject settings = ob.optJSONObject("settings");
        if (settings == null) return null;
        Profile p = new Profile();
        p.protocol = proto;
        p.name = ob.optString("tag", "");
        JSONArray vnext = settings.optJSONArray("vnext");
	        if (vnext != null && vnext.length() > 0) {
            JSONObject s = vnext.optJSONObject(0);
            p.address = splitHost(s.optString("address", ""));
            p.port = s.optInt("port", 443);
            JSONArray users = s.optJSONArray("users");
            if (users != null && users.length() > 0) {
                JSONObject u = users.optJSONObject(0);
                p.id = u.optString("id", "");
                p.flow = u.optString("flow", "");
            }
        } else {
            JSONArray servers = settings.optJSONArray("servers");
            if (servers != null && servers.length() > 0) {
                JSONObject s = servers.optJSONObject(0);
                p.address = splitHost(s.optString("address", ""));
                p.port = s.optInt("port", 443);
                p.password = s.optString("password", "");
                p.method = s.optString("method", "");
            }
        }
	        if (p.address.isEmpty()) return null;
        JSONObject ss = ob.optJSONObject("streamSettings");
        if (ss != null) {
            p.network = normNet(ss.optString("network", "tcp"));
            p.security = ss.optString("security", "none");
            JSONObject tls = ss.optJSONObject("tlsSettings");
            if (tls != null) {
                p.sni = tls.optString("serverName", "");
                p.fingerprint = tls.optString("fingerprint", "chrome");
                JSONArray ap = tls.optJSONArray("alpn");
                if (ap != null) {
                    StringBuilder ab = new StringBuilder();
                    for (int i = 0; i < ap.length(); i++) { if (ab.length() > 0) ab.append(','); ab.append(ap.optString(i)); }
                    p.alpn = ab.toString();
                }
            }
            // REALITY: публичный ключ может прийти как publicKey или password.
            // shortId берется из shortId или первого элемента shortIds.
            JSONObject rs = ss.optJSONObject("realitySettings");
            boolean streamReality = "reality".equalsIgnoreCase(p.security);
            String realityKey = "";
            if (rs != null) {
                realityKey = rs.optString("publicKey", "");
                if (realityKey.isEmpty()) realityKey = rs.optString("password", "");
                if (streamReality || !realityKey.isEmpty()
                        && (p.security.isEmpty() || "none".equalsIgnoreCase(p.security))) {
                    p.security = "reality";
                    p.sni = rs.optString("serverName", p.sni);
                    if (p.sni.isEmpty()) {
                        JSONArray names = rs.optJSONArray("serverNames");
                        if (names != null && names.length() > 0) p.sni = names.optString(0, "");
                    }
                    p.publicKey = realityKey;
                    p.shortId = rs.optString("shortId", "");
                    if (p.shortId.isEmpty()) {
                        JSONArray ids = rs.optJSONArray("shortIds");
                        if (ids != null && ids.length() > 0) p.shortId = ids.optString(0, "");
                    }
                    p.fingerprint = rs.optString("fingerprint", "chrome");
                    if (p.fingerprint.isEmpty()) p.fingerprint = "chrome";
                }
            }
            // Не записываем security=reality без обязательного публичного ключа.
            if ("reality".equals(p.security) && p.publicKey.isEmpty())
                p.security = "tls".equalsIgnoreCase(ss.optString("security", "")) ? "tls" : "none";
            JSONObject ws = ss.optJSONObject("wsSettings");
            if (ws != null) {
                p.path = ws.optString("path", "");
                JSONObject wh = ws.optJSONObject("headers");
                if (wh != null) { p.host = wh.optString("Host", ""); if (p.host.isEmpty()) p.host = wh.optString("host", ""); }
                if (p.host.isEmpty()) p.host = ws.optString("host", "");
            }
            // httpupgrade — тот же path/host, но отдельный транспорт.
            JSONObject hu = ss.optJSONObject("httpupgradeSettings");
            if (hu != null) {
                p.network = "httpupgrade";
                p.path = hu.optString("path", "");
                p.host = hu.optString("host", "");
            }
            JSONObject gs = ss.optJSONObject("grpcSettings");
            if (gs != null) {
                p.serviceName = gs.optString("serviceName", "");
                p.mode = gs.optBoolean("multiMode", false) ? "multi" : "";
            }
            // xhttp — path/host/mode + тонкие параметры внутри xhttpSettings.
            JSONObject xh = ss.optJSONObject("xhttpSettings");
            if (xh != null) {
                p.network = "xhttp";
                p.path = xh.optString("path", "");
                p.host = xh.optString("host", "");
                p.mode = xh.optString("mode", "");
                String xextra = xhttpExtraOf(xh);
                if (!xextra.isEmpty()) p.xextra = xextra;
            }
            // kcp — тип маскировки в header.type.
            JSONObject kc = ss.optJSONObject("kcpSettings");
            if (kc != null) {
                p.network = "kcp";
                JSONObject hh = kc.optJSONObject("header");
                if (hh != null) p.headerType = hh.optString("type", "");
            }
            // tcp — тип заголовка маскировки (например, http для HTTP-camouflage).
            JSONObject tc = ss.optJSONObject("tcpSettings");
            if (tc != null) {
                JSONObject hh = tc.optJSONObject("header");
                if (hh != null) p.headerType = hh.optString("type", "");
            }
        }
        if (p.name.isEmpty()) p.name = p.address + ":" + p.port;
        return p;
    }

    /* --- сериализация: поля через символ 0x01 --- */

    public String encode() {
        StringBuilder b = new StringBuilder();
        b.append(nz(name).replace('\n', ' ')).append('\u0001');   // список хранится построчно
        b.append(protocol).append('\u0001');
        b.append(address).append('\u0001');
        b.append(port).append('\u0001');
        b.append(nz(id)).append('\u0001');
        b.append(nz(flow)).append('\u0001');
        b.append(nz(security)).append('\u0001');
        b.append(nz(sni)).append('\u0001');
        b.append(nz(alpn)).append('\u0001');
        b.append(nz(fingerprint)).append('\u0001');
        b.append(nz(publicKey)).append('\u0001');
        b.append(nz(shortId)).append('\u0001');
        b.append(nz(network)).append('\u0001');
        b.append(nz(path)).append('\u0001');
        b.append(nz(host)).append('\u0001');
        b.append(nz(serviceName)).append('\u0001');
        b.append(nz(method)).append('\u0001');
        b.append(nz(password)).append('\u0001');
        b.append(nz(sub)).append('\u0001');
        b.append(nz(mode)).append('\u0001');
        b.append(nz(headerType)).append('\u0001');
        b.append(encExtra()).append('\u0001');      // extra — только у JSON-серверов, в base64, чтобы не ломать разделители
        b.append(nz(xextra));
        return b.toString();
    }
    private String encExtra() {
        if (extra == null || extra.isEmpty()) return "";
        try { return Base64.encodeToString(extra.getBytes("UTF-8"), Base64.NO_WRAP); }
        catch (Exception e) { return ""; }
    }
    static String decExtra(String s) {
        if (s == null || s.isEmpty()) return "";
        try { return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    public static Profile decode(String line) {
        String[] f = line.split("\u0001", -1);
        if (f.length < 18) return null;
        Profile p = new Profile();
        p.name = f[0]; p.protocol = f[1]; p.address = f[2];
        try { p.port = Integer.parseInt(f[3]); } catch (Exception e) { p.port = 443; }
        p.id = f[4]; p.flow = f[5]; p.security = f[6]; p.sni = f[7]; p.alpn = f[8];
        p.fingerprint = f[9]; p.publicKey = f[10]; p.shortId = f[11]; p.network = f[12];
        p.path = f[13]; p.host = f[14]; p.serviceName = f[15]; p.method = f[16]; p.password = f[17];
        p.sub = f.length > 18 ? f[18] : "";
        p.mode = f.length > 19 ? f[19] : "";
        p.headerType = f.length > 20 ? f[20] : "";
        p.extra = f.length > 21 ? decExtra(f[21]) : "";
        p.xextra = f.length > 22 ? f[22] : "";
        return p;
    }

    // --- хранилище списка серверов ---
    static final String PREFS = "nova";
    static final String KEY_LIST = "servers";
    static final String KEY_SEL = "selected";
    static final String KEY_SELKEY = "selected_key"; // выбор переживает смену индексов/обновление подписок

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static List<Profile> list(Context c) {
        String raw = prefs(c).getString(KEY_LIST, "");
        // Кеш разобранного списка по сырой строке из настроек.
        synchronized (Profile.class) {
            if (cacheList != null && raw.equals(cacheRaw)) return new ArrayList<>(cacheList);
        }
        List<Profile> out = new ArrayList<Profile>();
        if (raw.isEmpty()) return out;
        for (String line : raw.split("\n")) {
            Profile p = decode(line);
            if (p != null && !p.address.isEmpty()) out.add(p);
        }
        synchronized (Profile.class) { cacheRaw = raw; cacheList = out; }
        return new ArrayList<>(out);
    }

    private static String cacheRaw;
    private static List<Profile> cacheList;

    static void invalidateCache() {
        synchronized (Profile.class) { cacheRaw = null; cacheList = null; }
    }

    static void save(Context c, List<Profile> items) {
        invalidateCache();
        StringBuilder b = new StringBuilder();
        for (Profile p : items) { if (b.length() > 0) b.append('\n'); b.append(p.encode()); }
        prefs(c).edit().putString(KEY_LIST, b.toString()).apply();
    }

    /** Добавляет отсутствующие серверы; совпадающие по ключу пропускаются. */
    static void add(Context c, List<Profile> items) {
        List<Profile> all = list(c);
	        outer: for (Profile p : items) {
            for (Profile e : all) if (key(e).equals(key(p))) continue outer;
            all.add(p);
        }
        save(c, all);
    }

	    /** Сохраняет ручные серверы и обновляет только указанную подписку.
	       При replace прежние серверы подписки удаляются; дубли по ключу не добавляются. */
    static int addSub(Context c, List<Profile> items, String sub, boolean replace) {
        List<Profile> all = list(c);
        if (replace) {
            List<Profile> kept = new ArrayList<Profile>();
            for (Profile p : all) {
                if (!sub.equals(p.sub)) kept.add(p);
            }
            all = kept;
        }
        int added = 0;
	        for (Profile p : items) {
            p.sub = sub;
            boolean dup = false;
	            for (Profile e : all) if (key(e).equals(key(p))) { dup = true; break; }
            if (!dup) { all.add(p); added++; }
        }
        save(c, all);
        return added;
    }

    /** Удаляет подписку вместе со всеми ее серверами. */
    static void removeSub(Context c, String sub) {
        List<Profile> all = list(c);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (sub.equals(all.get(i).sub)) all.remove(i);
        }
        save(c, all);
    }

    /** Число серверов, пришедших из одной подписки. */
    static int countSub(Context c, String sub) {
        int n = 0;
        for (Profile p : list(c)) if (sub.equals(p.sub)) n++;
        return n;
    }

    static Profile current(Context c) {
        List<Profile> all = list(c);
        if (all.isEmpty()) return null;
        String selKey = prefs(c).getString(KEY_SELKEY, "");
        if (selKey != null && !selKey.isEmpty())
            for (Profile p : all) if (key(p).equals(selKey)) return p;
        int i = prefs(c).getInt(KEY_SEL, 0);
        if (i < 0 || i >= all.size()) i = 0;
        return all.get(i);
    }

    static int selectedIndex(Context c) {
        List<Profile> all = list(c);
        if (all.isEmpty()) return 0;
        String selKey = prefs(c).getString(KEY_SELKEY, "");
        if (selKey != null && !selKey.isEmpty())
            for (int i = 0; i < all.size(); i++) if (key(all.get(i)).equals(selKey)) return i;
        int idx = prefs(c).getInt(KEY_SEL, 0);
        return idx >= 0 && idx < all.size() ? idx : 0;
    }

    static void select(Context c, int index) {
        List<Profile> all = list(c);
        if (index < 0 || index >= all.size()) return;
        prefs(c).edit().putInt(KEY_SEL, index).putString(KEY_SELKEY, key(all.get(index))).apply();
    }

    /** Выбрать сервер по стабильному ключу (безопасно после add/обновления
	       подписки: индекс при этом меняется, ключ — нет). */
    static void selectByKey(Context c, String key) {
        List<Profile> all = list(c);
        for (int i = 0; i < all.size(); i++)
            if (key(all.get(i)).equals(key)) { select(c, i); return; }
    }

    /** Индекс профиля по ключу (или -1). */
    static int indexOf(Context c, Profile p) {
        List<Profile> all = list(c);
	        for (int i = 0; i < all.size(); i++) if (key(all.get(i)).equals(key(p))) return i;
        return -1;
    }

    String badge() {
        StringBuilder b = new StringBuilder();
        b.append(protocol.toUpperCase(Locale.US));
        String n = nz(network).toLowerCase(Locale.US);
        if (!n.isEmpty() && !"tcp".equals(n)) b.append(" · ").append(n.toUpperCase(Locale.US));
        if ("reality".equals(security)) b.append(" · REALITY");
        else if ("tls".equals(security)) b.append(" · TLS");
        if (extra != null && !extra.isEmpty()) b.append(" · JSON");
        return b.toString();
    }
}
