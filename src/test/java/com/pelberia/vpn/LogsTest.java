/*
 * Tests Logs as a line buffer. Input is split into trimmed, non-blank lines, and only the newest
 * 200 are kept. lastError() gives the newest line with an error word such as FAILED, Refused or
 * Invalid, cut to 110 characters, or a fixed message when there is none.
 */
package com.pelberia.vpn;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The core's output as the logs dialog and the VPN's error line read it. */
public class LogsTest {

    @Before
    public void clear() {
        // Logs is shared static state, so each test starts from an empty buffer.
        Logs.clear();
    }

    @Test
    public void linesAreSplitTrimmedAndBlankOnesDropped() {
        Logs.add("  a \r\n\r\n\tb\n   \n");
        Logs.add(null);
        assertEquals("a\nb\n", Logs.dump());
    }

    @Test
    public void onlyTheNewest200LinesStay() {
        for (int i = 0; i < 250; i++) Logs.add("line " + i);
        String dump = Logs.dump();
        assertEquals(200, dump.split("\n").length);
        assertEquals("line 50", dump.substring(0, dump.indexOf('\n')));
    }

    @Test
    public void lastErrorIsTheNewestErrorLineCut() {
        assertEquals("Ядро не отвечает", Logs.lastError());
        Logs.add("dial FAILED: one");
        Logs.add("Connection Refused by " + "x".repeat(200));
        Logs.add("all fine");
        // The error line is 22 + 200 = 222 characters long and comes back cut to 110. The later
        // line "all fine" is not counted as an error.
        assertEquals(110, Logs.lastError().length());
        assertEquals("Connection Refused by x", Logs.lastError().substring(0, 23));
        Logs.add("config Invalid");
        assertEquals("config Invalid", Logs.lastError());
    }
}
