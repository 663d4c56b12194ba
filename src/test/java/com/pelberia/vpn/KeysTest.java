/*
 * Tests the ways keys and panel configs get into the server list: the add-key dialog, the
 * clipboard, another app's VIEW intent and the Extra JSON setting. It also covers selecting,
 * deleting and exporting a server. Results are checked through toasts and through Profile and Sub
 * storage.
 */
package com.pelberia.vpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 8, 9, 10 and 23: keys and panel configs added, selected, deleted, exported. */
public class KeysTest extends ScreenDriver {

    private static final String VLESS = "vless://11111111-2222-3333-4444-555555555555@v.example.com:443?type=ws&security=tls&path=%2Fws#V";

    @Test
    public void keysOfEverySchemeAreAddedFromTheDialogAndTheClipboard() {
        // There is one link per scheme. The vmess and ss payloads are encoded here, so their
        // contents are visible in the test.
        String[] links = {
            VLESS,
            "vmess://" + Base64.encodeToString("{\"add\":\"m.example.com\",\"port\":\"443\",\"id\":\"abc\",\"ps\":\"M\"}".getBytes(), Base64.NO_WRAP),
            "ss://" + Base64.encodeToString("aes-256-gcm:pw".getBytes(), Base64.NO_WRAP) + "@s.example.com:8388#S",
            "socks://user:pw@k.example.com:1080#K",
            "http://user:pw@p.example.com:8080#P",
        };
        open();
        tap("Добавить ключ");
        press(DialogInterface.BUTTON_POSITIVE);
        // Empty input and text that is not a link each give their own toast and add nothing.
        assertEquals("Пусто", toast());
        tap("Добавить ключ");
        type("just words");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ссылка не распознана", toast());
        for (String link : links) {
            tap("Добавить ключ", 0);
            type(link);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Добавлено серверов: 1", toast());
            tap("ГЛАВНАЯ");
        }
        clip("trojan://secret@t.example.com:443?security=tls#T");
        tap("СЕРВЕРЫ");
        tap("+ ДОБАВИТЬ", 1);
        // After the clipboard is set, pressing the neutral button adds the trojan link as the
        // sixth key.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shows("КЛЮЧИ · 6"));
        for (String name : new String[] {"V", "M", "S", "K", "P", "T"}) assertTrue(name, shows(name));
        // Adding keys directly creates no subscription record.
        assertTrue(Sub.list(app).isEmpty());
    }

    @Test
    public void linkFromAnotherAppIsAddedAsKeyOrSubscription() throws Exception {
        String body = Base64.encodeToString(VLESS.getBytes(), Base64.NO_WRAP);
        // The local server answers 200 with the Base64 of the VLESS link as the subscription body.
        int port = serve(new AtomicInteger(200), body, null).getAddress().getPort();
        open();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("trojan://secret@t.example.com:443#T")));
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("T", Profile.current(app).name);

        String sub = "sub://" + Base64.encodeToString(("http://127.0.0.1:" + port + "/s").getBytes(), Base64.NO_WRAP);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(sub)));
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The download runs in the background, so the test waits for the toast instead of checking
        // at once.
        waitForToast("Подписка: 1 серверов");
        assertEquals(sub, Sub.list(app).get(0).url);
        assertEquals(1, Sub.countSub(app, sub));
    }

    @Test
    public void panelConfigIsListedWithJsonChipAndStubConfigShowsRemark() {
        open();
        tap("НАСТРОЙКИ");
        tap("Extra-конфиг");
        type("{\"remarks\":\"Продлите подписку\",\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"0.0.0.0\",\"port\":1,\"users\":[{\"id\":\"x\"}]}]}}]}");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Панель: Продлите подписку", toast());
        tap("Extra-конфиг");
        type(panelConfig(443));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Добавлено конфигов: 1", toast());
        assertTrue(shows("Panel A"));
        assertTrue(shows("JSON"));
    }

    /**
     * Besides the vless outbound, the config has a routing rule and a freedom outbound, yet it
     * counts as one config. port lets a test point it at a local server.
     */
    static String panelConfig(int port) {
        return "{\"remarks\":\"Panel A\",\"routing\":{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"direct\","
                + "\"domain\":[\"domain:panel.example\"]}]},\"outbounds\":[{\"protocol\":\"vless\",\"tag\":\"p\","
                + "\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port
                + ",\"users\":[{\"id\":\"11111111-2222-3333-4444-555555555555\"}]}]}},"
                + "{\"protocol\":\"freedom\",\"tag\":\"direct\"}]}";
    }

    @Test
    public void tapSelectsAndTrashDeletesAServer() {
        addKeys(key("A", 1001), key("B", 1002));
        open();
        tap("СЕРВЕРЫ");
        tap("B");
        assertEquals("B", Profile.current(app).name);
        // Child 4 of a row is the delete control.
        row("A").getChildAt(4).performClick();
        idle();
        assertFalse(shows("A"));
        assertEquals(1, Profile.list(app).size());
        // Deleting another server keeps B selected.
        assertEquals("B", Profile.current(app).name);
    }

    @Test
    public void exportCopiesTheCurrentServersLink() {
        open();
        tap("НАСТРОЙКИ");
        tap("Экспорт профиля");
        assertEquals("Нет активного сервера", toast());
        addKeys(VLESS);
        tap("Экспорт профиля");
        assertEquals("Ссылка скопирована", toast());
        // Comparing through Profile.key only requires the copied link to describe the same server,
        // not to match the text character for character.
        assertEquals(Profile.key(Profile.current(app)), Profile.key(Profile.parse(clipboardText())));
    }
}
