/*
 * Turns a Profile into an xray-core JSON configuration. build() checks the profile's hand-authored
 * extra first. If that extra yields outbounds, build() replaces its inbounds with the app's local
 * SOCKS inbound, adds a log level when absent and sanitizes it; otherwise buildOwn() generates a
 * config with DNS, the SOCKS inbound, proxy/direct/block outbounds and routing rules. proxy() maps
 * profile fields into a single outbound, using the xhttp helpers to parse, clean and merge extra
 * options. buildForced() and buildForPing() derive variants for a forced security mode and for a
 * small measurement config on a given port. The static legacyXhttp flag is written by build(ctx,
 * profile, applyExtra) and read later by normalizeXhttp, so it holds whatever the most recent
 * build call loaded.
 */
package com.pelberia.vpn;

import android.content.Context;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the xray-core JSON configuration.
 *
 * In an xhttp extra, a {@code sessionIDPlacement} / {@code seqPlacement} other
 * than "path" is always given a matching {@code *Key} when none is set.
 */
final class XrayConfig {

    /**
     * Xhttp compatibility switch, loaded from Settings at build time.
     * When true, sessionPlacement / sessionKey are also written under their
     * sessionIDPlacement / sessionIDKey aliases.
     */
    static boolean legacyXhttp = false;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private XrayConfig() {}

    /**
     * Same as build(ctx, profile, true): a usable extra from the profile takes precedence over the
     * generated config.
     */
    static JSONObject build(Context ctx, Profile profile) throws JSONException {
        return build(ctx, profile, true);
    }

    /**
     * Build an xray JSON root. When {@code applyExtra} is true the node's
     * hand-authored {@code extra} config is used (sanitized, with the app's
     * SOCKS inbound) if it carries outbounds; otherwise the built-in config
     * is generated.
     */
    static JSONObject build(Context ctx, Profile profile, boolean applyExtra)
            throws JSONException {
        // Set before anything below reaches normalizeXhttp (through sanitize or proxy), since that
        // method reads this static flag instead of taking it as a parameter.
        legacyXhttp = Settings.xhttpLegacy(ctx, Profile.key(profile));
        // extraRoot returns null for a missing, blank or unparsable extra, or one without an
        // outbounds array; all of these fall through to the generated config.
        final JSONObject extraRoot = applyExtra ? extraRoot(profile) : null;
        if (extraRoot == null) return buildOwn(ctx, profile);
        // Works on a copy made by serialising and reparsing, so the edits below go into a tree
        // separate from the object extraRoot returned.
        final JSONObject root = new JSONObject(extraRoot.toString());
        // Any inbounds in the hand-authored config are discarded; the app's SOCKS inbound becomes
        // the only one.
        final JSONArray inbounds = new JSONArray();
        inbounds.put(socksInbound(ctx));
        root.put("inbounds", inbounds);
        // A log block written in the extra is kept as it is; the user's log level setting only
        // fills the gap.
        if (!root.has("log")) {
            final JSONObject log = new JSONObject();
            log.put("loglevel", Settings.logLevel(ctx));
            root.put("log", log);
        }
        final JSONArray outbounds = root.optJSONArray("outbounds");
        // extraRoot guarantees an outbounds array, but it may be empty; in that case the whole
        // extra is dropped and the built-in config is returned instead.
        if (outbounds == null || outbounds.length() == 0) return buildOwn(ctx, profile);
        // sanitize catches every exception itself, so a failure there leaves root partly cleaned
        // and it is still returned.
        sanitize(root, profile);
        return root;
    }

    /**
     * Build a copy of {@code p} forced onto {@code security} with {@code sni}
     * supplied by the caller (for TLS, falling back to the profile's sni or
     * address). The profile's extra config is never applied here.
     */
	    static JSONObject buildForced(Context ctx, Profile p, String security)
	            throws JSONException {
	        // A null override makes the TLS branch fall back to the profile's sni, or its address
	        // when sni is empty.
	        return buildForced(ctx, p, security, null);
	    }

	    static JSONObject buildForced(Context ctx, Profile p, String security,
	                                  String sniOverride) throws JSONException {
	        // The encode/decode round trip gives an independent Profile, so the fields changed
	        // below never touch the caller's object. If decoding fails, the original profile is
	        // built without its extra and the forced security is not applied.
	        final Profile copy = Profile.decode(p.encode());
	        if (copy == null) return build(ctx, p, false);
	        copy.security = security;
        copy.extra = "";                 // never let a stray user extra decide measurements
        if ("tls".equals(security)) {
            // Example: security "tls", no override, empty sni and address "example.com" leaves
            // copy.sni as "example.com", which proxy then writes as tlsSettings.serverName.
            copy.sni = (sniOverride != null) ? sniOverride
                    : ((copy.sni == null || copy.sni.isEmpty()) ? copy.address : copy.sni);
        } else {
            // Non-TLS builds carry no SNI or REALITY keys.
            copy.sni = "";
            // With security "reality" this branch also runs; the cleared publicKey then sends
            // proxy down its TLS fallback, with no serverName because sni is empty.
            copy.publicKey = "";
            copy.shortId = "";
        }
	        // Calls buildOwn directly rather than build, so legacyXhttp keeps whatever value the
	        // previous build call loaded.
	        return buildOwn(ctx, copy);
	    }

	    /** A small local-only Xray config for measuring one node. */
	    static JSONObject buildForPing(Context ctx, Profile profile, int port)
	            throws JSONException {
	        // The source is built with the extra applied, so a hand-authored node's sanitized
	        // outbounds are what gets measured when present; only its outbounds are used below.
	        final JSONObject source = build(ctx, profile, true);
	        final JSONObject root = new JSONObject();
	        root.put("log", new JSONObject().put("loglevel", "error"));
	        // Listens on the caller's port instead of NeniofService.SOCKS_PORT. The config has no
	        // routing or dns block, so everything the inbound receives goes to the first outbound.
	        final JSONObject inbound = socksInbound(port);
	        inbound.remove("sniffing"); // no secondary routing decision is needed here
	        root.put("inbounds", new JSONArray().put(inbound));

	        final JSONArray outbounds = source.optJSONArray("outbounds");
	        final JSONArray proxies = new JSONArray();
	        final JSONArray direct = new JSONArray();
	        if (outbounds != null) {
	            // Example: source outbounds [freedom "direct", vless "proxy", dns] become [vless
	            // "proxy", freedom "direct"].
	            for (int index = 0; index < outbounds.length(); index++) {
	                final JSONObject outbound = outbounds.optJSONObject(index);
	                final String protocol = (outbound == null)
	                        ? ""
	                        : outbound.optString("protocol", "");
	                // Missing entries and dns outbounds are skipped. Freedom and blackhole
	                // outbounds are copied after the proxies, so the first outbound is the node.
	                if (outbound != null && !"dns".equals(protocol)) {
	                    ("freedom".equals(protocol) || "blackhole".equals(protocol) ? direct : proxies).put(outbound);
	                }
	            }
	        }
	        for (int index = 0; index < direct.length(); index++) proxies.put(direct.opt(index));
	        // The fallback applies only when both lists are empty, for example when the source
	        // held nothing but dns outbounds.
	        if (proxies.length() == 0) {
	            proxies.put(proxy(profile));
	        }
	        root.put("outbounds", proxies);
	        return root;
	    }

    /**
     * Strip a hand-authored config of its api, stats, policy, observatory,
     * burstObservatory and reverse blocks and its routing balancers (rules
     * aimed at a balancer are re-pointed to the kept proxy). Only the first proxy
     * outbound is kept, next to any freedom/blackhole/dns outbounds.
     */
    private static void sanitize(JSONObject root, Profile p) {
        // Everything runs inside one try; any exception stops the cleanup at that point and is
        // swallowed, leaving root in whatever state it had reached.
        try {
            root.remove("api");
            root.remove("stats");
            root.remove("policy");
            root.remove("observatory");
            root.remove("burstObservatory");
            root.remove("reverse");

            final JSONObject routing = root.optJSONObject("routing");
            if (routing != null) {
                // Collect balancer tags BEFORE removing them so balancerTag rules
                // whose target no longer exists can be re-pointed to the surviving
                // outbound.
                final HashSet<String> balancerTags =
                        new HashSet<String>();
                // Balancers with a missing or empty tag are not collected, so rules naming them
                // are not re-pointed.
                final JSONArray balancers = routing.optJSONArray("balancers");
                if (balancers != null) {
                    for (int i = 0; i < balancers.length(); i++) {
                        final JSONObject b = balancers.optJSONObject(i);
                        if (b != null && b.optString("tag", "").length() > 0) {
                            balancerTags.add(b.optString("tag"));
                        }
                    }
                }

                // Balancers are removed whether or not any rule referenced them.
                routing.remove("balancers");

                final JSONArray rules = routing.optJSONArray("rules");
                // Rules are rewritten only when at least one tagged balancer existed; otherwise
                // they are left untouched.
                if (rules != null && !balancerTags.isEmpty()) {
                    // proxyTag applies the same skip list as the keep loop below, so it names the
                    // same first proxy-type outbound that survives. When there is none, "proxy"
                    // matches the tag of the fallback outbound built by proxy(p).
                    final String proxyTag = proxyTag(root.optJSONArray("outbounds"));
                    for (int i = 0; i < rules.length(); i++) {
                        final JSONObject r = rules.optJSONObject(i);
                        if (r == null) continue;
                        // A rule aimed at a removed balancer, by outboundTag or balancerTag, is
                        // sent to the proxy outbound that is kept below.
                        final String tag = r.optString("outboundTag", "");
                        // Example: with balancer "lb" and first proxy tagged "node-a", a rule
                        // {balancerTag:"lb"} becomes {outboundTag:"node-a"}.
                        if (balancerTags.contains(tag)
                                || balancerTags.contains(r.optString("balancerTag", ""))) {
                            r.remove("balancerTag");
                            r.put("outboundTag", proxyTag);
                        }
                    }
                }
            }

            // Non-null here because build only calls sanitize after confirming a non-empty
            // outbounds array.
            final JSONArray outbounds = root.optJSONArray("outbounds");
            final JSONArray keep = new JSONArray();
            int proxies = 0;
            for (int i = 0; i < outbounds.length(); i++) {
                final JSONObject o = outbounds.optJSONObject(i);
                if (o == null) continue;
                final String protocol = o.optString("protocol", "");
                // Balancer and loopback outbounds are dropped outright; they are not counted as
                // proxies.
                if ("balancer".equals(protocol) || "loopback".equals(protocol)) continue;
                if ("freedom".equals(protocol) || "blackhole".equals(protocol)
                        || "dns".equals(protocol)) {
                    keep.put(o);
                    continue;
                }
                // Only the first proxy-type outbound is kept; later ones are skipped without being
                // normalised.
                if (proxies == 0) {
                    // Normalise xhttp fields and add the app's socket options
                    // when the node has none of its own.
                    normalizePanelXhttp(o);
                    applySockopt(o);
                    keep.put(o);
                    proxies = 1;
                }
            }
            // Without any proxy-type outbound, the profile's built-in proxy is added, tagged
            // "proxy".
            if (proxies == 0) keep.put(new JSONObject(proxy(p).toString()));
            if (keep.length() == 0) keep.put(new JSONObject(proxy(p).toString()));
            root.put("outbounds", keep);
        } catch (Exception ignored) {}
    }

    /** Tag of the first proxy-type outbound, the one sanitize keeps; "proxy" when it has none. */
    private static String proxyTag(JSONArray outbounds) {
        // The null check sits in the loop condition, so a missing outbounds array falls straight
        // through to "proxy".
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            final JSONObject o = outbounds.optJSONObject(i);
            final String protocol = (o == null) ? "" : o.optString("protocol", "");
            // String.matches needs the whole string to match, so only these five exact protocol
            // names are skipped; "dnsx" would count as a proxy.
            if (o == null || protocol.matches("balancer|loopback|freedom|blackhole|dns")) continue;
            return o.optString("tag", "").isEmpty() ? "proxy" : o.optString("tag");
        }
        return "proxy";
    }

    /**
     * Add the app's TCP Fast Open + congestion-control sockopt to a panel
     * node's proxy outbound only when it did not provide one itself — a
     * hand-authored streamSettings.sockopt wins.
     */
    private static void applySockopt(JSONObject o) {
        try {
            // A missing streamSettings is created so that the sockopt below has somewhere to
            // attach.
            JSONObject stream = o.optJSONObject("streamSettings");
            if (stream == null) {
                stream = new JSONObject();
                o.put("streamSettings", stream);
            }
            if (stream.has("sockopt")) return; // the node's own preference wins
            // Unlike sockopt() for the built-in proxy, TFO is set here without checking
            // tfoEnabled, and keep-alive and window clamp values are added too.
            final JSONObject s = new JSONObject();
            s.put("tcpFastOpen", true);
            // congestion() reads /proc on every call; an empty result leaves tcpCongestion unset
            // so xray uses the system default.
            final String cc = congestion();
            if (!cc.isEmpty()) s.put("tcpCongestion", cc);
            s.put("tcpKeepAliveIdle", 25);      // seconds idle before first probe
            s.put("tcpKeepAliveInterval", 15);  // seconds between probes
            s.put("tcpUserTimeout", 10000);
            s.put("tcpWindowClamp", 262144);    // 256 KiB
            stream.put("sockopt", s);
        } catch (Exception ignored) {}
    }

    /**
     * Normalise a panel-provided xhttp extra (or the xhttpSettings themselves
     * when there is no extra), including a nested downloadSettings xhttp.
     */
    private static void normalizePanelXhttp(JSONObject o) {
        try {
            // Any missing level of the path (streamSettings or xhttpSettings) means there is
            // nothing to normalise.
            final JSONObject stream = o.optJSONObject("streamSettings");
            if (stream == null) return;
            final JSONObject xhttpSettings = stream.optJSONObject("xhttpSettings");
            if (xhttpSettings == null) return;
            // Only one object is normalised: the extra when present, otherwise xhttpSettings
            // itself.
            JSONObject extra = xhttpSettings.optJSONObject("extra");
            if (extra != null) normalizeXhttp(extra);
            else normalizeXhttp(xhttpSettings);

            // downloadSettings is looked up only inside the extra, so when there is no extra, a
            // downloadSettings placed directly on xhttpSettings is not visited.
            final JSONObject download =
                    (extra != null) ? extra.optJSONObject("downloadSettings") : null;
            if (download != null) {
                final JSONObject dlXhttp = download.optJSONObject("xhttpSettings");
                if (dlXhttp != null) {
                    final JSONObject dext = dlXhttp.optJSONObject("extra");
                    // The nested download xhttp follows the same rule: its own extra if present,
                    // else its xhttpSettings.
                    normalizeXhttp((dext != null) ? dext : dlXhttp);
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * The profile's hand-authored root, if it carries outbounds.
     *
     * Accepts a single JSON object or an array, taking the first object that
     * has outbounds.
     */
    private static JSONObject extraRoot(Profile profile) {
        // Blank or whitespace-only extras count as absent.
        if (profile == null || profile.extra == null || profile.extra.trim().isEmpty()) {
            return null;
        }
        try {
            final String raw = profile.extra.trim();
            // Array form: the first element that is an object with an outbounds array wins;
            // non-object elements are skipped, and null is returned when none qualifies.
            if (raw.startsWith("[")) {
                final JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject candidate = array.optJSONObject(i);
                    if (candidate != null && candidate.optJSONArray("outbounds") != null) {
                        return candidate;
                    }
                }
                return null;
            }
            final JSONObject object = new JSONObject(raw);
            // optJSONArray returns null when "outbounds" is missing or not an array, so both cases
            // count as no usable root.
            return object.optJSONArray("outbounds") == null ? null : object;
        } catch (Exception unused) {
            // Unparsable JSON is treated the same as no extra, so build falls back to the
            // generated config.
            return null;
        }
    }

    /** The local SOCKS inbound on port 10808. */
    private static JSONObject socksInbound(Context ctx) throws JSONException {
        // The context is not used; the port comes from NeniofService.SOCKS_PORT.
        return socksInbound(NeniofService.SOCKS_PORT);
    }

    private static JSONObject socksInbound(int port) throws JSONException {
        final JSONObject in = new JSONObject();
        in.put("tag", "socks-in");
        // Bound to the loopback address only, so the inbound is reachable from the device itself.
        in.put("listen", "127.0.0.1");
        in.put("port", port);
        in.put("protocol", "socks");
        final JSONObject sniff = new JSONObject();
        sniff.put("enabled", true);
        final JSONArray destOverride = new JSONArray();
        // Sniffing reads HTTP, TLS and QUIC destinations; with routeOnly the sniffed domain is
        // used for routing decisions but the connection's destination is not rewritten.
        destOverride.put("http").put("tls").put("quic");
        sniff.put("destOverride", destOverride);
        sniff.put("routeOnly", true);
        in.put("sniffing", sniff);
        final JSONObject inSettings = new JSONObject();
        // No authentication, and UDP relay is enabled for the SOCKS UDP ASSOCIATE command.
        inSettings.put("auth", "noauth");
        inSettings.put("udp", true);
        in.put("settings", inSettings);
        return in;
    }

    private static JSONObject buildOwn(Context ctx, Profile p) throws JSONException {
        final JSONObject root = new JSONObject();

        final JSONObject log = new JSONObject();
        log.put("loglevel", Settings.logLevel(ctx));
        root.put("log", log);

        final JSONObject dns = new JSONObject();
        final JSONArray servers = new JSONArray();
        // Requires at least two entries from Settings.dnsServers; fewer would throw
        // ArrayIndexOutOfBoundsException here.
        final String[] spec = Settings.dnsServers(ctx);
        final boolean dns6 = Settings.ipv6(ctx);
        servers.put(spec[0]);
        servers.put(spec[1]);
        // The third resolver only when IPv6 is on and it is an IPv6 address.
        if (dns6 && spec.length > 2 && spec[2].contains(":")) servers.put(spec[2]);
        dns.put("servers", servers);
        // With IPv6 off, resolve IPv4 addresses only.
        dns.put("queryStrategy", dns6 ? "UseIP" : "UseIPv4");
        dns.put("disableCache", false);
        dns.put("serveStale", true);
        root.put("dns", dns);

        final JSONArray inbounds = new JSONArray();
        inbounds.put(socksInbound(ctx));
        root.put("inbounds", inbounds);

        final JSONArray outbounds = new JSONArray();
        // The proxy comes first, so traffic that no rule matches goes through it; the "direct" and
        // "block" tags are what the rules below refer to.
        outbounds.put(proxy(p));
        outbounds.put(new JSONObject().put("protocol", "freedom").put("tag", "direct"));
        outbounds.put(new JSONObject().put("protocol", "blackhole").put("tag", "block"));
        root.put("outbounds", outbounds);

        final JSONObject routing = new JSONObject();
        // IPIfNonMatch: when no domain rule matches, xray resolves the domain and tries the IP
        // rules.
        routing.put("domainStrategy", "IPIfNonMatch");
        final JSONArray rules = new JSONArray();
        // Apple push and Android FCM go direct.
        rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct").put("domain",
                new JSONArray().put("domain:push.apple.com").put("domain:mtalk.google.com")));
        // Ad domains from the geosite category are sent to the blackhole outbound.
        rules.put(new JSONObject().put("type", "field").put("outboundTag", "block").put("domain",
                new JSONArray().put("geosite:category-ads-all")));

        // Routing mode 1 sends a fixed list of Russian domains, geoip:ru and private ranges
        // direct; any other value sends only private domains and addresses direct.
        if (Settings.routing(ctx) == 1) {
            rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct").put("domain",
                    new JSONArray().put("geosite:private").put("geosite:category-gov-ru")
                            .put("domain:ru").put("domain:рф").put("domain:mail.ru")
                            .put("domain:yandex.net").put("domain:yandex.com")
                            .put("domain:vk.com").put("domain:ok.ru")
                            .put("domain:gosuslugi.ru").put("domain:sber.ru")
                            .put("domain:tinkoff.ru").put("domain:ozon.ru")
                            .put("domain:wildberries.ru").put("domain:avito.ru")
                            .put("domain:kinopoisk.ru").put("domain:2ip.ru")));
            // The RFC 1918 ranges are listed explicitly alongside geoip:private.
            rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct").put("ip",
                    new JSONArray().put("geoip:ru").put("geoip:private")
                            .put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16")));
        } else {
            rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct").put("domain",
                    new JSONArray().put("geosite:private")));
            rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct").put("ip",
                    new JSONArray().put("geoip:private").put("10.0.0.0/8")
                            .put("172.16.0.0/12").put("192.168.0.0/16")));
        }
        routing.put("rules", rules);
        root.put("routing", routing);
        return root;
    }

    /** Socket options for the built-in proxy outbound. */
    private static JSONObject sockopt() {
        final JSONObject s = new JSONObject();
        try {
            // TFO is requested only when the kernel has client-side Fast Open on; no keep-alive
            // options are set here, unlike applySockopt.
            if (tfoEnabled()) s.put("tcpFastOpen", true);
            final String cc = congestion();
            if (!cc.isEmpty()) s.put("tcpCongestion", cc);
            // The same 10000 value applySockopt writes.
            s.put("tcpUserTimeout", 10000);
        } catch (Exception ignored) {}
        return s;
    }

    /** Whether the kernel enables TCP Fast Open for outgoing connections. */
    private static boolean tfoEnabled() {
        final String value = readSmall("/proc/sys/net/ipv4/tcp_fastopen");
        try {
            // Bit 1 of the Linux tcp_fastopen value enables Fast Open for outgoing connections.
            // Example: "3" gives 3 & 1 = 1, true; "2" gives false; unreadable or non-numeric
            // content gives false.
            return !value.isEmpty() && (Integer.parseInt(value.trim()) & 1) == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** "bbr" or "cubic" when the kernel offers it, otherwise empty. */
    private static String congestion() {
        String allowed = readSmall("/proc/sys/net/ipv4/tcp_allowed_congestion_control");
        // The available list is the fallback when the allowed list is empty or unreadable.
        if (allowed.isEmpty()) {
            allowed = readSmall("/proc/sys/net/ipv4/tcp_available_congestion_control");
        }
        // contains is a substring test on the whole space-separated list, and bbr is preferred
        // whenever both names appear.
        if (allowed.contains("bbr")) return "bbr";
        if (allowed.contains("cubic")) return "cubic";
        return "";
    }

    /** Reads up to 512 bytes of a small file, trimmed; empty on any error. */
    private static String readSmall(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            final byte[] buf = new byte[512];
            // A single read: content beyond 512 bytes, or beyond what one read returns, is
            // ignored; at end of file read returns -1 and the result is empty.
            final int read = in.read(buf);
            // Bytes are decoded with the platform default charset, which is enough for the ASCII
            // /proc values read here.
            return read > 0 ? new String(buf, 0, read).trim() : "";
        } catch (Exception ignored) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * One proxy outbound for the profile. security values map to xray TLS:
     * "reality" -> REALITY, "tls" -> standard TLS, "none" -> plain.
     * A reality profile without a publicKey degrades to TLS so a malformed
     * profile still produces a runnable config.
     */
    private static JSONObject proxy(Profile p) throws JSONException {
        final JSONObject out = new JSONObject();
        // The fixed "proxy" tag is the one proxyTag falls back to and the first outbound in
        // buildOwn.
        out.put("tag", "proxy");
        // p.protocol must be non-null. The later branches call isEmpty directly on sni,
        // fingerprint, alpn, path, serviceName and headerType, so they also rely on those fields
        // being non-null.
        String protocol = p.protocol.toLowerCase(Locale.US);
        out.put("protocol", protocol);
        final JSONObject server = new JSONObject();
        server.put("address", p.address);
        server.put("port", p.port);
        out.put("settings", settings(protocol, p, server));

        final JSONObject stream = new JSONObject();
        stream.put("network", p.network != null && !p.network.isEmpty() ? p.network : "tcp");
        stream.put("security", p.security != null && !p.security.isEmpty() ? p.security : "none");
        stream.put("sockopt", sockopt());
        // Hysteria overrides whatever network the profile set; version 2 is used and the profile
        // password is the auth value.
        if ("hysteria".equals(protocol)) {
            stream.put("network", "hysteria");
            final JSONObject hs = new JSONObject();
            hs.put("version", 2);
            hs.put("auth", p.password);
            stream.put("hysteriaSettings", hs);
        }

        // security is compared exactly, so only the lower-case names select the REALITY and TLS
        // branches; any other value keeps its string in "security" with no settings object.
        if ("reality".equals(p.security) && (p.publicKey == null || p.publicKey.isEmpty())) {
            stream.put("security", "tls");
            final JSONObject tls = new JSONObject();
            if (!p.sni.isEmpty()) tls.put("serverName", p.sni);
            tls.put("allowInsecure", false);
            tls.put("fingerprint", !p.fingerprint.isEmpty() ? p.fingerprint : "chrome");
            stream.put("tlsSettings", tls);
        } else if ("reality".equals(p.security)) {
            final JSONObject reality = new JSONObject();
            // REALITY always gets a serverName, falling back to the address; the TLS branches
            // below leave it out when sni is empty.
            reality.put("serverName", p.sni.isEmpty() ? p.address : p.sni);
            reality.put("fingerprint", !p.fingerprint.isEmpty() ? p.fingerprint : "chrome");
            reality.put("publicKey", p.publicKey);
            reality.put("shortId", p.shortId);
            reality.put("spiderX", "/");
            stream.put("realitySettings", reality);
        } else if ("tls".equals(p.security)) {
            final JSONObject tls = new JSONObject();
            if (!p.sni.isEmpty()) tls.put("serverName", p.sni);
            if (!p.fingerprint.isEmpty()) tls.put("fingerprint", p.fingerprint);
            final JSONArray alpn = new JSONArray();
            // Example: alpn "h2, http/1.1" becomes ["h2","http/1.1"]; empty items from stray
            // commas are dropped.
            if (!p.alpn.isEmpty()) {
                for (String item : p.alpn.split(",")) {
                    if (!item.trim().isEmpty()) alpn.put(item.trim());
                }
            } else if ("xhttp".equals(p.network) || "splithttp".equals(p.network)) {
                alpn.put("h2");
            }
            if (alpn.length() > 0) tls.put("alpn", alpn);
            stream.put("tlsSettings", tls);
        }

        // Read back from stream rather than from p.network, because hysteria may have replaced it
        // above.
        final String network = stream.optString("network");
        if ("ws".equals(network)) {
            final JSONObject ws = new JSONObject();
            ws.put("path", !p.path.isEmpty() ? p.path : "/");
            final String host = headerHost(p);
            if (!host.isEmpty()) ws.put("headers", new JSONObject().put("Host", host));
            stream.put("wsSettings", ws);
        } else if ("httpupgrade".equals(network)) {
            final JSONObject hu = new JSONObject();
            hu.put("path", !p.path.isEmpty() ? p.path : "/");
            final String host = headerHost(p);
            if (!host.isEmpty()) hu.put("host", host);
            stream.put("httpupgradeSettings", hu);
        } else if ("grpc".equals(network)) {
            final JSONObject grpc = new JSONObject();
            String serviceName = "";
            // serviceName takes priority, then path; with neither, an empty serviceName is
            // written.
            if (!p.serviceName.isEmpty()) {
                serviceName = p.serviceName;
            } else if (!p.path.isEmpty()) {
                serviceName = p.path;
            }
            grpc.put("serviceName", serviceName);
            grpc.put("multiMode", "multi".equalsIgnoreCase(p.mode));
            stream.put("grpcSettings", grpc);
        } else if ("xhttp".equals(network) || "splithttp".equals(network)) {
            // parseExtra returns null for a missing or invalid xextra, and normalizeXhttp passes
            // null straight through.
            final JSONObject extra = normalizeXhttp(parseExtra(p.xextra));
            final JSONObject xhttp = new JSONObject();
            xhttp.put("path", !p.path.isEmpty() ? p.path : "/");
            final String host = headerHost(p);
            if (!host.isEmpty()) xhttp.put("host", host);
            // The profile's own mode wins; the extra's mode is used only when the profile's is
            // empty or unrecognised.
            String mode = normMode(p.mode);
            if (mode.isEmpty() && extra != null) {
                mode = normMode(extra.optString("mode", ""));
            }
            final String placement = (extra == null) ? "" : extra.optString("uplinkDataPlacement", "");
            final String method = (extra != null) ? extra.optString("uplinkHTTPMethod", "") : "";
            // Uplink data outside the body, or GET uploads, require packet-up.
            if ("header".equals(placement) || "cookie".equals(placement)
                    || "GET".equalsIgnoreCase(method)) {
                // Example: mode "stream-up" with uplinkDataPlacement "header" ends up as
                // "packet-up".
                mode = "packet-up";
            }
            xhttp.put("mode", mode.isEmpty() ? "auto" : mode);
            if (extra != null) {
                // mode is dropped from the extra because it is already written directly on
                // xhttpSettings.
                extra.remove("mode");
                final JSONObject extraOut = new JSONObject();
                final Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final Object value = extra.opt(key);
                    if (value == null) continue;
                    // Host entries are removed case-insensitively from the extra's headers, since
                    // host travels in xhttpSettings.host; a headers object left empty is dropped.
                    if ("headers".equals(key) && value instanceof JSONObject) {
                        final JSONObject headers = (JSONObject) value;
                        for (Iterator<String> h = headers.keys(); h.hasNext(); ) {
                            if ("host".equalsIgnoreCase(h.next())) h.remove();
                        }
                        if (headers.length() == 0) continue;
                    }
                    extraOut.put(key, value);
                    // Scalar fields are also mirrored onto the xhttpSettings themselves.
                    if (!xhttp.has(key) && !(value instanceof JSONObject)
                            && !(value instanceof JSONArray)) {
                        xhttp.put(key, value);
                    }
                }
                // An extra that ends up empty is not written at all.
                if (extraOut.length() > 0) xhttp.put("extra", extraOut);
            }
            stream.put("xhttpSettings", xhttp);
        } else if ("kcp".equals(network) || "mkcp".equals(network)) {
            // "mkcp" is written as "kcp", the network name xray uses.
            stream.put("network", "kcp");
            final JSONObject kcp = new JSONObject();
            final JSONObject header = new JSONObject();
            header.put("type", p.headerType.isEmpty() ? "none" : p.headerType);
            kcp.put("header", header);
            stream.put("kcpSettings", kcp);
        } else if ("tcp".equals(network) && "http".equalsIgnoreCase(p.headerType)) {
            final JSONObject tcp = new JSONObject();
            final JSONObject header = new JSONObject();
            header.put("type", "http");
            final JSONObject request = new JSONObject();
            request.put("path", new JSONArray().put(!p.path.isEmpty() ? p.path : "/"));
            final String host = headerHost(p);
            if (!host.isEmpty()) {
                request.put("headers", new JSONObject().put("Host", new JSONArray().put(host)));
            }
            header.put("request", request);
            tcp.put("header", header);
            stream.put("tcpSettings", tcp);
        }
        out.put("streamSettings", stream);
        return out;
    }

    /** Maps xhttp mode spellings onto xray's names; empty when unknown. */
    private static String normMode(String mode) {
        // Example: "PacketUp" becomes "packetup" and maps to "packet-up"; "foo" becomes "", which
        // callers treat as not set.
        final String m = nz(mode).trim().toLowerCase(Locale.US);
        if ("packetup".equals(m) || "packet".equals(m) || "post".equals(m)) return "packet-up";
        if ("streamup".equals(m) || "stream".equals(m)) return "stream-up";
        if ("streamone".equals(m) || "one".equals(m)) return "stream-one";
        if ("packet-up".equals(m) || "stream-up".equals(m) || "stream-one".equals(m)
                || "auto".equals(m)) {
            return m;
        }
        return "";
    }

    /**
     * Cleans an xhttp extra in place: placements get keys, uplink placement and
     * method are normalised, unknown padding placements and non-object headers
     * are dropped.
     */
    private static JSONObject normalizeXhttp(JSONObject x) {
        if (x == null) return null;
        try {
            if (legacyXhttp) {
                // alias runs before fixPlacement, so the copied value is normalised under both
                // names; an already present sessionID* value is left as it is.
                alias(x, "sessionPlacement", "sessionIDPlacement");
                alias(x, "sessionKey", "sessionIDKey");
            }
            // Example: seqPlacement "Header" with no seqKey becomes "header" with seqKey "X-Seq";
            // "query" or "cookie" would get "x_seq".
            fixPlacement(x, "sessionPlacement", "sessionKey", "x_session", "X-Session");
            fixPlacement(x, "sessionIDPlacement", "sessionIDKey", "x_session", "X-Session");
            fixPlacement(x, "seqPlacement", "seqKey", "x_seq", "X-Seq");
            // Example: "BODY" is stored as "body"; an empty or unknown value removes the field.
            final String uplink = x.optString("uplinkDataPlacement", "").toLowerCase(Locale.US);
            if ("auto".equals(uplink) || "body".equals(uplink) || "header".equals(uplink)
                    || "cookie".equals(uplink)) {
                x.put("uplinkDataPlacement", uplink);
            } else {
                x.remove("uplinkDataPlacement");
            }
            final String method = x.optString("uplinkHTTPMethod", "").toUpperCase(Locale.US);
            if (method.isEmpty()) x.remove("uplinkHTTPMethod");
            else x.put("uplinkHTTPMethod", method);
            // Unlike the other placements, padding placement is compared case-sensitively, so
            // "Header" is removed while "header" stays.
            final String padding = x.optString("xPaddingPlacement", "");
            if (!padding.isEmpty() && !"cookie".equals(padding) && !"header".equals(padding)
                    && !"query".equals(padding) && !"queryInHeader".equals(padding)) {
                x.remove("xPaddingPlacement");
            }
            if (x.has("headers") && !(x.opt("headers") instanceof JSONObject)) {
                x.remove("headers");
            }
        } catch (Exception ignored) {}
        return x;
    }

    /**
     * Lower-cases a placement; an unknown one is removed with its key. A header,
     * query or cookie placement without a key gets the default key name.
     */
    private static void fixPlacement(JSONObject x, String placementField, String keyField,
                                     String defaultName, String defaultHeader) {
        try {
            final String placement = x.optString(placementField, "").trim().toLowerCase(Locale.US);
            // An absent or blank placement leaves both the placement and its key unchanged.
            if (placement.isEmpty()) return;
            if (!"path".equals(placement) && !"query".equals(placement)
                    && !"header".equals(placement) && !"cookie".equals(placement)) {
                // An unknown placement also removes its key, so a key never remains without a
                // placement.
                x.remove(placementField);
                x.remove(keyField);
                return;
            }
            x.put(placementField, placement);
            if (x.optString(keyField, "").trim().isEmpty()) {
                // A path placement needs no key, so none is added.
                if ("path".equals(placement)) return;
                x.put(keyField, "header".equals(placement) ? defaultHeader : defaultName);
            }
        } catch (Exception ignored) {}
    }

    /** The profile's host, else its sni, else empty. */
    private static String headerHost(Profile p) {
        if (p.host != null && !p.host.trim().isEmpty()) return p.host.trim();
        if (p.sni != null && !p.sni.trim().isEmpty()) return p.sni.trim();
        return "";
    }

    /** Parses an xhttp extra given as JSON or URL-encoded JSON; null when invalid. */
    private static JSONObject parseExtra(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        final String trimmed = raw.trim();
        try {
            // Plain JSON is tried first. Example: "%7B%22mode%22%3A%22auto%22%7D" fails to parse,
            // then URL-decodes to {"mode":"auto"} and parses on the second try.
            return unwrapExtra(new JSONObject(trimmed));
        } catch (Exception e) {
            try {
                return unwrapExtra(new JSONObject(URLDecoder.decode(trimmed, "UTF-8")));
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Flattens a nested "extra" object into its parent; fields inside the
     * nested object win over the outer ones.
     */
    private static JSONObject unwrapExtra(JSONObject x) throws JSONException {
        // Only one level is flattened. Example: {"mode":"auto","extra":{"mode":"packet-up","x":1}}
        // becomes {"mode":"packet-up","x":1}.
        final JSONObject inner = x.optJSONObject("extra");
        if (inner == null) return x;
        final JSONObject merged = new JSONObject();
        final Iterator<String> innerKeys = inner.keys();
        while (innerKeys.hasNext()) {
            final String key = innerKeys.next();
            final Object value = inner.opt(key);
            // Inner keys are copied first, so the !merged.has check below lets them win over outer
            // keys with the same name.
            if (value != null) merged.put(key, value);
        }
        final Iterator<String> outerKeys = x.keys();
        while (outerKeys.hasNext()) {
            final String key = outerKeys.next();
            if ("extra".equals(key)) continue;
            final Object value = x.opt(key);
            if (value != null && !merged.has(key)) merged.put(key, value);
        }
        return merged;
    }

    /** Copies {@code from} to {@code to} unless {@code to} is already set. */
    private static void alias(JSONObject x, String from, String to) {
        // An existing target is never overwritten, and a missing source adds nothing.
        if (x.has(to)) return;
        final Object value = x.opt(from);
        if (value != null) {
            try {
                x.put(to, value);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * The protocol-specific outbound settings; {@code v} is the server entry
     * holding address and port.
     */
    private static JSONObject settings(String protocol, Profile profile, JSONObject v)
            throws JSONException {
        final JSONObject settings = new JSONObject();
        // VLESS gets encryption "none" at both the server and user level; flow is added only when
        // the profile has one.
        if ("vless".equals(protocol)) {
            v.put("encryption", "none");
            final JSONObject user = new JSONObject();
            user.put("id", profile.id);
            user.put("encryption", "none");
            if (!profile.flow.isEmpty()) user.put("flow", profile.flow);
            v.put("users", new JSONArray().put(user));
            settings.put("vnext", new JSONArray().put(v));
        } else if ("vmess".equals(protocol)) {
            final JSONObject user = new JSONObject();
            user.put("id", profile.id);
            // VMess uses alterId 0 with "auto" security.
            user.put("alterId", 0);
            user.put("security", "auto");
            v.put("users", new JSONArray().put(user));
            settings.put("vnext", new JSONArray().put(v));
        } else if ("trojan".equals(protocol)) {
            v.put("password", profile.password);
            settings.put("servers", new JSONArray().put(v));
        } else if ("hysteria".equals(protocol)) {
            // Hysteria puts version, address, port and auth directly in settings rather than in a
            // server list.
            v.put("version", 2);
            settings.put("version", 2);
            settings.put("address", profile.address);
            settings.put("port", profile.port);
            settings.put("auth", profile.password);
        }  else if (!"socks".equals(protocol) && !"http".equals(protocol)) {

            v.put("method", profile.method);    
            v.put("password", profile.password);
            settings.put("servers", new JSONArray().put(v));
            
        } else {
            // SOCKS and HTTP outbounds take the profile id as user and the password as pass, with
            // null becoming an empty string.
            final JSONObject u = new JSONObject();
            u.put("user", nz(profile.id));
            u.put("pass", nz(profile.password));
            v.put("users", new JSONArray().put(u));
            settings.put("servers", new JSONArray().put(v));
            
        }
        return settings;
    }

    /**
     * Maps null to an empty string so callers can use the result without a null check.
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
