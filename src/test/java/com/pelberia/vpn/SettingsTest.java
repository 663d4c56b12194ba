/*
 * Checks Settings' getters with nothing stored, then stores 99 and then -5 under every
 * index-backed key. It expects each getter to return the last, then the first, choice, so no
 * stored value can index past a choice array.
 */
package com.pelberia.vpn;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Stored indexes out of range are clamped to the first or last choice, never past an array. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric gives each test a fresh application, so preferences start empty and the defaults
     * are read first.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsAndClampsOnBothSides() {
        assertEquals(1400, Settings.mtu(app));
        assertEquals(6, Settings.subAutoHours(app));
        assertEquals(10000, Settings.kaEveryMs(app));
        assertEquals("warning", Settings.logLevel(app));
        assertEquals(Settings.PING_TCP, Settings.pingMode(app));

        // All of these keys store an index into a fixed list of choices rather than the value
        // itself.
        String[] keys = {Settings.DNS, Settings.ROUTING, Settings.MTU, Settings.SUB_AUTO, Settings.LOGLEVEL,
                Settings.PING_MODE, Settings.KA_EVERY, Settings.ACCENT};
        for (String k : keys) Settings.put(app, k, 99);
        // Index 99 clamps to the last DNS choice, whose third server is the one checked.
        assertEquals("2620:fe::fe", Settings.dnsServers(app)[2]);
        assertEquals(1, Settings.routing(app));
        assertEquals(1500, Settings.mtu(app));
        // mtuIndex reports the clamped index, 2, not the raw 99 that was stored.
        assertEquals(2, Settings.mtuIndex(app));
        assertEquals(24, Settings.subAutoHours(app));
        assertEquals(3, Settings.subAutoIndex(app));
        assertEquals("info", Settings.logLevel(app));
        assertEquals("Keepalive", Settings.pingModeName(app));
        assertEquals(60000, Settings.kaEveryMs(app));
        // accent and accentAlt return ARGB ints; the last accent choice has its own alternate
        // colour.
        assertEquals(0xff6e8cff, Settings.accent(app));
        assertEquals(0xffa970ff, Settings.accentAlt(app));

        for (String k : keys) Settings.put(app, k, -5);
        assertEquals("1.1.1.1", Settings.dnsServers(app)[0]);
        assertEquals(0, Settings.routing(app));
        assertEquals(1280, Settings.mtu(app));
        // The first subscription interval is 0 hours, which SubsTest shows turns automatic refresh
        // off.
        assertEquals(0, Settings.subAutoHours(app));
        assertEquals("error", Settings.logLevel(app));
        assertEquals(Settings.PING_TCP, Settings.pingMode(app));
        // The first keepalive choice is 5000 ms.
        assertEquals(5000, Settings.kaEveryMs(app));
        assertEquals(0xffffb84d, Settings.accent(app));
    }
}
