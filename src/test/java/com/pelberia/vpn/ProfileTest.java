/*
 * Checks that Profile.parse turns each supported key scheme into the expected Profile fields and
 * that link() round-trips. Also checks that parseSubscription and stubReason handle subscription
 * bodies given as plain lines, nested base64 or panel JSON configs. The tests run under
 * Robolectric so that android.util.Base64, used by the helper and by the parsed inputs, behaves as
 * on a device. Each test only builds an input, parses it and asserts on public fields, so the
 * tests share no state.
 */
package com.pelberia.vpn;

import android.util.Base64;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The key and subscription parsers that adding keys and subscriptions rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Encodes with NO_WRAP so the output never contains line breaks, which would otherwise split a
     * key or a subscription body into several lines; getBytes() uses the default charset, and
     * every input here is ASCII.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void vlessWithRealityAndXhttpExtra() throws Exception {
        // The IPv6 host is bracketed, type=splithttp is expected back as network "xhttp", and
        // extra is the URL-encoded JSON object holding xPaddingBytes. The standalone noGRPCHeader
        // parameter is expected to be merged into that same JSON, as checked against xextra below.
        Profile p = Profile.parse("vless://id-1@[2001:db8::1]:8443?type=splithttp&security=reality&sni=s.example"
                + "&pbk=PBK&sid=ab&fp=firefox&flow=xtls-rprx-vision&mode=packet-up&path=%2Fx"
                + "&extra=%7B%22xPaddingBytes%22%3A%22100-1000%22%7D&noGRPCHeader=true#Name%20One");
        assertEquals("2001:db8::1", p.address);
        assertEquals(8443, p.port);
        assertEquals("id-1", p.id);
        assertEquals("xhttp", p.network);
        assertEquals("reality", p.security);
        assertEquals("PBK", p.publicKey);
        assertEquals("ab", p.shortId);
        assertEquals("firefox", p.fingerprint);
        assertEquals("xtls-rprx-vision", p.flow);
        assertEquals("/x", p.path);
        // The fragment is percent-decoded, so "%20" becomes a space in the name.
        assertEquals("Name One", p.name);
        JSONObject extra = new JSONObject(p.xextra);
        assertEquals("100-1000", extra.getString("xPaddingBytes"));
        assertTrue(extra.getBoolean("noGRPCHeader"));

        // Reality without a pbk parameter is expected to fall back to "tls". A missing port
        // becomes 443, and a missing fragment names the profile "host:port".
        Profile noKey = Profile.parse("vless://id-1@h.example?security=reality&sni=s.example");
        assertEquals("tls", noKey.security);
        assertEquals(443, noKey.port);
        assertEquals("h.example:443", noKey.name);
        // A key with an empty user id is rejected with null rather than producing a profile that
        // can't authenticate.
        assertNull(Profile.parse("vless://@h.example:443"));
    }

    @Test
    public void vmessBase64Json() {
        // The port is given as the string "8443" and the address in mixed case; the assertions
        // expect an int port and a lowercased address.
        String json = "{\"v\":\"2\",\"add\":\"M.Example.com\",\"port\":\"8443\",\"id\":\"uuid\",\"net\":\"ws\","
                + "\"path\":\"/ws\",\"host\":\"cdn.example\",\"tls\":\"tls\",\"sni\":\"s.example\"}";
        // URL-safe, unpadded base64 checks that the vmess decoder accepts that alphabet too, not
        // only the default one that b64() produces.
        String urlSafe = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        Profile p = Profile.parse("vmess://" + urlSafe);
        assertEquals("m.example.com", p.address);
        assertEquals(8443, p.port);
        assertEquals("uuid", p.id);
        assertEquals("ws", p.network);
        assertEquals("/ws", p.path);
        assertEquals("cdn.example", p.host);
        assertEquals("tls", p.security);
        assertEquals("s.example", p.sni);
        // The JSON has no "ps" field, so the name falls back to address:port.
        assertEquals("m.example.com:8443", p.name);
    }

    @Test
    public void trojanDefaultsToTlsAndReadsGrpc() {
        Profile p = Profile.parse("trojan://pass@t.example.com:443?type=grpc&serviceName=svc#T");
        assertEquals("trojan", p.protocol);
        assertEquals("pass", p.password);
        assertEquals("tls", p.security);
        assertEquals("grpc", p.network);
        assertEquals("svc", p.serviceName);
        // As with vless, an empty credential before '@' yields null.
        assertNull(Profile.parse("trojan://@t.example.com:443"));
    }

    @Test
    public void shadowsocksInEveryForm() {
        // Covers three layouts: SIP002 with base64 "method:password" before '@', plain unencoded
        // userinfo with a bracketed IPv6 host, and the legacy form where the whole
        // "method:password@host:port" is base64.
        Profile sip002 = Profile.parse("ss://" + b64("aes-256-gcm:pw") + "@s.example.com:8388#S");
        Profile plain = Profile.parse("ss://chacha20-ietf-poly1305:p:w@[2001:db8::2]:8389");
        Profile legacy = Profile.parse("ss://" + b64("aes-128-gcm:pw@1.2.3.4:443") + "#L");
        assertEquals("aes-256-gcm", sip002.method);
        assertEquals("pw", sip002.password);
        assertEquals("s.example.com", sip002.address);
        assertEquals(8388, sip002.port);
        assertEquals("S", sip002.name);
        assertEquals("chacha20-ietf-poly1305", plain.method);
        // Only the first colon separates method from password, so "p:w" survives intact.
        assertEquals("p:w", plain.password);
        assertEquals("2001:db8::2", plain.address);
        assertEquals(8389, plain.port);
        assertEquals("aes-128-gcm", legacy.method);
        assertEquals("1.2.3.4", legacy.address);
        assertEquals("L", legacy.name);
    }

    @Test
    public void socksAndHttpProxies() {
        // A socks key without a port is expected to default to 1080, with the user name stored in
        // id and the password in password.
        Profile socks = Profile.parse("socks://user:pw@k.example.com#K");
        assertEquals("socks", socks.protocol);
        assertEquals("user", socks.id);
        assertEquals("pw", socks.password);
        assertEquals(1080, socks.port);
        // A bare http URL without credentials parses to null, so an ordinary web address is not
        // mistaken for an HTTP proxy key; with credentials the port defaults to 8080.
        Profile http = Profile.parse("http://p.example.com:3128");
        assertNull(http);
        http = Profile.parse("http://user:pw@p.example.com");
        assertEquals("http", http.protocol);
        assertEquals(8080, http.port);
        assertEquals("p.example.com:8080", http.name);
        // An https subscription address whose query contains '@' must not be read as a proxy key.
        assertNull(Profile.parse("https://sub.example.com/?token=x@y"));
    }

    @Test
    public void linkGivesBackAKeyForTheSameServer() {
        // Each key is parsed, rebuilt with link() and parsed again. The last key's name contains a
        // '%' not followed by hex digits, which the round trip must keep.
        String[] keys = {
            "vless://id-1@v.example.com:443?type=xhttp&security=reality&pbk=PBK&sid=ab&sni=s.example&mode=auto&path=/x#V",
            "trojan://pass@t.example.com:8443?type=ws&security=tls&path=/t&host=cdn.example#T",
            "vmess://" + b64("{\"add\":\"m.example.com\",\"port\":443,\"id\":\"u\",\"net\":\"ws\",\"path\":\"/m\",\"tls\":\"tls\",\"ps\":\"M\"}"),
            "ss://" + b64("aes-256-gcm:pw") + "@s.example.com:8388#S",
            "vless://id-2@p.example.com:443#Sale 100%",
        };
        for (String key : keys) {
            Profile p = Profile.parse(key);
            Profile back = Profile.parse(p.link());
            // Passing the key as the assertion message names the failing input; Profile.key is
            // compared, not the link text itself.
            assertEquals(key, Profile.key(p), Profile.key(back));
            assertEquals(key, p.name, back.name);
            assertEquals(key, p.security, back.security);
        }
        // A socks profile has no link form, so link() gives an empty string.
        assertEquals("", Profile.parse("socks://u:p@k.example.com:1080").link());
    }

    @Test
    public void subscriptionBodiesInEveryFormDropStubServers() throws Exception {
        String lines = "# comment\nvless://a@one.example:443#One\r\n\nvless://a@0.0.0.0:443#Stub\ntrojan://p@two.example:443#Two\n";
        assertEquals(2, Profile.parseSubscription(lines, "s").size());
        // The same lines base64-encoded twice must still unwrap to the two servers, each tagged
        // with the subscription source passed in.
        List<Profile> fromBase64 = Profile.parseSubscription(b64(b64(lines)), "sub-url");
        assertEquals(2, fromBase64.size());
        assertEquals("sub-url", fromBase64.get(1).sub);

        String stubConfig = "{\"remarks\":\"Истекла\",\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"0.0.0.0\",\"port\":1,\"users\":[{\"id\":\"x\"}]}]}}]}";
        // The real config's vless outbound targets "::", its trojan outbound carries the port
        // inside the address string, and it also has freedom and socks outbounds plus a routing
        // balancer.
        String realConfig = "{\"remarks\":\"Real\",\"routing\":{\"balancers\":[{\"tag\":\"b\"}]},\"outbounds\":["
                + "{\"protocol\":\"vless\",\"tag\":\"x\",\"settings\":{\"vnext\":[{\"address\":\"::\",\"port\":443,\"users\":[{\"id\":\"x\"}]}]}},"
                + "{\"protocol\":\"trojan\",\"tag\":\"y\",\"settings\":{\"servers\":[{\"address\":\"r.example:8443\",\"password\":\"pw\"}]},"
                + "\"streamSettings\":{\"network\":\"ws\",\"security\":\"tls\",\"wsSettings\":{\"path\":\"/w\",\"headers\":{\"Host\":\"cdn\"}}}},"
                + "{\"protocol\":\"freedom\",\"tag\":\"direct\"},{\"protocol\":\"socks\",\"tag\":\"z\"}]}";
        List<Profile> json = Profile.parseSubscription(b64("[" + stubConfig + "," + realConfig + "]"), "s");
        // The stub config yields nothing and the real one yields a single profile, the trojan
        // server split into host "r.example".
        assertEquals(1, json.size());
        Profile real = json.get(0);
        assertEquals("Real", real.name);
        assertEquals("r.example", real.address);
        assertEquals("ws", real.network);
        assertEquals("cdn", real.host);
        // extra keeps the panel's config reworked: two outbounds remain, the first retagged
        // "proxy", and the balancers are removed from routing.
        JSONObject extra = new JSONObject(real.extra);
        assertEquals(2, extra.getJSONArray("outbounds").length());
        assertEquals("proxy", extra.getJSONArray("outbounds").getJSONObject(0).getString("tag"));
        assertTrue(!extra.getJSONObject("routing").has("balancers"));

        // stubReason accepts the config either base64-encoded or as raw JSON, and returns "" for a
        // config that has a usable server.
        assertEquals("Истекла", Profile.stubReason(b64(stubConfig)));
        assertEquals("", Profile.stubReason(realConfig));
    }
}
