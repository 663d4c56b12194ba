/*
 * Tests server checks against local servers from ScreenDriver: a server answering 204 plays a live
 * server, and a closed port plays a dead one. The tests cover the HEAD check through the core with
 * the request the server saw, the note of a failed check, single GET and TCP checks and the
 * long-press report of all four ways. They also cover the chip colours after testing all servers
 * and choosing the ping mode from the chip and the settings row.
 */
package com.pelberia.vpn;

import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: a server's chip, the long-press check, testing all, the ping mode. */
public class PingTest extends ScreenDriver {

    @Test
    public void headPingGoesThroughTheCoreAndAClosedServerFailsWithTheCoresNote() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The handler records each request's method and path, so the test can see the probe arrive
        // as HEAD /generate_204.
        int port = serve(new AtomicInteger(204), "", x -> seen.add(x.getRequestMethod() + " " + x.getRequestURI())).getAddress().getPort();
        addKeys(key("Live", port), key("Dead", closedPort()));
        Settings.put(app, Settings.PING_MODE, Settings.PING_HEAD);
        open();
        tap("СЕРВЕРЫ");
        row("Live").getChildAt(2).performClick();
        // The check runs in the background, and its result appears in Ping.cached for the first
        // listed profile.
        waitFor(() -> Ping.cached(Profile.list(app).get(0)) != null, 20000);
        Ping.Result live = Ping.cached(Profile.list(app).get(0));
        assertTrue(live.fullText(), live.ok);
        assertEquals("HEAD", live.mode);
        assertEquals("HEAD /generate_204", seen.get(0));
        waitFor(() -> shows(live.shortText()), 5000);

        row("Dead").getChildAt(2).performClick();
        waitFor(() -> Ping.cached(Profile.list(app).get(1)) != null, 20000);
        Ping.Result dead = Ping.cached(Profile.list(app).get(1));
        assertFalse(dead.ok);
        assertEquals("socks 5 (сервер отклонил запрос)", dead.note);
        waitFor(() -> dead.fullText().equals(toast()), 5000);
    }

    @Test
    public void errorStatusFailsAGetAndAClosedPortFailsTcp() throws Exception {
        int port = serve(new AtomicInteger(404), "gone", null).getAddress().getPort();
        Ping.Result get = Ping.check(app, Profile.parse(key("Gone", port)), Ping.GET);
        assertFalse(get.ok);
        // A GET note names the probed host and the HTTP status.
        assertEquals("www.google.com · HTTP 404", get.note);
        Ping.Result tcp = Ping.check(app, Profile.parse(key("Dead", closedPort())), Ping.TCP);
        assertFalse(tcp.ok);
        assertEquals("TCP", tcp.mode);
        // A failed check shows a dash on the chip.
        assertEquals("—", tcp.shortText());
        // A null profile gives the same note as a start with no server selected.
        assertEquals("сервер не выбран", Ping.check(app, null, Ping.HEAD).note);
    }

    @Test
    public void longPressReportsEveryWay() throws Exception {
        addKeys(key("Live", serve204()));
        open();
        tap("СЕРВЕРЫ");
        row("Live").performLongClick();
        waitFor(() -> dialog() != null && dialog().isShowing(), 30000);
        String report = shadowOf(dialog()).getMessage().toString();
        // The report lists TCP, HEAD and GET in milliseconds and accepts any ICMP text. A blank
        // line and the server address follow.
        assertTrue(report, report.matches("(?s)TCP   \\d+ мс\nICMP  .+\nHEAD  \\d+ мс\nGET   \\d+ мс\n\n127\\.0\\.0\\.1:\\d+"));
    }

    @Test
    public void testAllColoursEveryChip() throws Exception {
        open();
        tap("СЕРВЕРЫ");
        tap("ТЕСТ ВСЕХ");
        assertEquals("Нет серверов для проверки", toast());
        addKeys(key("Live", serve204()), key("Dead", closedPort()));
        tap("НАСТРОЙКИ");
        tap("СЕРВЕРЫ");
        tap("ТЕСТ ВСЕХ");
        waitForToast("Проверка завершена");
        TextView live = (TextView) ((android.view.ViewGroup) row("Live").getChildAt(2)).getChildAt(1);
        TextView dead = (TextView) ((android.view.ViewGroup) row("Dead").getChildAt(2)).getChildAt(1);
        assertTrue(live.getText().toString().endsWith(" мс"));
        // Live and dead chips must get these two different colours, with a dash on the dead one.
        assertEquals(0xFF3BE8C0, live.getCurrentTextColor());
        assertEquals("—", dead.getText().toString());
        assertEquals(0xFFFF6B6B, dead.getCurrentTextColor());
    }

    @Test
    public void pingModeIsChosenFromTheChipAndTheSettingsRow() {
        open();
        tap("СЕРВЕРЫ");
        tap("ПИНГ: TCP-КОННЕКТ");
        pick(Settings.PING_HEAD);
        assertEquals(Settings.PING_HEAD, Settings.pingMode(app));
        assertTrue(shows("ПИНГ: HEAD ЧЕРЕЗ ПРОКСИ"));
        tap("НАСТРОЙКИ");
        tap("Режим проверки");
        // Picking the keepalive mode turns keepAlive on. Picking GET afterwards makes GET the mode
        // and turns keepAlive off.
        pick(Settings.PING_KEEPALIVE);
        assertTrue(Settings.keepAlive(app));
        tap("Режим проверки");
        pick(Settings.PING_GET);
        assertEquals(Settings.PING_GET, Settings.pingMode(app));
        assertFalse(Settings.keepAlive(app));
    }
}
