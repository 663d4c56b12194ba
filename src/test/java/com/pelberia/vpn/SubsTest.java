/*
 * Tests subscriptions against a local panel from panel(), which serves two base64-encoded keys
 * with a subscription-userinfo header and records each request's x-hwid header. The shared status
 * field lets a test switch the panel to an error between refreshes. Tests add subscriptions
 * through the dialog, the clipboard or Sub.addOrUpdate, then refresh, copy, remove and check the
 * HWID dialog. The last test calls Sub.describe and Sub.host directly.
 */
package com.pelberia.vpn;

import android.content.DialogInterface;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5, 6, 7 and 21: subscriptions downloaded, refreshed, copied, removed; the HWID. */
public class SubsTest extends ScreenDriver {

    /**
     * Read by the panel on every request, so setting it mid-test changes the next refresh's
     * response.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    /**
     * Copy-on-write because the panel's handler appends from server pool threads while the test
     * thread reads.
     */
    private final List<String> hwids = new CopyOnWriteArrayList<>();

    /** A panel serving two keys with its traffic line; returns the subscription's link. */
    private String panel(String path) throws Exception {
        // The keys point at ports 2001 and 2002; nothing needs to listen there, since these tests
        // only list the servers.
        String body = Base64.encodeToString((key("One", 2001) + "\n" + key("Two", 2002)).getBytes(), Base64.NO_WRAP);
        int port = serve(status, body, x -> {
            hwids.add(x.getRequestHeaders().getFirst("x-hwid"));
            // 1 MiB up plus 2 MiB down against a 10 GiB total, expiring at a Unix time in seconds;
            // the expected traffic line reads 3 MiB of 10 GiB until 01.01.2030.
            x.getResponseHeaders().add("subscription-userinfo",
                    "upload=1048576; download=2097152; total=10737418240; expire=1893499200");
        }).getAddress().getPort();
        return "http://127.0.0.1:" + port + path;
    }

    @Test
    public void subscriptionFromDialogAndClipboardListsItsServersCountAndTraffic() throws Exception {
        String url = panel("/a");
        open();
        tap("СЕРВЕРЫ");
        tap("+ ДОБАВИТЬ", 0);
        type(url);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Подписка: 2 серверов");
        assertTrue(shows("2 СЕРВ."));
        assertTrue(shows("ИЗ ПОДПИСОК · 2"));
        assertTrue(shows("127.0.0.1"));
        assertTrue(shows("One") && shows("Two"));
        assertTrue(shows(MainActivity.fmt(3L << 20) + " из " + MainActivity.fmt(10L << 30) + " · до 01.01.2030"));
        // The first download carried this device's HWID in the x-hwid header.
        assertEquals(Sub.hwid(app), hwids.get(0));

        clip(url.replace("/a", "/b"));
        tap("ИЗ БУФЕРА");
        // A different path makes a second subscription; the wait ends once it is stored with both
        // servers counted.
        waitFor(() -> Sub.list(app).size() == 2 && Sub.list(app).get(1).count == 2, 10000);
    }

    @Test
    public void failedRefreshKeepsTheServersAndShowsTheError() throws Exception {
        Sub.addOrUpdate(app, panel("/a"), null);
        open();
        tap("СЕРВЕРЫ");
        tap("ОБНОВИТЬ");
        waitForToast("Подписка: 2 серверов");
        status.set(404);
        // The panel now answers 404 but still sends the body, which the refresh must not accept as
        // servers.
        tap("ОБНОВИТЬ");
        waitForToast("Ошибка подписки: HTTP 404");
        assertTrue(shows("обновлено: только что · HTTP 404"));
        // The error is shown beside the refresh time, and the two servers from the earlier refresh
        // are kept.
        assertTrue(shows("ИЗ ПОДПИСОК · 2"));
    }

    @Test
    public void dueSubscriptionsRefreshOnLaunchAndAllRefreshFromSettings() throws Exception {
        open();
        tap("НАСТРОЙКИ");
        tap("Обновить все подписки");
        // With no subscriptions the action only shows a toast.
        assertEquals("Подписок нет", toast());

        String url = panel("/a");
        Sub.addOrUpdate(app, url, null);
        // The last refresh is set 7 hours back, past the default 6-hour interval, so a refresh is
        // due until SUB_AUTO 0 turns it off.
        Settings.put(app, Settings.LAST_SUB, System.currentTimeMillis() - 7 * 3_600_000L);
        assertTrue(Sub.due(app));
        Settings.put(app, Settings.SUB_AUTO, 0);
        assertFalse(Sub.due(app));
        Settings.put(app, Settings.SUB_AUTO, 1);

        // The new activity refreshes due subscriptions on launch, which also clears the due state.
        open();
        waitFor(() -> Sub.countSub(app, url) == 2, 10000);
        waitFor(() -> !Sub.due(app), 5000);
        tap("НАСТРОЙКИ");
        tap("Обновить все подписки");
        // Two requests in all: one from the launch refresh and one from the settings action.
        waitFor(() -> hwids.size() == 2, 10000);
    }

    @Test
    public void linkIsCopiedAndRemovalDropsTheServers() throws Exception {
        String url = panel("/a");
        Sub.addOrUpdate(app, url, null);
        open();
        tap("СЕРВЕРЫ");
        tap("ОБНОВИТЬ");
        waitForToast("Подписка: 2 серверов");
        tap("ССЫЛКА");
        assertEquals(url, clipboardText());
        tap("УДАЛИТЬ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Sub.list(app).isEmpty());
        assertEquals(0, Profile.list(app).size());
        assertTrue(shows("Подписок нет"));
    }

    @Test
    public void hwidIsShownCopiedEditedAndReset() {
        open();
        String auto = Sub.hwid(app);
        // The automatic HWID has uppercase UUID form.
        assertTrue(auto.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        tap("НАСТРОЙКИ");
        // The settings row shows only the first 8 characters.
        assertTrue(shows(auto.substring(0, 8)));
        tap("ID устройства (HWID)");
        // In the HWID dialog the positive button copies the id.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(auto, clipboardText());

        tap("ID устройства (HWID)");
        // The neutral button opens an edit field; an empty entry brings the automatic id back.
        press(DialogInterface.BUTTON_NEUTRAL);
        type("PANEL-42");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PANEL-42", Sub.hwid(app));
        assertTrue(shows("PANEL"));

        tap("ID устройства (HWID)");
        press(DialogInterface.BUTTON_NEUTRAL);
        type("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(auto, Sub.hwid(app));

        Sub.setHwid(app, "OTHER");
        tap("ID устройства (HWID)");
        press(DialogInterface.BUTTON_NEUTRAL);
        // The second neutral press, in the edit dialog, resets the id; the toast shows the first 8
        // characters of the restored automatic id, not "OTHER".
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("HWID сброшен: " + auto.substring(0, 8), toast());
        assertNotEquals("OTHER", Sub.hwid(app));
    }

    @Test
    public void trafficLineShowsOnlyWhatThePanelGaveAndHostsComeFromEveryLinkForm() {
        // describe shows only what the header gave: a total alone becomes a limit, a total of 0
        // shows only the used amount, and an expiry alone shows only the date.
        assertEquals("", Sub.describe(""));
        assertEquals("лимит " + MainActivity.fmt(1024), Sub.describe("total=1024"));
        assertEquals(MainActivity.fmt(3072), Sub.describe("upload=1024;download=2048;total=0"));
        assertEquals("до 01.01.2030", Sub.describe("expire=1893499200"));
        assertEquals("panel.example", Sub.host("https://Panel.Example:8443/sub/x"));
        assertEquals("panel.example", Sub.host("sub://" + Base64.encodeToString("https://panel.example/s".getBytes(), Base64.NO_WRAP)));
        assertEquals("", Sub.host("vless://u@h.example:443"));
    }
}
