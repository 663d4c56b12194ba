/*
 * Screen tests, run through the ScreenDriver helpers, for the disconnected home screen's texts,
 * the bottom tabs and the About screen's channel actions. Each tab must show its own marker text,
 * and going back home shows the idle status again. On About, opening, copying and sharing must
 * each carry MainActivity.TG_URL.
 */
package com.pelberia.vpn;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 24: the home screen, the tabs and the About screen. */
public class HomeTest extends ScreenDriver {

    @Test
    public void homeShowsButtonStatusStatsActionsTelegramAndVersion() {
        open();
        assertTrue(shows("ПОДКЛЮЧИТЬ"));
        assertTrue(shows("ОТКЛЮЧЕНО"));
        assertTrue(shows("↑ ОТДАЧА") && shows("↓ ЗАГРУЗКА") && shows("● ПИНГ"));
        assertTrue(shows("БЫСТРЫЕ ДЕЙСТВИЯ") && shows("Добавить ключ"));
        assertTrue(shows("TELEGRAM-КАНАЛ"));
        assertTrue(shows("NENIOF 1.0"));
    }

    @Test
    public void bottomTabsSwitchScreens() {
        open();
        tap("СЕРВЕРЫ");
        assertTrue(shows("ТЕСТ ВСЕХ"));
        tap("НАСТРОЙКИ");
        assertTrue(shows("СЕТЬ"));
        tap("О НАС");
        assertTrue(shows("ЧТО УМЕЕТ"));
        tap("ГЛАВНАЯ");
        assertTrue(shows("ОТКЛЮЧЕНО"));
    }

    @Test
    public void aboutOpensCopiesAndSharesTheChannel() {
        open();
        tap("О НАС");
        tap("ОТКРЫТЬ КАНАЛ");
        // Each button's intent is taken from the shadow's queue of started activities. Sharing
        // goes through a chooser, so the text sits in the wrapped EXTRA_INTENT.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainActivity.TG_URL, view.getDataString());
        tap("КОПИРОВАТЬ");
        assertEquals(MainActivity.TG_URL, clipboardText());
        assertEquals("Ссылка на канал скопирована", toast());
        tap("ПОДЕЛИТЬСЯ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.TG_URL));
    }
}
