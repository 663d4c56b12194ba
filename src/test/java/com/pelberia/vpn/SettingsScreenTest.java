/*
 * Tests the settings screen by tapping each option's label and picking a choice, then reading the
 * stored value back through Settings or Ui. It also checks that reset restores defaults without
 * touching stored servers or subscriptions. Finally it checks that the core log dialog shows Logs'
 * contents and that its buttons clear it.
 */
package com.pelberia.vpn;

import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19, 20 and 22: the other settings, resetting them, the core's logs. */
public class SettingsScreenTest extends ScreenDriver {

    @Test
    public void otherSettingsAreStoredAndAutoConnectConnectsOnLaunch() {
        open();
        tap("НАСТРОЙКИ");
        tap("Акцент");
        // The accent choice takes effect at once in the static Ui.ACCENT, not only in storage.
        pick(2);
        assertEquals(Ui.MINT, Ui.ACCENT);
        tap("Вибрация");
        assertFalse(Settings.haptic(app));
        tap("Экономный фон");
        assertTrue(Settings.eco(app));
        tap("Обновление подписок");
        // Position 3 is the last interval choice, 24 hours.
        pick(3);
        assertEquals(24, Settings.subAutoHours(app));
        tap("Интервал keepalive");
        // Position 2 maps to a 30 s keepalive interval.
        pick(2);
        assertEquals(30000, Settings.kaEveryMs(app));
        tap("Авто-подключение");
        assertTrue(Settings.autoConnect(app));

        addKeys(key("Home", 443));
        // A second open() builds a new activity, which with auto-connect on and a stored key
        // starts an activity for result, as the VPN consent request does in VpnTest.
        open();
        // One second of looper time lets a delayed connect on launch run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void resetBringsDefaultsBackAndKeepsServersAndSubscriptions() {
        addKeys(key("Home", 443));
        Sub.addOrUpdate(app, "https://panel.example/s", null);
        // Non-default values: MTU index 0 is 1280 and accent index 1 is not gold, so the reset has
        // something to undo.
        Settings.put(app, Settings.MTU, 0);
        Settings.put(app, Settings.ACCENT, 1);
        open();
        tap("НАСТРОЙКИ");
        tap("Сбросить настройки");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Настройки сброшены", toast());
        assertEquals(1400, Settings.mtu(app));
        assertEquals(Ui.GOLD, Ui.ACCENT);
        assertEquals(1, Profile.list(app).size());
        assertEquals(1, Sub.list(app).size());
    }

    @Test
    public void coreLogsAreShownAndCleared() {
        open();
        tap("НАСТРОЙКИ");
        tap("Логи ядра");
        // The dialog's custom view holds its text in its first child; with Logs empty it shows the
        // placeholder.
        assertEquals("Логов пока нет", ((android.widget.TextView) ((android.view.ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Logs.add("dial tcp 1.2.3.4:443: connection refused");
        tap("Логи ядра");
        // Each log line is shown followed by a newline, so the exact-text match includes the
        // trailing "\n".
        assertTrue(shows("dial tcp 1.2.3.4:443: connection refused\n"));
        // The dialog's neutral button clears the logs without going through the separate settings
        // row.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", Logs.dump());
        Logs.add("again");
        tap("Очистить логи ядра");
        assertEquals("Логи очищены", toast());
        assertEquals("", Logs.dump());
    }
}
