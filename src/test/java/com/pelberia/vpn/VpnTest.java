/*
 * Connects through NeniofService end to end, with the real core binary from target/native serving
 * its SOCKS port. connect() taps the button, answers the consent request, delivers the service
 * intents and waits for NeniofService.running. ShadowVpnBuilder.last records what the service
 * asked of the TUN builder, and config() reads the config.json the service wrote to the files
 * directory. Keys point at local servers that answer 204, so "Проверить соединение" can succeed
 * through the tunnel.
 */
package com.pelberia.vpn;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import shadows.ShadowVpnBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 to 18, and the tunnel's part of 8 and 9: connecting through the service. */
public class VpnTest extends ScreenDriver {

    /** The big button, the VPN consent, then the service runs the START intent it was sent. */
    private void connect() {
        consent();
        // Up to 20 s, since a real core process must start.
        waitFor(() -> NeniofService.running, 20000);
    }

    private void consent() {
        tap("ПОДКЛЮЧИТЬ");
        // Answers the consent activity with RESULT_OK, as the system does when the user allows the
        // VPN.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        idle();
        deliverServiceIntents();
    }

    private void restarted() {
        // One second of looper time lets a delayed restart post its intents, which are then
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliverServiceIntents();
        waitFor(() -> NeniofService.running, 20000);
    }

    private JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "config.json").toPath()), "UTF-8"));
    }

    @Test
    public void connectProtectsChecksAndDisconnects() throws Exception {
        addKeys(key("Home", serve204()));
        open();
        tap("Проверить соединение");
        // Before connecting, the check only shows a toast.
        assertEquals("Сначала подключитесь", toast());
        connect();
        waitFor(() -> shows("ЗАЩИЩЕНО") && shows("ОТКЛЮЧИТЬ"), 5000);
        assertTrue(shows("00:00:00"));
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TEXT));
        // The manifest must declare the special-use foreground service type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, NeniofService.class), 0).getForegroundServiceType());

        tap("Проверить соединение");
        waitForToast("Соединение работает ✓");

        tap("ОТКЛЮЧИТЬ");
        deliverServiceIntents();
        waitFor(() -> shows("ОТКЛЮЧЕНО"), 5000);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The SOCKS port closes once the core has exited.
        waitFor(() -> !Ping.open(NeniofService.SOCKS_PORT), 5000);
    }

    @Test
    public void networkSettingsGoIntoTheTunAndTheCoreAndRestartTheTunnel() throws Exception {
        addKeys(key("Home", serve204()));
        open();
        tap("НАСТРОЙКИ");
        tap("DNS");
        pick(1);
        tap("MTU");
        // MTU position 0 is 1280; DNS position 1 and routing position 1 are checked in the TUN and
        // core config below, and tapping "IPv6" turns it on.
        pick(0);
        tap("Маршрутизация");
        pick(1);
        tap("IPv6");
        tap("ГЛАВНАЯ");
        connect();
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals(1280, tun.mtu);
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4", "2001:4860:4860::8888"), tun.dnsServers);
        // With IPv6 on, the TUN gets an IPv6 /126 beside the IPv4 /30, and ::/0 is routed too.
        assertEquals(Arrays.asList("10.10.14.1/30", "fd00:10:10:14::1/126"), tun.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), tun.routes);
        // The app's own package is excluded from the tunnel.
        assertEquals(Arrays.asList(app.getPackageName()), tun.disallowed);
        JSONObject dns = config().getJSONObject("dns");
        assertEquals("8.8.8.8", dns.getJSONArray("servers").getString(0));
        // With IPv6 on, the core's DNS uses UseIP; routing position 1 adds geoip:ru rules.
        assertEquals("UseIP", dns.getString("queryStrategy"));
        assertTrue(config().getJSONObject("routing").toString().contains("geoip:ru"));

        tap("НАСТРОЙКИ");
        tap("MTU");
        // MTU position 2 is 1500; changing it while connected restarts the tunnel with the new
        // value.
        pick(2);
        restarted();
        assertEquals(1500, ShadowVpnBuilder.last.mtu);
    }

    @Test
    public void failuresShowTheirErrorAndATapWhileConnectingCancels() throws Exception {
        addKeys(key("Home", serve204()));
        open();
        // An empty native directory makes the start fail with the missing-core error.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        consent();
        waitFor(() -> shows("ОШИБКА"), 10000);
        assertTrue(shows("Ошибка: ядро не найдено"));

        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        consent();
        // Right after consent the service is still starting, so the button shows "ОТМЕНА" and a
        // tap cancels.
        assertTrue(NeniofService.starting);
        tap("ОТМЕНА");
        deliverServiceIntents();
        // Real time for the background start to notice the cancel and shut down.
        Thread.sleep(1500);
        idle();
        assertFalse(NeniofService.running || NeniofService.starting);
        assertTrue(shows("ОТКЛЮЧЕНО"));
        assertFalse(Ping.open(NeniofService.SOCKS_PORT));

        connect();
        Logs.add("proxy/vless: failed to handshake");
        // Killing the core process found by its command line makes the service report the last log
        // line as the error.
        ProcessHandle.allProcesses().filter(h -> h.info().commandLine().orElse("").contains("libxray.so run"))
                .forEach(ProcessHandle::destroyForcibly);
        waitFor(() -> shows("ОШИБКА"), 10000);
        assertTrue(shows("Ошибка: proxy/vless: failed to handshake"));
    }

    @Test
    public void keepaliveShowsThePingTheServiceMeasured() throws Exception {
        HttpServer server = serve(new java.util.concurrent.atomic.AtomicInteger(204), "", null);
        addKeys(key("Home", server.getAddress().getPort()));
        open();
        tap("НАСТРОЙКИ");
        tap("Интервал keepalive");
        // Keepalive interval position 0 is 5 s, and tapping "Keepalive" selects that ping mode.
        pick(0);
        tap("Keepalive");
        tap("ГЛАВНАЯ");
        connect();
        waitFor(() -> NeniofService.pingMs > 0, 10000);
        // Five seconds of looper time let the screen refresh with the measured ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shows(NeniofService.pingMs + " мс"));
        server.stop(0);
        // Once the server is gone, the ping drops to 0 and the screen shows "нет ответа".
        waitFor(() -> NeniofService.pingMs == 0, 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shows("нет ответа"));
    }

    @Test
    public void selectingAnotherServerWhileConnectedRestartsOnIt() throws Exception {
        int second = serve204();
        addKeys(key("First", serve204()), key("Second", second));
        open();
        connect();
        tap("СЕРВЕРЫ");
        tap("Second");
        restarted();
        // The first outbound's vnext port is the second server's, so the restart used the newly
        // selected key.
        assertEquals(second, config().getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"));
    }

    @Test
    public void panelConfigConnectsWithThePanelsOwnConfig() throws Exception {
        open();
        tap("НАСТРОЙКИ");
        tap("Extra-конфиг");
        // A panel JSON config pointing at a local 204 server is stored through the "Extra-конфиг"
        // dialog.
        type(KeysTest.panelConfig(serve204()));
        press(DialogInterface.BUTTON_POSITIVE);
        tap("ГЛАВНАЯ");
        connect();
        // The core runs with the panel's own routing rules.
        assertTrue(config().getJSONObject("routing").toString().contains("domain:panel.example"));
        tap("Проверить соединение");
        waitForToast("Соединение работает ✓");
    }
}
