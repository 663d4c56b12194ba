/*
 * Checks the JSON that XrayConfig builds from a parsed share link, which connecting and pinging
 * through the core both depend on. Each test parses a link with Profile.parse, builds the config
 * against the Robolectric application, and reads fields back, mostly from the first outbound's
 * streamSettings via the two helpers. The transport test covers one link per network type. The
 * other tests cover falling back from reality to tls, trimming a panel-supplied full config, the
 * ping variant, and how stored Settings change dns, routing and log level.
 */
package com.pelberia.vpn;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The core's config that connecting and the pings through the core rest on. */
@RunWith(RobolectricTestRunner.class)
public class XrayConfigTest {
    /**
     * Context for both XrayConfig.build and Settings, so settings written in a test are seen by
     * the builds that follow it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Parses a share link, builds the full config, and returns the streamSettings of outbound 0.
     */
    private JSONObject stream(String key) throws Exception {
        return proxy(XrayConfig.build(app, Profile.parse(key))).getJSONObject("streamSettings");
    }

    /**
     * Outbound 0 is the proxy only when the profile has no extra; with a panel extra, freedom can
     * come first, so that test reads outbounds by index itself.
     */
    private static JSONObject proxy(JSONObject root) throws Exception {
        return root.getJSONArray("outbounds").getJSONObject(0);
    }

    @Test
    public void everyTransportGetsItsSettings() throws Exception {
        // A ws link with no path gets "/", and with no host parameter the Host header is taken
        // from sni.
        JSONObject ws = stream("vless://u@h.example:443?type=ws&security=tls&sni=s.example");
        assertEquals("/", ws.getJSONObject("wsSettings").getString("path"));
        assertEquals("s.example", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));

        JSONObject hu = stream("vless://u@h.example:443?type=httpupgrade&path=/up&host=cdn.example");
        assertEquals("/up", hu.getJSONObject("httpupgradeSettings").getString("path"));
        assertEquals("cdn.example", hu.getJSONObject("httpupgradeSettings").getString("host"));

        // For grpc the link's path becomes serviceName, and mode=multi turns on multiMode.
        JSONObject grpc = stream("trojan://p@h.example:443?type=grpc&path=svc&mode=multi");
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"));
        assertTrue(grpc.getJSONObject("grpcSettings").getBoolean("multiMode"));

        // The percent-encoded extra is expected to be filtered rather than copied: its mode and
        // headers are not kept in extra, uplinkDataPlacement comes out lowercased as "header", and
        // a seqKey of x_seq is present.
        JSONObject xhttp = stream("vless://u@h.example:443?type=xhttp&security=tls&host=x.example&extra="
                + "%7B%22mode%22%3A%22stream-one%22%2C%22uplinkDataPlacement%22%3A%22Header%22%2C%22seqPlacement%22%3A%22query%22"
                + "%2C%22headers%22%3A%7B%22host%22%3A%22drop%22%2C%22Host%22%3A%22drop%22%7D%7D").getJSONObject("xhttpSettings");
        // The resulting mode is packet-up, not the mode carried in the extra.
        assertEquals("packet-up", xhttp.getString("mode"));
        assertEquals("x.example", xhttp.getString("host"));
        JSONObject extra = xhttp.getJSONObject("extra");
        assertEquals("header", extra.getString("uplinkDataPlacement"));
        assertEquals("x_seq", extra.getString("seqKey"));
        assertFalse(extra.has("mode") || extra.has("headers"));
        // An xhttp link over tls with no alpn parameter gets h2 as its first alpn entry.
        assertEquals("h2", stream("vless://u@h.example:443?type=xhttp&security=tls")
                .getJSONObject("tlsSettings").getJSONArray("alpn").getString(0));

        // mkcp is written as network "kcp", and headerType becomes the type of kcpSettings'
        // header.
        JSONObject kcp = stream("vless://u@h.example:443?type=mkcp&headerType=wechat-video");
        assertEquals("kcp", kcp.getString("network"));
        assertEquals("wechat-video", kcp.getJSONObject("kcpSettings").getJSONObject("header").getString("type"));

        // With no type the network is tcp, and headerType=http puts path and host into a request
        // header, each as a one-element array.
        JSONObject tcp = stream("vless://u@h.example:443?headerType=http&path=/p&host=t.example").getJSONObject("tcpSettings");
        JSONObject request = tcp.getJSONObject("header").getJSONObject("request");
        assertEquals("/p", request.getJSONArray("path").getString(0));
        assertEquals("t.example", request.getJSONObject("headers").getJSONArray("Host").getString(0));
    }

    @Test
    public void realityWithoutPublicKeyFallsBackToTls() throws Exception {
        Profile p = Profile.parse("vless://u@h.example:443?security=reality&pbk=K&sni=s.example");
        JSONObject reality = proxy(XrayConfig.build(app, p)).getJSONObject("streamSettings");
        assertEquals("K", reality.getJSONObject("realitySettings").getString("publicKey"));
        // An empty public key switches security to tls, which keeps the sni as serverName and
        // leaves no realitySettings behind.
        p.publicKey = "";
        JSONObject tls = proxy(XrayConfig.build(app, p)).getJSONObject("streamSettings");
        assertEquals("tls", tls.getString("security"));
        assertEquals("s.example", tls.getJSONObject("tlsSettings").getString("serverName"));
        assertFalse(tls.has("realitySettings"));
    }

    @Test
    public void panelExtraIsSanitisedToItsFirstProxy() throws Exception {
        Profile p = Profile.parse("vless://u@h.example:443");
        // A full panel config with a balancer, two proxies, a freedom and a loopback outbound, to
        // see what build keeps of it.
        p.extra = "{\"api\":{},\"stats\":{},\"log\":{\"loglevel\":\"debug\"},"
                + "\"inbounds\":[{\"protocol\":\"dokodemo-door\",\"port\":1}],"
                + "\"routing\":{\"balancers\":[{\"tag\":\"bal\"}],\"rules\":[{\"outboundTag\":\"bal\"},{\"outboundTag\":\"direct\"},{\"balancerTag\":\"bal\"}]},"
                + "\"outbounds\":[{\"protocol\":\"freedom\",\"tag\":\"direct\"},"
                + "{\"protocol\":\"vless\",\"tag\":\"a\",\"settings\":{\"vnext\":[{\"address\":\"a.example\",\"port\":1}]}},"
                + "{\"protocol\":\"trojan\",\"tag\":\"b\"},{\"protocol\":\"loopback\"}]}";
        JSONObject root = XrayConfig.build(app, p);
        // api and stats are removed, but the panel's log section is kept.
        assertFalse(root.has("api") || root.has("stats"));
        assertEquals("debug", root.getJSONObject("log").getString("loglevel"));
        JSONArray inbounds = root.getJSONArray("inbounds");
        // The panel's dokodemo-door inbound is replaced by one inbound on port 10808.
        assertEquals(1, inbounds.length());
        assertEquals(10808, inbounds.getJSONObject(0).getInt("port"));
        JSONObject routing = root.getJSONObject("routing");
        assertFalse(routing.has("balancers"));
        JSONArray rules = routing.getJSONArray("rules");
        // Rules that pointed at the balancer, whether by outboundTag or balancerTag, now point at
        // "a", the first proxy outbound. Balancers themselves are dropped.
        assertEquals("a", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("a", rules.getJSONObject(2).getString("outboundTag"));
        assertFalse(rules.getJSONObject(2).has("balancerTag"));
        JSONArray outbounds = root.getJSONArray("outbounds");
        // Of the four outbounds, only freedom and the first proxy remain. The proxy gets sockopt
        // added to its streamSettings.
        assertEquals(2, outbounds.length());
        assertEquals("freedom", outbounds.getJSONObject(0).getString("protocol"));
        assertEquals("a", outbounds.getJSONObject(1).getString("tag"));
        assertTrue(outbounds.getJSONObject(1).getJSONObject("streamSettings").has("sockopt"));

        // The ping config listens on the given port without sniffing, and puts the proxy first
        // among its two outbounds.
        JSONObject ping = XrayConfig.buildForPing(app, p, 10820);
        assertEquals(10820, ping.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
        assertFalse(ping.getJSONArray("inbounds").getJSONObject(0).has("sniffing"));
        assertEquals(2, ping.getJSONArray("outbounds").length());
        assertEquals("a", ping.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
    }

    @Test
    public void routingAndDnsFollowSettings() throws Exception {
        Profile p = Profile.parse("vless://u@h.example:443");
        // Defaults: two IPv4 DNS servers with UseIPv4, no geoip:ru routing, and log level warning.
        // These are checked before any setting is written in this test.
        JSONObject all = XrayConfig.build(app, p);
        assertEquals("[\"1.1.1.1\",\"1.0.0.1\"]", all.getJSONObject("dns").getJSONArray("servers").toString());
        assertEquals("UseIPv4", all.getJSONObject("dns").getString("queryStrategy"));
        assertFalse(all.getJSONObject("routing").toString().contains("geoip:ru"));
        assertEquals("warning", all.getJSONObject("log").getString("loglevel"));

        // The stored choices are judged only by their effect: three DNS servers including an IPv6
        // address, UseIP once IPv6 is on, geoip:ru rules present, and log level info.
        Settings.put(app, Settings.DNS, 3);
        Settings.put(app, Settings.IPV6, true);
        Settings.put(app, Settings.ROUTING, 1);
        Settings.put(app, Settings.LOGLEVEL, 2);
        JSONObject ru = XrayConfig.build(app, p);
        assertEquals("[\"9.9.9.9\",\"149.112.112.112\",\"2620:fe::fe\"]", ru.getJSONObject("dns").getJSONArray("servers").toString());
        assertEquals("UseIP", ru.getJSONObject("dns").getString("queryStrategy"));
        assertTrue(ru.getJSONObject("routing").toString().contains("geoip:ru"));
        assertEquals("info", ru.getJSONObject("log").getString("loglevel"));
    }
}
