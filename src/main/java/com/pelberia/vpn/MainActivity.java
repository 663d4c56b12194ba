/*
 * Builds the whole interface of a tunnel client in code and keeps it in step with the static state
 * that NeniofService exposes. A main-looper Handler drives two repeating chains. The tick chain
 * redraws the connection stats while the activity is resumed. The keepalive chain reposts only
 * while the service runs and is re-armed from onState when the tunnel comes up. Every tab switch
 * or settings change calls render, which rebuilds the content column, clears the ping-chip map and
 * rewires the home-screen fields that renderStats writes to. Subscription downloads, pings and the
 * tunnel probe run on plain threads and post their results back through the same Handler.
 */
package com.pelberia.vpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity implements NeniofService.Listener {

    /**
     * Request code for the system VPN-consent screen. onActivityResult starts the tunnel only when
     * this code comes back with RESULT_OK.
     */
    private static final int REQ_VPN = 42;
    /**
     * Channel address used by both Telegram cards, the copy button and the share text. openUrl and
     * shareApp fall back to copying it when no activity accepts the intent.
     */
    static final String TG_URL = "https://t.me/example_channel";

    /* ── toggle-строка (нужны внутренние обработчики) ─────────────── */
    private interface Toggle { void onChanged(boolean on); }

    /**
     * Every delayed action posts here: the tick and keepalive chains, the reconnect delays and the
     * results coming back from worker threads. Posting here is what lets those workers update
     * views on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /* ── вкладки нижней панели ───────────────────────────────────── */
    private static final int TAB_HOME = 0, TAB_SERVERS = 1,
                             TAB_SETTINGS = 2, TAB_ABOUT = 3;
    /**
     * Index of the active bottom tab, one of the TAB_ constants. render's switch treats any other
     * value as the home screen. buildNav clamps it with Math.min before indexing its tint array.
     */
    private int tab = TAB_HOME;
    /**
     * Starts true and is set again by switchTab. render plays the entrance cascade only while it
     * is true and then clears it. Re-renders triggered by pings, syncs or toggles therefore redraw
     * without replaying the animation.
     */
    private boolean animateNext = true;

    /* ── общие ссылки на элементы главного экрана ────────────────── */
    private View connectBtn;
    private View heroBtn;
    /**
     * These point at the views of the most recently built home screen. renderStats writes into
     * them on its runs even while another tab is displayed, and they are replaced only when
     * homeScreen runs again.
     */
    private TextView connectLabel, statusView, timerView, pingVal,
                     upVal, downVal, serverBadge, serverName, totalVal, uptimeVal;
    private Ui.HaloView halo;
    private Ui.RingView ring;
    private Ui.SparkView spark;
    private Ui.OrbView orb;
    private Ui.Breath breath;
    /**
     * Tracks which of the two connect-button gradients is currently set. renderStats swaps the
     * background only on a connected/disconnected transition instead of building a new drawable on
     * every run.
     */
    private boolean onDrawn;
    /**
     * Counts tick runs. renderStats runs on even counts, so with the 800 ms period the stats
     * refresh about every 1.6 s.
     */
    private int ticks;
    /**
     * Full-screen animated background. applyPerf only touches it once buildUi has created it.
     */
    private Ui.AuraView aura;

    /**
     * content receives exactly one screen column per render. nav holds the four tab slots that
     * buildNav recreates on every tab switch.
     */
    private LinearLayout content, nav;
    private Ui.NavBg navBg;

    /* ══════════════════════════  ЖИЗНЕННЫЙ ЦИКЛ  ══════════════════════════ */

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The saved accent is applied before any view is built, so the colors read while
        // constructing the header and nav match the current setting.
        Ui.applyAccent(this);
        // aura is still null at this point, so this call only sets Ui.ANIM. onResume calls
        // applyPerf again after the aura exists.
        applyPerf();
        setContentView(buildUi());
        // Registers for onState callbacks. onDestroy unregisters, and onResume registers again in
        // case the listener was replaced.
        NeniofService.setListener(this);
        render();
        // A VIEW intent that launched the activity is offered for import. Later intents arrive
        // through onNewIntent and go through the same path.
        importFromIntent(getIntent());
        // Runs the silent variant: no toast appears when nothing is due or when there are no
        // subscriptions.
        if (Sub.due(this)) syncAll(true);
        if (Settings.autoConnect(this) && !NeniofService.running
                && Profile.current(this) != null)
            ui.postDelayed(new Runnable() { public void run() {
                // running is re-checked after the 900 ms delay because onConnectClick toggles. A
                // tunnel that came up in the meantime would otherwise be stopped instead of
                // started.
                if (!NeniofService.running) onConnectClick(); } }, 900);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        importFromIntent(i);
    }

    private void importFromIntent(Intent i) {
        // Only ACTION_VIEW intents that carry a data string are handled. Anything else returns
        // without a dialog.
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return;
        final String data = i.getDataString();
        if (data == null) return;
        // The raw data string is shown for confirmation and then passed to addFromText.
        // addFromText decides whether it is a subscription link or a proxy key.
        new AlertDialog.Builder(this)
            .setTitle("Добавить ссылку?")
            .setMessage(data)
            .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { addFromText(data); } })
            .setNegativeButton("Отмена", null).show();
    }

    @Override protected void onResume() {
        super.onResume();
        applyPerf();
        NeniofService.setListener(this);
        render();
        // Starts the tick chain 120 ms after resuming. onPause removes it, so each resumed period
        // has its own chain.
        ui.postDelayed(tick, 120);
        // Re-arms the keepalive chain that onPause removed. When disconnected with keepalive
        // enabled, this instead takes a single ping measurement.
        startKeepalive();
        /* подписка могла устареть, пока приложение было закрыто */
        if (Sub.due(this)) syncAll(true);
    }

    /** режим производительности: эко-режим и системная «анимацию убрать» */
    private void applyPerf() {
        boolean reduce = false;
        // A global animator duration scale of exactly 0 (the system option that turns animations
        // off) disables Ui.ANIM. Any failure while reading the value leaves animations on.
        try { reduce = android.provider.Settings.Global.getFloat(getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f; }
        catch (Throwable ig) {}
        Ui.ANIM = !reduce;
        if (aura != null) {
            // Eco mode is forced on low-RAM devices regardless of the setting. In eco mode the
            // aura renders at quality 0.70 instead of 1.0.
            boolean eco = Settings.eco(this) || isLowRam();
            aura.setQuality(eco ? 0.70f : 1.0f);
            aura.setEco(eco);
        }
    }

    /** слабые устройства (мало памяти) включают эко-режим автоматически */
    private boolean isLowRam() {
        ActivityManager am = (ActivityManager)
            getSystemService(ACTIVITY_SERVICE);
        // Reports false when the ActivityManager cannot be obtained, so only the user setting can
        // then enable eco mode.
        return am != null && am.isLowRamDevice();
    }

    @Override protected void onPause() {
        super.onPause();
        // Both chains stop while paused. onResume restarts tick and re-arms keepalive through
        // startKeepalive.
        ui.removeCallbacks(tick);
        ui.removeCallbacks(keepalive);
    }

    @Override protected void onDestroy() {
        // Unregisters from NeniofService before teardown, mirroring the setListener calls in
        // onCreate and onResume.
        NeniofService.setListener(null);
        super.onDestroy();
    }

    /* ══════════════════════════  КАРКАС  ══════════════════════════ */

    private View buildUi() {
        // Root frame: the aura sits behind a vertical shell. The shell holds the header, a
        // scrolling content area and a fixed 68 dp navigation bar, and the root is what
        // setContentView receives.
        FrameLayout root = new FrameLayout(this);

        aura = new Ui.AuraView(this);
        root.addView(aura, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout shell = Ui.col(this);
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        shell.addView(header(), Ui.lpFill());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // Zero height with weight 1 gives the scroll area all space between header and nav.
        // fillViewport stretches short screens to that full height.
        shell.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        content = Ui.col(this);
        int pad = Ui.dp(this, 18);
        content.setPadding(pad, Ui.dp(this, 4), pad, Ui.dp(this, 22));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        /* нижняя панель: подложка с «пятном» под активной вкладкой */
        FrameLayout navWrap = Ui.frame(this);
        // navBg shares the frame with nav and is added first, so its highlight is drawn behind the
        // tab slots.
        navBg = new Ui.NavBg(this);
        navWrap.addView(navBg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        nav = Ui.row(this);
        nav.setGravity(Gravity.CENTER);
        navWrap.addView(nav, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // buildNav reads both navBg and nav, so it can only run after both have been created
        // above.
        buildNav();
        shell.addView(navWrap, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 68)));

        return root;
    }

    /* ── шапка — брендированный логотип из обводки ───────────────── */
    private View header() {
        LinearLayout r = Ui.row(this);
        r.setPadding(Ui.dp(this, 18), Ui.dp(this, 16),
                     Ui.dp(this, 14), Ui.dp(this, 10));

        LinearLayout brand = Ui.col(this);
        Ui.GradientText logo = new Ui.GradientText(this, "NENIOF", 22);
        logo.setLetterSpacing(0.26f);
        logo.setColors(Ui.ACCENT, Ui.ACCENT2, Ui.TEXT);
        logo.setOutline(0x66000000, 1.4f);
        brand.addView(logo);
        Ui.GradientText tag = new Ui.GradientText(this, "SECURE TUNNEL", 8.5f);
        tag.setLetterSpacing(0.30f);
        tag.setColors(Ui.ACCENT2, Ui.ACCENT, Ui.AMBER);
        tag.setPadding(0, Ui.dp(this, 4), 0, 0);
        brand.addView(tag);
        r.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Header shortcuts. The sync icon refreshes every subscription with visible toasts (silent
        // is false), and the gear opens the settings tab.
        View sync = iconButton(Ui.IconView.SYNC, new View.OnClickListener() {
            public void onClick(View v) { syncAll(false); } });
        View set = iconButton(Ui.IconView.GEAR, new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_SETTINGS); } });
        r.addView(sync);
        r.addView(Ui.vspace(this, 8));
        r.addView(set);

        /* лёгкое появление логотипа */
        Ui.enter(logo, 60, -8f);
        // Staggered delays of 60, 160 and 240 make the logo, the sync icon and the gear appear one
        // after another.
        Ui.pop(sync, 160);
        Ui.pop(set, 240);
        return r;
    }

    private View iconButton(int icon, View.OnClickListener click) {
        // Produces a 40 dp square with a 19 dp centered icon. The same radius 14 goes to the
        // background and to pressable, so the press effect follows the button's shape.
        FrameLayout b = Ui.frame(this);
        View ic = new Ui.IconView(this, icon, Ui.ACCENT);
        b.addView(ic, new FrameLayout.LayoutParams(
                Ui.dp(this, 19), Ui.dp(this, 19), Gravity.CENTER));
        float r = 14;
        Ui.pressable(b, Ui.buttonBg(Ui.ACCENT, r, this), r, this);
        b.setOnClickListener(click);
        b.setLayoutParams(Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        return b;
    }

    /* ── нижняя панель ───────────────────────────────────────────── */
    private void buildNav() {
        // Clears and recreates every slot, so the highlight color, the visible pill and the label
        // style follow the current tab value after each call.
        nav.removeAllViews();
        final String[] titles = {"ГЛАВНАЯ", "СЕРВЕРЫ", "НАСТРОЙКИ", "О НАС"};
        final int[] icons = {Ui.IconView.POWER, Ui.IconView.LIST, Ui.IconView.GEAR, Ui.IconView.INFO};
        final int[] tints = {Ui.ACCENT, Ui.ORANGE, Ui.AMBER, Ui.PINK};

        // The active tab's tint colors the sliding highlight. Math.min keeps an out-of-range tab
        // from reading past the last tint.
        int active = tints[Math.min(tab, tints.length - 1)];
        navBg.setCount(titles.length);
        navBg.setAccent(active);
        // The highlight slides only when animateNext is set. buildNav runs before render clears
        // the flag, so a tab switch still animates.
        navBg.moveTo(tab, animateNext);

        for (int i = 0; i < titles.length; i++) {
            final boolean on = i == tab;
            final int tint = tints[i];
            final int idx = i;
            FrameLayout slot = Ui.frame(this);

            /* активная вкладка — стеклянная пилюля с неоновой рамкой и бликом */
            FrameLayout pill = Ui.frame(this);
            pill.setBackground(Ui.outline(Ui.alpha(tint, 0.95f),
                    Ui.alpha(tint, 0.45f), Ui.alpha(tint, 0.20f),
                    20, 1.4f, this));
            // Every slot gets a pill, but only the active one is visible. Inactive pills stay
            // INVISIBLE rather than being left out.
            pill.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
            FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                    MATCH_PARENT, Ui.dp(this, 52));
            pl.leftMargin = pl.rightMargin = Ui.dp(this, 5);
            pl.topMargin = pl.bottomMargin = Ui.dp(this, 4);
            slot.addView(pill, pl);
            // Only the active slot gets a glow. It reuses the pill's layout params, so it covers
            // exactly the pill's area and margins.
            if (on) {
                Ui.GlowView glow = new Ui.GlowView(this);
                glow.setColor(tint);
                glow.setStrength(0.34f);
                slot.addView(glow, pl);
            }

            /* содержимое: иконка + подпись */
            LinearLayout cell = Ui.col(this);
            cell.setGravity(Gravity.CENTER);
            View ic = new Ui.IconView(this, icons[i],
                    on ? tint : Ui.MUTED);
            cell.addView(ic, Ui.lp(Ui.dp(this, 22), Ui.dp(this, 22)));
            TextView label;
            // The active label is a gradient from the tint toward white, mixed at 0.6, with a dark
            // outline. Inactive labels are muted outlined text.
            if (on) {
                /* у активной вкладки — градиент с обводкой, как у логотипа */
                Ui.GradientText lb = new Ui.GradientText(this, titles[i], 9.5f);
                lb.setLetterSpacing(0.08f);
                lb.setGravity(Gravity.CENTER);
                lb.setColors(tint, Ui.mix(tint, 0xFFFFFFFF, 0.6f));
                lb.setOutline(0x66000000, 1.0f);
                label = lb;
            } else {
                Ui.OutlineText lb = new Ui.OutlineText(this, titles[i], 9.5f, Ui.MUTED);
                lb.setLetterSpacing(0.08f);
                lb.setGravity(Gravity.CENTER);
                lb.setStroke(0x66000000, 0.8f);
                label = lb;
            }
            label.setPadding(0, Ui.dp(this, 4), 0, 0);
            label.setSingleLine(true);
            cell.addView(label, Ui.lpFill());
            slot.addView(cell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            // idx is a per-iteration copy, so each slot's listener switches to its own tab rather
            // than to the final loop value.
            slot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { switchTab(idx); } });
            slot.setClickable(true); slot.setFocusable(true);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            nav.addView(slot, sp);

            // Only the newly active slot animates. Its pill fades in over 260 ms while the icon
            // and the label pop with a 60 ms offset.
            if (on) {
                /* активная вкладка «всплывает» с иконкой и надписью */
                Ui.pop(ic, 0);
                Ui.pop(label, 60);
                pill.setAlpha(0f);
                pill.animate().alpha(1f).setDuration(260).start();
            }
        }
    }

    private void switchTab(int t) {
        // Haptic feedback fires only for a real tab change and only when the vibration setting is
        // on. Tapping the current tab stays silent.
        if (t != tab && Settings.haptic(this)) nav.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        tab = t;
        // Requests the entrance cascade for the new screen. buildNav also uses this flag to slide
        // the highlight.
        animateNext = true;
        buildNav();
        render();
    }

    /* ══════════════════════════  РЕНДЕР ЭКРАНА  ══════════════════════════ */

    private void render() {
        // Guards against a call before buildUi has created the content container.
        if (content == null) return;
        // Reapplied on each render so a changed or reset accent shows up in the freshly built
        // screen.
        Ui.applyAccent(this);
        // Drops chips registered by the previous build. serverRow re-registers the chips of the
        // new rows, so refreshPingChips only updates rows that are currently on screen.
        pingRefs.clear();
        content.removeAllViews();
        // Values outside the four tab constants fall through default into the home screen.
        switch (tab) {
            default:
            case TAB_HOME:     content.addView(homeScreen()); break;
            case TAB_SERVERS:  content.addView(serversScreen()); break;
            case TAB_SETTINGS: content.addView(settingsScreen()); break;
            case TAB_ABOUT:    content.addView(aboutScreen()); break;
        }

        /* каждая секция экрана «наезжает» снизу — каскадом друг за другом */
        ViewGroup col = (ViewGroup) content.getChildAt(0);
        // Each screen builder returns a single column, so child 0 is that column and its children
        // are the sections to animate.
        if (col != null) {
            if (animateNext) {
                Ui.cascade(col, 55, 520);
                Ui.slideIn(content, 14, 0);
            } else {
                // Without the cascade, each section is set directly to its resting state: full
                // opacity and no vertical offset.
                for (int i = 0; i < col.getChildCount(); i++) {
                    View c = col.getChildAt(i);
                    c.setAlpha(1f); c.setTranslationY(0f);
                }
            }
        }
        animateNext = false;
        // Fills the stats right away. On the home screen this populates the newly created fields
        // instead of waiting for the next even tick.
        renderStats();
    }

    /* ══════════════════════════  ГЛАВНЫЙ ЭКРАН  ══════════════════════════ */

    private View homeScreen() {
        // Building this screen reassigns the hero, stats and spark fields, so renderStats switches
        // to writing into these new views.
        LinearLayout col = Ui.col(this);
        col.addView(heroCard());
        col.addView(Ui.spacer(this, 14));
        col.addView(statsRow());
        col.addView(Ui.spacer(this, 14));
        col.addView(sparkCard());
        col.addView(Ui.spacer(this, 20));
        col.addView(sectionTitle("БЫСТРЫЕ ДЕЙСТВИЯ", null));
        col.addView(Ui.spacer(this, 10));
        col.addView(quickCard());
        col.addView(Ui.spacer(this, 14));
        col.addView(tgCard());
        col.addView(Ui.spacer(this, 16));
        LinearLayout ver = Ui.row(this);
        ver.setGravity(Gravity.CENTER);
        // The version comes from versionName, which shows a dash when the package manager lookup
        // fails.
        Ui.GradientText vt = new Ui.GradientText(this, "NENIOF " + versionName(), 10f);
        vt.setLetterSpacing(0.16f);
        vt.setColors(Ui.ACCENT, Ui.ACCENT2, Ui.AMBER);
        ver.addView(vt);
        View dot = new View(this);
        dot.setBackground(Ui.round(Ui.alpha(Ui.MUTED, 0.7f), 6, this));
        LinearLayout.LayoutParams dlp = Ui.lp(Ui.dp(this, 4), Ui.dp(this, 4));
        dlp.leftMargin = dlp.rightMargin = Ui.dp(this, 10);
        ver.addView(dot, dlp);
        // Shows the build constant for the core version next to the app version.
        TextView core = Ui.text(this, "XRAY " + BuildConfigCore.CORE, 10, Ui.MUTED, true);
        core.setLetterSpacing(0.14f);
        ver.addView(core);
        col.addView(ver, Ui.lpFill());
        return col;
    }

    /** карточка Telegram-канала */
    private View tgCard() {
        LinearLayout card = Ui.row(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                        Ui.dp(this, 14), Ui.dp(this, 13));
        // The Telegram card uses the gold tone with an ember secondary color for its border and
        // title gradient.
        int tg = Ui.GOLD;                    /* акцент Telegram */
        int bd = Ui.alpha(tg, 0.55f);
        card.setBackground(Ui.outline(bd, Ui.alpha(Ui.EMBER, 0.30f),
                Ui.alpha(tg, 0.06f), 20, 1.2f, this));
        card.setElevation(Ui.dpf(this, 3));
        card.addView(iconBadge(Ui.IconView.BELL, tg, 12, 38));
        card.addView(Ui.vspace(this, 12));
        LinearLayout col = Ui.col(this);
        Ui.GradientText t = new Ui.GradientText(this, "TELEGRAM-КАНАЛ", 12.5f);
        t.setLetterSpacing(0.10f);
        t.setColors(tg, Ui.EMBER);
        col.addView(t);
        TextView sub = Ui.text(this, "новости и обновления", 11, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this, 3), 0, 0);
        col.addView(sub);
        card.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView go = Ui.button(this, "ОТКРЫТЬ", tg, 14, 10.5f);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openUrl(TG_URL); } });
        card.addView(go, Ui.lpW(Ui.dp(this, 104)));
        // pressable receives a second outline drawable built with the same arguments as the card's
        // background, so the pressed state keeps the card's look.
        Ui.pressable(card, Ui.outline(bd, Ui.alpha(Ui.EMBER, 0.30f),
                Ui.alpha(tg, 0.06f), 20, 1.2f, this), 20, this);
        // A tap on the card body opens the About tab. Only the ОТКРЫТЬ button opens the channel
        // directly.
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_ABOUT); } });
        return card;
    }

    private View heroCard() {
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int hp = Ui.dp(this, 16);
        col.setPadding(hp, Ui.dp(this, 22), hp, Ui.dp(this, 18));
        // The cast relies on Ui.vgrad returning a GradientDrawable. Math.max keeps the stroke at
        // least 1 px where 1 dp would round down to zero.
        col.setBackground(Ui.vgrad(0x1FFFFFFF, 0x08FFFFFF, 28, this));
        ((GradientDrawable) col.getBackground()).setStroke(
                Math.max(1, Ui.dp(this, 1)), Ui.STROKE_SOFT);
        col.setElevation(Ui.dpf(this, 8));

        /* ── ореол + кольцо + кнопка подключения ───── */
        FrameLayout stage = Ui.frame(this);
        // Concentric stage: the ring is 214 dp and the halo is 36 dp larger (250 dp) so it extends
        // past the ring. The button is 168 dp, and all three are centered in one frame.
        int rs = Ui.dp(this, 214);
        halo = new Ui.HaloView(this);
        stage.addView(halo, new FrameLayout.LayoutParams(rs + Ui.dp(this, 36),
                rs + Ui.dp(this, 36), Gravity.CENTER));
        ring = new Ui.RingView(this);
        stage.addView(ring, new FrameLayout.LayoutParams(rs, rs, Gravity.CENTER));

        LinearLayout inner = Ui.col(this);
        inner.setGravity(Gravity.CENTER);
        int bs = Ui.dp(this, 168);
        Ui.PowerIcon pi = new Ui.PowerIcon(this);
        // The connect label starts as ПОДКЛЮЧИТЬ. renderStats switches it to ОТКЛЮЧИТЬ or ОТМЕНА
        // according to the service state.
        connectLabel = new Ui.OutlineText(this, "ПОДКЛЮЧИТЬ", 12, 0xFFFFFFFF);
        ((Ui.OutlineText) connectLabel).setStroke(0xCC05070E, 1.8f);
        connectLabel.setLetterSpacing(0.16f);
        connectLabel.setGravity(Gravity.CENTER);
        inner.addView(pi, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));
        inner.addView(Ui.spacer(this, 8));
        inner.addView(connectLabel);

        /* кнопка поверх анимированной «орбы» */
        FrameLayout btn = Ui.frame(this);
        orb = new Ui.OrbView(this);
        btn.addView(orb, new FrameLayout.LayoutParams(bs, bs, Gravity.CENTER));
        btn.addView(inner, new FrameLayout.LayoutParams(bs, bs, Gravity.CENTER));
        // A transparent background with radius 84, half of the 168 dp button, makes the press
        // effect circular.
        Ui.pressable(btn, Ui.round(0x00000000, 84, this), 84, this);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onConnectClick(); } });
        // connectBtn is the view whose background renderStats swaps between the connected and
        // disconnected gradients.
        connectBtn = btn;
        heroBtn = btn;
        // breath is started while connected and stopped otherwise, both from renderStats.
        breath = new Ui.Breath(btn);
        stage.addView(btn, new FrameLayout.LayoutParams(bs, bs, Gravity.CENTER));
        Ui.pop(stage, 120);        /* сцена с кнопкой всплывает */
        col.addView(stage, Ui.lp(rs, rs));

        col.addView(Ui.spacer(this, 16));
        // Initial status text. setStatus later replaces it and animates each change.
        statusView = new Ui.OutlineText(this, "ОТКЛЮЧЕНО", 15.5f, Ui.MUTED);
        ((Ui.OutlineText) statusView).setStroke(0x99000000, 1.2f);
        statusView.setLetterSpacing(0.18f); statusView.setGravity(Gravity.CENTER);
        col.addView(statusView);
        col.addView(Ui.spacer(this, 7));
        timerView = Ui.text(this, "нажмите, чтобы подключиться", 12.5f, Ui.MUTED, false);
        timerView.setGravity(Gravity.CENTER);
        col.addView(timerView);
        col.addView(Ui.spacer(this, 16));
        LinearLayout pill = Ui.row(this);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        pill.setBackground(Ui.round(0x14FFFFFF, 100, this));
        serverBadge = Ui.text(this, "—", 10.5f, Ui.ACCENT, true);
        serverBadge.setLetterSpacing(0.16f);
        pill.addView(serverBadge);
        // Tapping the server pill under the button opens the servers tab so a different server can
        // be chosen.
        pill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_SERVERS); }
        });
        col.addView(pill);
        col.addView(Ui.spacer(this, 9));
        serverName = Ui.text(this, "Сервер не выбран", 12.5f, Ui.MUTED, false);
        serverName.setGravity(Gravity.CENTER);
        col.addView(serverName);
        return col;
    }

    private View statsRow() {
        LinearLayout r = Ui.row(this);
        upVal = Ui.text(this, "0", 15, Ui.ORANGE, true);
        downVal = Ui.text(this, "0", 15, Ui.GOLD, true);
        // pingVal is not written from the service directly. It shows pingText, which measurePing
        // and the keepalive runnable set and renderStats copies in.
        pingVal = Ui.text(this, "—", 15, Ui.AMBER, true);
        r.addView(statCell("↑ ОТДАЧА", upVal, Ui.ORANGE), cellLp());
        r.addView(Ui.vspace(this, 9));
        r.addView(statCell("↓ ЗАГРУЗКА", downVal, Ui.GOLD), cellLp());
        r.addView(Ui.vspace(this, 9));
        r.addView(statCell("● ПИНГ", pingVal, Ui.AMBER), cellLp());
        return r;
    }

    private LinearLayout.LayoutParams cellLp() {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    }

    private View statCell(String label, TextView val, int color) {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 12), Ui.dp(this, 11),
                       Ui.dp(this, 12), Ui.dp(this, 12));
        // The cell background, the colored bar and the label all derive from the one color passed
        // in, so each statistic has its own tone.
        col.setBackground(Ui.buttonBg(color, 18, this));
        col.setElevation(Ui.dpf(this, 3));
        /* цветная полоска — стат читается мгновенно */
        View bar = new View(this);
        bar.setBackground(Ui.gradient(color, Ui.alpha(color, 0f), 2, this));
        col.addView(bar, Ui.lp(Ui.dp(this, 22), Ui.dp(this, 3)));
        TextView l = Ui.text(this, label, 9, Ui.alpha(color, 0.85f), true);
        l.setLetterSpacing(0.12f);
        l.setPadding(0, Ui.dp(this, 7), 0, 0);
        col.addView(l);
        col.addView(Ui.spacer(this, 6));
        // The value view is created by statsRow so renderStats can reach it. Here it is only
        // recolored to match the cell.
        val.setTextColor(color);
        col.addView(val);
        return col;
    }

    private View sparkCard() {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                       Ui.dp(this, 14), Ui.dp(this, 12));
        col.setBackground(Ui.vgrad(0x18FFFFFF, 0x06FFFFFF, 20, this));
        ((GradientDrawable) col.getBackground()).setStroke(
            Math.max(1, Ui.dp(this, 1)), Ui.STROKE_SOFT);
        col.setElevation(Ui.dpf(this, 4));
        LinearLayout head = Ui.row(this);
        head.addView(Ui.label(this, "СКОРОСТЬ", 9.5f, Ui.DIM),
                     new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        totalVal = Ui.text(this, "0 Б", 10.5f, Ui.MUTED, false);
        head.addView(totalVal);
        col.addView(head);
        col.addView(Ui.spacer(this, 10));
        // While connected renderStats pushes the current up and down speeds into the graph, and
        // while disconnected it resets the graph.
        spark = new Ui.SparkView(this);
        col.addView(spark, Ui.lp(MATCH_PARENT, Ui.dp(this, 60)));
        return col;
    }

    private View quickCard() {
        LinearLayout card = Ui.card(this, 20);
        card.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                        Ui.dp(this, 4), Ui.dp(this, 4));
        // The subscriptions row reads its subtitle from subsHint at build time, so the counts
        // update on the next render.
        card.addView(navRow(Ui.IconView.GLOBE, "Подписки и ключи",
                subsHint(), new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_SERVERS); } },
            Ui.GOLD));
        card.addView(divider());
        card.addView(navRow(Ui.IconView.PLUS, "Добавить ключ",
                "vless:// vmess:// trojan:// ss://", new View.OnClickListener() {
            public void onClick(View v) { showAddServer(); } }, Ui.AMBER));
        card.addView(divider());
        card.addView(navRow(Ui.IconView.SPEED, "Проверить соединение",
                "реальный запрос через туннель", new View.OnClickListener() {
            public void onClick(View v) { checkConnection(); } }, Ui.MINT));
        card.addView(divider());
        card.addView(navRow(Ui.IconView.INFO, "О нас",
                "версия, возможности и Telegram-канал",
                new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_ABOUT); } }, Ui.PINK));
        return card;
    }

    private String subsHint() {
        // Example: 2 subscriptions and 15 stored profiles give "2 подписок · 15 серверов". The
        // server count includes manual keys.
        int sc = Sub.list(this).size();
        int vc = Profile.list(this).size();
        return sc == 0 ? "добавить ссылку подписки"
                       : sc + " подписок · " + vc + " серверов";
    }

    /* ══════════════════════════  СЕРВЕРЫ  ══════════════════════════ */

    private View serversScreen() {
        LinearLayout col = Ui.col(this);
        List<Profile> all = Profile.list(this);
        List<Sub> subs = Sub.list(this);
        // sel is an index into the full profile list. Rows receive their full-list index, so
        // selecting and deleting address the same positions.
        int sel = Profile.selectedIndex(this);

        /* ── подписки ─────────────────────────────────────────── */
        col.addView(sectionHead("ПОДПИСКИ · " + subs.size(), "+ ДОБАВИТЬ",
                new View.OnClickListener() {
            public void onClick(View v) { showAddSub(); }
        }));
        col.addView(Ui.spacer(this, 10));
        LinearLayout chipsRow = Ui.row(this);
        chipsRow.addView(quickChip("ИЗ БУФЕРА", Ui.ACCENT,
                new View.OnClickListener() {
            public void onClick(View v) { addFromClipboard(); } }));
        chipsRow.addView(Ui.vspace(this, 8));
        chipsRow.addView(quickChip("ПО ССЫЛКЕ", Ui.MUTED,
                new View.OnClickListener() {
            public void onClick(View v) { showAddSub(); } }));
        // Clipboard import first checks for a subscription link. The ПО ССЫЛКЕ chip opens the same
        // dialog as the section's add action.
        col.addView(chipsRow);
        col.addView(Ui.spacer(this, 12));

        if (subs.isEmpty()) {
            col.addView(hintCard("Подписок нет",
                "Вставьте ссылку вида https://sub.example.com/TOKEN — "
              + "серверы подтянутся и будут обновляться по расписанию."));
        } else {
            for (int i = 0; i < subs.size(); i++) {
                col.addView(subRow(subs.get(i)));
                col.addView(Ui.spacer(this, 9));
            }
        }

        /* ── ключи: сначала кнопки, тест только по кнопке ──────── */
        int manual = 0;
        // Manual keys are profiles with a null or empty sub. All others came from a subscription
        // and are listed in the later section.
        for (int i = 0; i < all.size(); i++) {
            Profile p = all.get(i);
            if (p.sub == null || p.sub.isEmpty()) manual++;
        }
        col.addView(Ui.spacer(this, 16));
        col.addView(sectionHead("КЛЮЧИ · " + manual, "+ ДОБАВИТЬ",
                new View.OnClickListener() {
            public void onClick(View v) { showAddServer(); } }));
        col.addView(Ui.spacer(this, 10));
        LinearLayout btnRow = Ui.row(this);
        // The chip shows the current ping mode in upper case and opens pickPingMode. ТЕСТ ВСЕХ
        // checks every profile, subscription ones included.
        btnRow.addView(quickChip("ПИНГ: " + Settings.pingModeName(this).toUpperCase(),
                Ui.MUTED, new View.OnClickListener() {
            public void onClick(View v) { pickPingMode(); } }));
        btnRow.addView(Ui.vspace(this, 8));
        btnRow.addView(quickChip("ТЕСТ ВСЕХ", Ui.ACCENT,
                new View.OnClickListener() {
            public void onClick(View v) { testAll(); } }));
        col.addView(btnRow);
        col.addView(Ui.spacer(this, 8));
        TextView hint = Ui.text(this, "долгое нажатие на сервер — TCP, ICMP, HEAD и GET",
                10.5f, Ui.DIM, false);
        hint.setPadding(Ui.dp(this, 4), 0, 0, 0);
        col.addView(hint);
        col.addView(Ui.spacer(this, 12));
        if (manual == 0) {
            col.addView(hintCard("Ключей нет",
                "Вставьте ссылку vless:// vmess:// trojan:// ss:// — "
              + "сервер появится здесь."));
        } else {
            // Only manual keys are listed here, in stored order, keeping their full-list indexes.
            for (int i = 0; i < all.size(); i++) {
                Profile p = all.get(i);
                if (p.sub == null || p.sub.isEmpty()) {
                    col.addView(serverRow(p, i, i == sel));
                    col.addView(Ui.spacer(this, 7));
                }
            }
        }

        /* ── серверы из подписок — отдельным списком ───────────── */
        int subCount = all.size() - manual;
        // Subscription profiles get a host header whenever the host differs from that of the
        // previous subscription profile. A host therefore gets one header per contiguous run in
        // the stored list.
        if (subCount > 0) {
            col.addView(Ui.spacer(this, 16));
            col.addView(sectionHead("ИЗ ПОДПИСОК · " + subCount, "ПРОВЕРИТЬ ВСЕ",
                    new View.OnClickListener() {
                public void onClick(View v) { testAll(); } }));
            col.addView(Ui.spacer(this, 10));
            // Starting from null means the first profile always emits a header, and the spacer is
            // added only before later headers.
            String lastGroup = null;
            for (int i = 0; i < all.size(); i++) {
                Profile p = all.get(i);
                if (p.sub == null || p.sub.isEmpty()) continue;
                String g = Sub.host(p.sub).toUpperCase();
                if (!g.equals(lastGroup)) {
                    if (lastGroup != null) col.addView(Ui.spacer(this, 10));
                    TextView gv = Ui.label(this, g, 9.5f, Ui.DIM);
                    gv.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 6));
                    col.addView(gv);
                    lastGroup = g;
                }
                col.addView(serverRow(p, i, i == sel));
                col.addView(Ui.spacer(this, 7));
            }
        }

        col.addView(Ui.spacer(this, 14));
        col.addView(infoCard("Как это работает",
            "Подписка скачивается по ссылке (base64-список, JSON-массив конфигов "
          + "Xray) и обновляется по расписанию из настроек. Ключи добавляются "
          + "вручную. Токен подписки хранится только на телефоне."));
        return col;
    }

    private View sectionHead(String title, String action,
                             View.OnClickListener click) {
        LinearLayout r = Ui.row(this);
        r.addView(Ui.label(this, title, 10.5f, Ui.DIM),
                  new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The action link is added only when both a label and a listener are given. Otherwise the
        // title takes the whole row.
        if (action != null && click != null) {
            TextView a = Ui.text(this, action, 10.5f, Ui.ACCENT, true);
            a.setLetterSpacing(0.10f);
            a.setPadding(Ui.dp(this, 10), Ui.dp(this, 6),
                         Ui.dp(this, 2), Ui.dp(this, 6));
            a.setOnClickListener(click);
            r.addView(a);
        }
        return r;
    }

    private View serverRow(final Profile p, final int idx, boolean selected) {
        FrameLayout holder = Ui.frame(this);
        // The tint comes from the profile's protocol and colors the transport chip.
        int tint = Ui.protoColor(p);

        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 11), Ui.dp(this, 11),
                       Ui.dp(this, 8), Ui.dp(this, 11));
        // The selected row uses the accent glass background. Other rows get a faint gradient, and
        // the following check adds a soft 1 px stroke only to them.
        row.setBackground(selected
            ? Ui.glassAccent(18, this, Ui.ACCENT)
            : Ui.vgrad(0x12FFFFFF, 0x05FFFFFF, 18, this));
        if (selected == false)
            ((GradientDrawable) row.getBackground()).setStroke(
                Math.max(1, Ui.dp(this, 1)), Ui.STROKE_SOFT);
        row.setElevation(Ui.dpf(this, selected ? 6 : 3));

        // A 3 dp accent bar on the left edge of the holder marks the selected row next to its
        // pulsing dot.
        if (selected) {
            View bar = new View(this);
            bar.setBackground(Ui.gradient(Ui.ACCENT, Ui.alpha(Ui.ACCENT, 0),
                                          3, this));
            FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                Ui.dp(this, 3), Ui.dp(this, 34), Gravity.START | Gravity.CENTER_VERTICAL);
            bl.leftMargin = Ui.dp(this, 1);
            holder.addView(bar, bl);
        }

        /* кружок с буквой протокола */
        Ui.ProtoBadge badge = new Ui.ProtoBadge(this);
        badge.set(p, selected);
        LinearLayout.LayoutParams mlp = Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38));
        mlp.rightMargin = Ui.dp(this, 11);
        row.addView(badge, mlp);

        /* имя + адрес + чипы тегов */
        LinearLayout text = Ui.col(this);
        LinearLayout namer = Ui.row(this);
        if (selected) {
            Ui.PulseDot dotv = new Ui.PulseDot(this);
            dotv.setColor(Ui.MINT); dotv.setPulse(true);
            LinearLayout.LayoutParams dlp = Ui.lp(Ui.dp(this, 12), Ui.dp(this, 12));
            dlp.rightMargin = Ui.dp(this, 7);
            namer.addView(dotv, dlp);
        }
        TextView nm = Ui.text(this, p.name, 14,
                selected ? Ui.TEXT : Ui.alpha(Ui.TEXT, 0.92f), selected);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        namer.addView(nm, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        text.addView(namer);
        TextView addr = Ui.text(this, p.address + ":" + p.port, 10.5f, Ui.DIM, false);
        addr.setPadding(0, Ui.dp(this, 3), 0, 0);
        addr.setSingleLine(true);
        addr.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.addView(addr);

        /* чипы: транспорт + защита + формат */
        LinearLayout chips = Ui.row(this);
        chips.setPadding(0, Ui.dp(this, 5), 0, 0);
        // A missing network is labelled TCP. A security chip appears only for a non-empty value
        // other than "none", colored violet for reality, cyan for tls and muted otherwise.
        String trans = p.network == null || p.network.isEmpty()
                       ? "tcp" : p.network;
        chips.addView(tagChip(trans.toUpperCase(Locale.US), tint));
        if (p.security != null && !p.security.isEmpty()
                && !"none".equals(p.security)) {
            chips.addView(Ui.vspace(this, 5));
            int sc = "reality".equals(p.security) ? Ui.VIOLET
                   : "tls".equals(p.security) ? Ui.CYAN : Ui.MUTED;
            chips.addView(tagChip(p.security.toUpperCase(Locale.US), sc));
        }
        // A JSON chip marks profiles that carry an extra config.
        if (p.extra != null && !p.extra.isEmpty()) {
            chips.addView(Ui.vspace(this, 5));
            chips.addView(tagChip("JSON", Ui.AMBER));
        }
        text.addView(chips);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        /* пинг */
        Ping.Result pr = Ping.cached(p);
        // The color comes only from the cached result. No result is dim and a failed check is red.
        // Success is mint under 200 ms, amber under 500 ms and red from 500 ms, so 320 ms shows
        // amber.
        int dot = pr == null ? Ui.DIM
                  : pr.ok ? (pr.ms < 200 ? Ui.MINT
                            : pr.ms < 500 ? Ui.AMBER : Ui.RED) : Ui.RED;
        LinearLayout pingp = Ui.row(this);
        pingp.setGravity(Gravity.CENTER);
        pingp.setPadding(Ui.dp(this, 7), Ui.dp(this, 4),
                         Ui.dp(this, 8), Ui.dp(this, 4));
        pingp.setBackground(Ui.round(Ui.alpha(dot, 0.12f), 100, this));
        View dv = new View(this);
        dv.setBackground(Ui.round(dot, 20, this));
        LinearLayout.LayoutParams dlp = Ui.lp(Ui.dp(this, 5), Ui.dp(this, 5));
        dlp.rightMargin = Ui.dp(this, 5);
        pingp.addView(dv, dlp);
        TextView pv = Ui.text(this, pr == null ? "ПИНГ" : pr.shortText(), 10.5f, dot, true);
        pingp.addView(pv);

        // A final alias so the anonymous listener can set the placeholder text on this row's chip.
        final TextView pf = pv;
        // The chip shows an ellipsis, runs Ping.check for this profile on a worker thread, then
        // re-renders the whole screen from the cache. The full text is toasted only on a failed
        // result.
        pingp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pf.setText("…");
                new Thread(new Runnable() { public void run() {
                    final Ping.Result r = Ping.check(MainActivity.this, p);
                    ui.post(new Runnable() { public void run() {
                        render();
                        if (r != null && !r.ok)
                            toast(r.fullText());
                    } });
                } }, "ping-row").start();
            }
        });
        // Registers the chip under the profile key so refreshPingChips can recolor it in place
        // during testAll. The box slot is null here, so only the text and dot are refreshed.
        pingRefs.put(Profile.key(p), new PingRef(pf, dv, null));
        row.addView(pingp);

        /* удалить сервер */
        row.addView(Ui.vspace(this, 4));
        FrameLayout del = Ui.frame(this);
        del.addView(new Ui.IconView(this, Ui.IconView.TRASH, Ui.alpha(Ui.DIM, 0.9f)),
                new FrameLayout.LayoutParams(Ui.dp(this, 16), Ui.dp(this, 16), Gravity.CENTER));
        Ui.pressable(del, Ui.round(0x0AFFFFFF, 12, this), 12, this);
        del.setOnClickListener(new View.OnClickListener() {
            // Deletes the position captured when the row was built. The stored list is re-read,
            // and nothing happens if that position no longer exists.
            public void onClick(View v) {
                List<Profile> all = Profile.list(MainActivity.this);
                if (idx < all.size()) {
                    all.remove(idx);
                    Profile.save(MainActivity.this, all);
                    Ui.flash(v, Ui.RED);
                    render();
                }
            }
        });
        row.addView(del, Ui.lp(Ui.dp(this, 32), Ui.dp(this, 32)));

        // While connected, the tap stops the tunnel, re-renders and starts again after 700 ms with
        // the new selection. While disconnected it only measures the new server's ping.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Profile.select(MainActivity.this, idx);
                boolean was = NeniofService.running;
                if (was) stopVpn();
                render();
                if (was) ui.postDelayed(new Runnable() { public void run() {
                    startVpn(); } }, 700);
                else measurePing();
            }
        });
        /* долгое нажатие — подробная проверка связи */
        row.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press opens the four-way check, and returning true keeps the press from also
            // counting as a tap.
            public boolean onLongClick(View v) { testServer(p); return true; }
        });

        holder.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The row's own background goes to pressable, so selected and plain rows keep their look
        // under the press effect.
        Ui.pressable(row, row.getBackground(), 18, this);
        return holder;
    }

    /** маленький чип-тег: протокол / транспорт / защита */
    private TextView tagChip(String label, int color) {
        // Small bold label on a translucent rounded fill of the same color (alpha 0.13), used for
        // transport, security and the JSON marker.
        TextView t = Ui.text(this, label, 9f, Ui.alpha(color, 0.95f), true);
        t.setLetterSpacing(0.08f);
        t.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        t.setBackground(Ui.round(Ui.alpha(color, 0.13f), 7, this));
        return t;
    }

    /* ── строка подписки: имя, когда обновлялась, действия ─────── */
    private View subRow(final Sub s) {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                       Ui.dp(this, 14), Ui.dp(this, 13));
        col.setBackground(Ui.vgrad(0x16FFFFFF, 0x06FFFFFF, 20, this));
        ((GradientDrawable) col.getBackground()).setStroke(
            Math.max(1, Ui.dp(this, 1)), Ui.STROKE_SOFT);
        col.setElevation(Ui.dpf(this, 4));

        LinearLayout head = Ui.row(this);
        LinearLayout info = Ui.col(this);
        // The subscription's name is shown above its URL, and the URL stays on a single line.
        TextView nm = Ui.text(this, s.name, 14, Ui.TEXT, false);
        info.addView(nm);
        TextView url = Ui.text(this, s.url, 10.5f, Ui.DIM, false);
        url.setPadding(0, Ui.dp(this, 3), 0, 0);
        url.setSingleLine(true);
        info.addView(url);
        head.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(Ui.chip(this, s.count + " СЕРВ.", Ui.ACCENT));
        col.addView(head);

        // Example: a sync five minutes ago with status "ok" reads "обновлено: 5 мин назад". Any
        // other non-empty status, such as an error message, is appended after a dot.
        String stamp = "обновлено: " + when(s.lastSync)
                  + (s.status.isEmpty() || "ok".equals(s.status) ? "" : " · " + s.status);
        TextView time = Ui.text(this, stamp, 10.5f, Ui.DIM, false);
        time.setPadding(0, Ui.dp(this, 8), 0, 0);
        col.addView(time);

        // A line with the subscription's limits appears only when Sub.describe produces text for
        // its info.
        String inf = Sub.describe(s.info);
        if (!inf.isEmpty()) {
            TextView lim = Ui.text(this, inf, 10.5f, Ui.MUTED, false);
            lim.setPadding(0, Ui.dp(this, 4), 0, 0);
            col.addView(lim);
        }

        col.addView(Ui.spacer(this, 10));
        LinearLayout act = Ui.row(this);
        act.addView(smallButton("ОБНОВИТЬ", Ui.ACCENT, new View.OnClickListener() {
            public void onClick(View v) { syncOne(s); } }));
        act.addView(Ui.vspace(this, 8));
        act.addView(smallButton("ССЫЛКА", Ui.MUTED, new View.OnClickListener() {
            // Copies the subscription URL and confirms with a toast.
            public void onClick(View v) { copy(s.url); toast("Ссылка скопирована"); } }));
        act.addView(Ui.vspace(this, 8));
        act.addView(smallButton("УДАЛИТЬ", Ui.RED, new View.OnClickListener() {
            // Removal goes through a confirmation dialog because the subscription's servers are
            // removed with it.
            public void onClick(View v) { confirmRemoveSub(s); } }));
        col.addView(act);
        return col;
    }

    /**
     * Empty-state card. An accent bar and a bold title sit over dimmer body text with 2 dp of
     * extra line spacing.
     */
    private View hintCard(String title, String body) {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 15),
                       Ui.dp(this, 16), Ui.dp(this, 15));
        col.setBackground(Ui.vgrad(0x14FFFFFF, 0x05FFFFFF, 20, this));
        ((GradientDrawable) col.getBackground()).setStroke(
            Math.max(1, Ui.dp(this, 1)), Ui.STROKE_SOFT);
        col.setElevation(Ui.dpf(this, 2));
        LinearLayout head = Ui.row(this);
        head.addView(Ui.accentBar(this, 3, 14), Ui.lp(Ui.dp(this, 3), Ui.dp(this, 14)));
        head.addView(Ui.vspace(this, 8));
        head.addView(Ui.text(this, title, 13.5f, Ui.TEXT, true));
        col.addView(head);
        TextView b = Ui.text(this, body, 11.5f, Ui.DIM, false);
        b.setPadding(0, Ui.dp(this, 7), 0, 0);
        b.setLineSpacing(Ui.dpf(this, 2), 1f);
        col.addView(b);
        return col;
    }

    private View smallButton(String text, int color, View.OnClickListener click) {
        TextView t = Ui.text(this, text, 10.5f, color, true);
        t.setLetterSpacing(0.10f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 9),
                     Ui.dp(this, 10), Ui.dp(this, 9));
        // The outline mixes the color toward white at 0.25 for the border. Weight 1 with zero
        // width makes the three action buttons share the row equally.
        Ui.pressable(t, Ui.outline(Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.25f), 0.85f),
            Ui.alpha(color, 0.45f), Ui.alpha(color, 0.10f), 12, 1.2f, this), 12, this);
        t.setOnClickListener(click);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return t;
    }

    /* ══════════════════════════  НАСТРОЙКИ  ══════════════════════════ */

    private View settingsScreen() {
        LinearLayout col = Ui.col(this);

        /* сеть */
        col.addView(sectionTitle("СЕТЬ", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout card = Ui.card(this, 20);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
                        Ui.dp(this, 14), Ui.dp(this, 6));
        // Each option row shows the current choice from the Settings name arrays. A pick stores
        // the index, restarts a running tunnel so the change takes effect, and re-renders to show
        // the new value.
        card.addView(optionRow(Ui.IconView.GLOBE, "DNS",
                Settings.DNS_NAMES[Settings.dnsIndex(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("DNS-сервер", Settings.DNS_NAMES,
                    Settings.dnsIndex(MainActivity.this), new Pick() {
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.DNS, w);
                        restartIfRunning(); render();
                    } });
            } }));
        card.addView(divider());
        card.addView(optionRow(Ui.IconView.ROUTE, "Маршрутизация",
                Settings.ROUTING_NAMES[Settings.routing(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("Маршрутизация", Settings.ROUTING_NAMES,
                    Settings.routing(MainActivity.this), new Pick() {
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.ROUTING, w);
                        restartIfRunning(); render();
                    } });
            } }));
        card.addView(divider());
        card.addView(optionRow(Ui.IconView.SPEED, "MTU",
                Settings.MTU_NAMES[Settings.mtuIndex(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("MTU", Settings.MTU_NAMES,
                    Settings.mtuIndex(MainActivity.this), new Pick() {
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.MTU, w);
                        restartIfRunning(); render();
                    } });
            } }));
        card.addView(divider());
        // The IPv6 switch also restarts a running tunnel, because the setting only applies when
        // the tunnel is started.
        card.addView(switchRow(Ui.IconView.LOCK, "IPv6",
                "маршрутизировать IPv6 через туннель", Settings.ipv6(this),
                new Toggle() { public void onChanged(boolean on) {
                Settings.put(MainActivity.this, Settings.IPV6, on);
                restartIfRunning(); render(); } }));
        card.addView(divider());
        // Eco mode needs no restart. applyPerf reconfigures the aura immediately.
        card.addView(switchRow(Ui.IconView.BOLT, "Экономный фон",
                "меньше анимации, дольше батарея", Settings.eco(this),
                new Toggle() { public void onChanged(boolean on) {
                Settings.put(MainActivity.this, Settings.ECO, on);
                applyPerf(); render(); } }));
        card.addView(divider());
        // Toggling keepalive restarts a running tunnel and then re-arms or clears the chain
        // through startKeepalive, which removes any pending run first.
        card.addView(switchRow(Ui.IconView.CLOCK, "Keepalive",
                "проверять туннель по таймеру", Settings.keepAlive(this),
                new Toggle() { public void onChanged(boolean on) {
                Settings.put(MainActivity.this, Settings.KEEPALIVE, on);
                if (NeniofService.running) restartIfRunning();
                startKeepalive(); render(); } }));
        col.addView(card);

        col.addView(Ui.spacer(this, 16));
        /* подписки */
        col.addView(sectionTitle("ПОДПИСКИ", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout scard = Ui.card(this, 20);
        scard.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
                         Ui.dp(this, 14), Ui.dp(this, 6));
        // The update schedule is only stored and re-rendered, with no restart. It is read by
        // Sub.due on the next create or resume.
        scard.addView(optionRow(Ui.IconView.CLOCK, "Обновление подписок",
                Settings.SUB_AUTO_NAMES[Settings.subAutoIndex(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("Обновление подписок", Settings.SUB_AUTO_NAMES,
                    Settings.subAutoIndex(MainActivity.this), new Pick() {
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.SUB_AUTO, w);
                        render(); } });
            } }));
        scard.addView(divider());
        scard.addView(optionRow(Ui.IconView.LINK, "Добавить подписку",
                "ссылка https://…", new View.OnClickListener() {
            public void onClick(View v) { showAddSub(); } }));
        scard.addView(divider());
        scard.addView(optionRow(Ui.IconView.GLOBE, "Extra-конфиг",
                "JSON от панели (Xray)", new View.OnClickListener() {
            public void onClick(View v) { showAddExtra(); } }));
        scard.addView(divider());
        // The subtitle shows the short form of the device ID, and tapping opens the full ID with
        // copy and edit actions.
        scard.addView(optionRow(Ui.IconView.INFO, "ID устройства (HWID)",
                Sub.hwidShort(this), new View.OnClickListener() {
            public void onClick(View v) { showHwid(); } }));
        scard.addView(divider());
        scard.addView(optionRow(Ui.IconView.SYNC, "Обновить все подписки",
                "сразу, не дожидаясь расписания", new View.OnClickListener() {
            public void onClick(View v) {
                // Checks for subscriptions here so the user gets "Подписок нет" instead of
                // syncAll's own empty message.
                if (Sub.list(MainActivity.this).isEmpty()) {
                    toast("Подписок нет"); return; }
                toast("Обновляю подписки…"); syncAll(false); } }));
        col.addView(scard);

        col.addView(Ui.spacer(this, 16));
        /* внешний вид */
        col.addView(sectionTitle("ВНЕШНИЙ ВИД", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout vcard = Ui.card(this, 20);
        vcard.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
                         Ui.dp(this, 14), Ui.dp(this, 6));
        vcard.addView(optionRow(Ui.IconView.MOON, "Акцент",
                Settings.ACCENT_NAMES[Settings.accentIndex(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("Акцентный цвет", Settings.ACCENT_NAMES,
                    Settings.accentIndex(MainActivity.this), new Pick() {
                    // The accent is applied before render so the rebuilt screen and its labels use
                    // the new colors at once.
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.ACCENT, w);
                        Ui.applyAccent(MainActivity.this);
                        render(); } });
            } }));
        vcard.addView(divider());
        vcard.addView(switchRow(Ui.IconView.BOLT, "Вибрация",
                "тактильный отклик на нажатия", Settings.haptic(this),
                new Toggle() { public void onChanged(boolean on) {
                Settings.put(MainActivity.this, Settings.HAPTIC, on);
                render(); } }));
        vcard.addView(divider());
        vcard.addView(switchRow(Ui.IconView.POWER, "Авто-подключение",
                "подключаться при запуске", Settings.autoConnect(this),
                new Toggle() { public void onChanged(boolean on) {
                Settings.put(MainActivity.this, Settings.AUTOCONNECT, on);
                render(); } }));
        col.addView(vcard);

        col.addView(Ui.spacer(this, 16));
        /* диагностика */
        col.addView(sectionTitle("ДИАГНОСТИКА", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout dcard = Ui.card(this, 20);
        dcard.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
                         Ui.dp(this, 14), Ui.dp(this, 6));
        // Picking a mode here also sets keepalive to whether the mode is PING_KEEPALIVE, so any
        // other mode switches keepalive off. pickPingMode on the servers screen only ever switches
        // it on.
        dcard.addView(optionRow(Ui.IconView.SPEED, "Режим проверки",
                Settings.pingModeName(this), new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("Режим проверки",
                    Settings.PING_MODE_NAMES, Settings.pingMode(MainActivity.this),
                    new Pick() { public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.PING_MODE, w);
                        /* keepalive включён только в режиме 4 */
                        Settings.put(MainActivity.this, Settings.KEEPALIVE, w == Settings.PING_KEEPALIVE);
                        startKeepalive(); measurePing(); render(); } });
            } }));
        dcard.addView(divider());
        dcard.addView(optionRow(Ui.IconView.CLOCK, "Интервал keepalive",
                Settings.KA_EVERY_NAMES[Settings.kaEveryIndex(this)],
                new View.OnClickListener() {
            public void onClick(View v) {
                chooseOption("Интервал keepalive", Settings.KA_EVERY_NAMES,
                    Settings.kaEveryIndex(MainActivity.this), new Pick() {
                    public void pick(int w) {
                        Settings.put(MainActivity.this, Settings.KA_EVERY, w);
                        startKeepalive(); render(); } });
            } }));
        dcard.addView(divider());
        // The subtitle reflects whether Logs.dump() had content when this screen was built, and it
        // changes only on a later render.
        dcard.addView(optionRow(Ui.IconView.INFO, "Логи ядра",
                Logs.dump().isEmpty() ? "пусто" : "есть записи",
                new View.OnClickListener() {
            public void onClick(View v) { showLogs(); } }));
        col.addView(dcard);

        col.addView(Ui.spacer(this, 16));
        col.addView(sectionTitle("ЕЩЁ", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout more = Ui.card(this, 20);
        more.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                        Ui.dp(this, 4), Ui.dp(this, 4));
        more.addView(actionRow(Ui.IconView.SPEED, "Проверить соединение",
                "реальный запрос через туннель", Ui.MINT,
                new View.OnClickListener() {
            public void onClick(View v) { checkConnection(); } }));
        more.addView(divider());
        more.addView(actionRow(Ui.IconView.KEY, "Экспорт профиля",
                "скопировать активную ссылку", Ui.AMBER,
                new View.OnClickListener() {
            public void onClick(View v) { exportCurrent(); } }));
        more.addView(divider());
        more.addView(actionRow(Ui.IconView.TRASH, "Очистить логи ядра",
                "убрать накопленные записи", Ui.GOLD,
                new View.OnClickListener() {
            // Clears the core log and re-renders, so the log row above switches to "пусто".
            public void onClick(View v) { Logs.clear(); toast("Логи очищены"); render(); } }));
        more.addView(divider());
        more.addView(actionRow(Ui.IconView.INFO, "О нас",
                "версия, возможности, Telegram-канал", Ui.PINK,
                new View.OnClickListener() {
            public void onClick(View v) { switchTab(TAB_ABOUT); } }));
        more.addView(divider());
        more.addView(actionRow(Ui.IconView.SYNC, "Сбросить настройки",
                "вернуть заводские значения", Ui.AMBER,
                new View.OnClickListener() {
            // Goes through a confirmation dialog. Profiles and subscriptions are left untouched.
            public void onClick(View v) { resetSettings(); } }));
        col.addView(more);
        return col;
    }

    /* ══════════════════════════  О НАС  ══════════════════════════ */

    private View aboutScreen() {
        LinearLayout col = Ui.col(this);

        /* шапка: большая брендированная плашка */
        LinearLayout hero = Ui.col(this);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        int hp = Ui.dp(this, 16);
        hero.setPadding(hp, Ui.dp(this, 24), hp, Ui.dp(this, 20));
        hero.setBackground(Ui.outline(Ui.alpha(Ui.ACCENT, 0.55f),
                Ui.alpha(Ui.ACCENT2, 0.35f), Ui.alpha(Ui.ACCENT, 0.07f),
                26, 1.4f, this));
        hero.setElevation(Ui.dpf(this, 6));

        Ui.GradientText logo = new Ui.GradientText(this, "NENIOF", 34);
        logo.setLetterSpacing(0.16f);
        logo.setColors(Ui.ACCENT, Ui.ACCENT2, Ui.TEXT);
        logo.setOutline(0x55000000, 1.6f);
        hero.addView(logo);

        hero.addView(Ui.spacer(this, 6));
        Ui.GradientText claim = new Ui.GradientText(this,
                "SECURE TUNNEL CLIENT", 9f);
        claim.setLetterSpacing(0.30f);
        claim.setColors(Ui.ACCENT2, Ui.ACCENT, Ui.AMBER);
        hero.addView(claim);

        hero.addView(Ui.spacer(this, 14));
        LinearLayout ver = Ui.row(this);
        ver.setGravity(Gravity.CENTER);
        // Version chips: the app version comes from the package manager and the core version from
        // the build constant.
        ver.addView(Ui.chip(this, "ВЕРСИЯ " + versionName(), Ui.ACCENT));
        ver.addView(Ui.vspace(this, 8));
        ver.addView(Ui.chip(this, "ЯДРО XRAY " + BuildConfigCore.CORE, Ui.AMBER));
        hero.addView(ver);
        col.addView(hero);

        col.addView(Ui.spacer(this, 16));
        /* Telegram-канал — главное действие экрана */
        LinearLayout tg = Ui.card(this, 22);
        tg.setPadding(Ui.dp(this, 16), Ui.dp(this, 16),
                      Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout trow = Ui.row(this);
        trow.addView(iconBadge(Ui.IconView.BELL, Ui.GOLD, 14, 42));
        trow.addView(Ui.vspace(this, 12));
        LinearLayout tcol = Ui.col(this);
        tcol.addView(Ui.text(this, "Telegram-канал", 15, Ui.TEXT, true));
        TextView sub = Ui.text(this, "новости, обновления и поддержка",
                               11.5f, Ui.DIM, false);
        sub.setPadding(0, Ui.dp(this, 3), 0, 0);
        tcol.addView(sub);
        trow.addView(tcol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tg.addView(trow);
        tg.addView(Ui.spacer(this, 12));
        // The full-width button opens the channel. The row below copies its address or opens a
        // share chooser.
        TextView open = Ui.button(this, "ОТКРЫТЬ КАНАЛ", Ui.GOLD, 16, 12);
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openUrl(TG_URL); } });
        tg.addView(open, Ui.lpFill());
        tg.addView(Ui.spacer(this, 8));
        LinearLayout btnrow = Ui.row(this);
        TextView copy = Ui.button(this, "КОПИРОВАТЬ", Ui.MUTED, 14, 10.5f);
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copy(TG_URL); toast("Ссылка на канал скопирована"); } });
        TextView share = Ui.button(this, "ПОДЕЛИТЬСЯ", Ui.AMBER, 14, 10.5f);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { shareApp(); } });
        btnrow.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        btnrow.addView(Ui.vspace(this, 8));
        btnrow.addView(share, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        tg.addView(btnrow);
        col.addView(tg);

        col.addView(Ui.spacer(this, 18));
        col.addView(sectionTitle("ЧТО УМЕЕТ", null));
        col.addView(Ui.spacer(this, 8));
        LinearLayout feat = Ui.card(this, 20);
        feat.setPadding(Ui.dp(this, 14), Ui.dp(this, 4),
                        Ui.dp(this, 14), Ui.dp(this, 4));
        String[][] items = {
            {"Туннель",        "TUN → tun2socks → SOCKS ядра", "0"},
            {"Протоколы",      "VLESS · VMess · Trojan · Shadowsocks", "1"},
            {"Транспорты",     "WS · gRPC · XHTTP · Reality · TLS", "2"},
            {"Подписки",       "авто-обновление 6/12/24 ч, JSON-конфиги", "3"},
            {"Маршрутизация",  "весь трафик или обход РФ, свой DNS", "4"},
        };
        // Each feature row takes its dot color from Ui.palette by position. A divider goes between
        // rows but not after the last one.
        for (int i = 0; i < items.length; i++) {
            int palette = Ui.palette(i);
            LinearLayout cell = Ui.row(this);
            cell.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
            /* цветная точка из палитры */
            View dotv = new View(this);
            dotv.setBackground(Ui.round(palette, 8, this));
            cell.addView(dotv, Ui.lp(Ui.dp(this, 7), Ui.dp(this, 7)));
            cell.addView(Ui.vspace(this, 12));
            LinearLayout tc = Ui.col(this);
            tc.addView(Ui.text(this, items[i][0], 13.5f, Ui.TEXT, false));
            TextView d = Ui.text(this, items[i][1], 11f, Ui.MUTED, false);
            d.setPadding(0, Ui.dp(this, 3), 0, 0);
            tc.addView(d);
            cell.addView(tc, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            feat.addView(cell);
            if (i < items.length - 1) feat.addView(divider());
        }
        col.addView(feat);

        col.addView(Ui.spacer(this, 18));
        LinearLayout act = Ui.card(this, 20);
        act.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                       Ui.dp(this, 4), Ui.dp(this, 4));
        act.addView(actionRow(Ui.IconView.SPEED, "Проверить соединение",
                "реальный запрос через туннель", Ui.MINT,
                new View.OnClickListener() {
            public void onClick(View v) { checkConnection(); } }));
        act.addView(divider());
        act.addView(actionRow(Ui.IconView.INFO, "Логи ядра",
                "диагностика подключения", Ui.GOLD,
                new View.OnClickListener() {
            public void onClick(View v) { showLogs(); } }));
        act.addView(divider());
        act.addView(actionRow(Ui.IconView.KEY, "Экспорт профиля",
                "скопировать активную ссылку", Ui.AMBER,
                new View.OnClickListener() {
            public void onClick(View v) { exportCurrent(); } }));
        col.addView(act);

        col.addView(Ui.spacer(this, 18));
        TextView foot = Ui.text(this,
                "Ядро Xray " + BuildConfigCore.CORE + " · tun2socks · подписки включены",
                11f, Ui.DIM, false);
        foot.setGravity(Gravity.CENTER);
        col.addView(foot, Ui.lpFill());
        return col;
    }

    private String versionName() {
        // Falls back to a dash when the package lookup throws, so the home and about labels never
        // receive a failure from this call.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "—"; }
    }

    private void openUrl(String url) {
        // If no activity can open the link, it is copied to the clipboard instead and the user is
        // told.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { copy(url); toast("Ссылка скопирована"); }
    }

    private void shareApp() {
        try {
            // Sends a plain-text intent with a short line plus the channel address through a
            // chooser. Failure falls back to copying the address.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT,
                "NENIOF — быстрый и приватный туннель. " + TG_URL);
            startActivity(Intent.createChooser(i, "Поделиться"));
        } catch (Exception e) { copy(TG_URL); toast("Ссылка скопирована"); }
    }

    private View actionRow(int icon, String title, String sub, int color,
                           View.OnClickListener click) {
        // Adapter with a different argument order that delegates to navRow, so action rows and
        // navigation rows look identical.
        return navRow(icon, title, sub, click, color);
    }

    private void exportCurrent() {
        Profile p = Profile.current(this);
        if (p == null) { toast("Нет активного сервера"); return; }
        // An empty link means the profile's protocol cannot be exported. Nothing is copied in that
        // case.
        String link = p.link();
        if (link.isEmpty()) { toast("Экспорт для этого протокола не поддержан"); return; }
        copy(link);
        toast("Ссылка скопирована");
    }

    private void checkConnection() {
        // The probe needs the tunnel's local SOCKS port, so it refuses to run while disconnected.
        if (!NeniofService.running) {
            toast("Сначала подключитесь"); return; }
        toast("Проверяю соединение…");
        new Thread(new Runnable() { public void run() {
            // Probe.test returns null on success or an error description, which is shown after
            // "Проблема:".
            final String err = Probe.test(NeniofService.SOCKS_PORT);
            ui.post(new Runnable() { public void run() {
                toast(err == null ? "Соединение работает ✓"
                                  : "Проблема: " + err); } });
        } }, "probe").start();
    }

    private void resetSettings() {
        new AlertDialog.Builder(this)
            .setTitle("Сбросить настройки?")
            .setMessage("Вернутся заводские DNS, маршрутизация, тема и проверки. "
                + "Подписки и серверы останутся на месте.")
            .setPositiveButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // After reset the accent is reapplied and a running tunnel is restarted, so
                    // the default DNS and routing take effect.
                    Settings.reset(MainActivity.this);
                    Ui.applyAccent(MainActivity.this);
                    if (NeniofService.running) restartIfRunning();
                    render(); toast("Настройки сброшены"); } })
            .setNegativeButton("Отмена", null).show();
    }

    /* иконка в скруглённой цветной плашке */
    private View iconBadge(int icon, int color, float r, int size) {
        FrameLayout b = Ui.frame(this);
        b.setBackground(Ui.vgrad(Ui.alpha(color, 0.20f),
            Ui.alpha(color, 0.06f), r, this));
        ((GradientDrawable) b.getBackground()).setStroke(
            Math.max(1, Ui.dp(this, 1)), Ui.alpha(color, 0.28f));
        Ui.IconView ic = new Ui.IconView(this, icon, color);
        // The icon is 14 dp smaller than the badge. A 36 dp badge gets a 22 dp icon and a 42 dp
        // badge a 28 dp icon.
        int s = Ui.dp(this, size - 14);
        b.addView(ic, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
        b.setLayoutParams(Ui.lp(Ui.dp(this, size), Ui.dp(this, size)));
        return b;
    }

    private View optionRow(int icon, String title, String value,
                           View.OnClickListener click) {
        // Settings row: accent icon badge, weighted title, current value in accent color and a
        // chevron. Tapping runs the supplied listener, which usually opens chooseOption.
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 9),
                       Ui.dp(this, 8), Ui.dp(this, 9));
        row.addView(iconBadge(icon, Ui.ACCENT, 12, 36));
        row.addView(Ui.vspace(this, 12));
        TextView l = Ui.text(this, title, 14, Ui.TEXT, false);
        row.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView v = Ui.text(this, value, 12.5f, Ui.ACCENT, false);
        row.addView(v);
        Ui.IconView chev = new Ui.IconView(this, Ui.IconView.CHEVRON, Ui.DIM);
        LinearLayout.LayoutParams clp = Ui.lp(Ui.dp(this, 15), Ui.dp(this, 15));
        clp.leftMargin = Ui.dp(this, 8);
        row.addView(chev, clp);
        Ui.pressable(row, Ui.round(0x00000000, 14, this), 14, this);
        row.setOnClickListener(click);
        return row;
    }

    private View switchRow(int icon, String title, String sub, boolean on,
                           final Toggle toggle) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 8),
                       Ui.dp(this, 8), Ui.dp(this, 8));
        // The badge is mint when on and muted when off, fixed at build time. It changes only when
        // the toggle callback re-renders.
        row.addView(iconBadge(icon, on ? Ui.MINT : Ui.MUTED, 12, 36));
        row.addView(Ui.vspace(this, 12));
        LinearLayout col = Ui.col(this);
        col.addView(Ui.text(this, title, 14, Ui.TEXT, false));
        TextView s = Ui.text(this, sub, 11f, Ui.DIM, false);
        s.setPadding(0, Ui.dp(this, 2), 0, 0);
        col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Ui.SwitchView sw = new Ui.SwitchView(this);
        sw.setOn(on);
        row.addView(sw, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 26)));
        Ui.pressable(row, Ui.round(0x00000000, 14, this), 14, this);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The switch flips first and its new state goes to the callback. Callers persist
                // that state and most re-render.
                sw.animateTo(!sw.isOn());
                if (Settings.haptic(MainActivity.this)) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                toggle.onChanged(sw.isOn()); }
        });
        return row;
    }

    private View infoCard(String title, String body) {
        LinearLayout c = Ui.col(this);
        c.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                     Ui.dp(this, 14), Ui.dp(this, 13));
        // Accent-tinted card with a 1-unit stroke used for explanatory text.
        c.setBackground(Ui.roundStroke(Ui.alpha(Ui.ACCENT, 0.08f), 18,
            Ui.alpha(Ui.ACCENT, 0.22f), 1, this));
        c.addView(Ui.label(this, title, 9.5f, Ui.ACCENT));
        TextView b = Ui.text(this, body, 11.5f, Ui.MUTED, false);
        b.setPadding(0, Ui.dp(this, 6), 0, 0);
        b.setLineSpacing(Ui.dpf(this, 2), 1f);
        c.addView(b);
        return c;
    }

    /* строка в стиле нижней панели: иконка + подпись + стрелка */
    private View navRow(int icon, String title, String sub,
                        View.OnClickListener click, int tint) {
        // Row with an icon badge, a title and subtitle, and a chevron, all tinted with the given
        // color. The whole row is the click target.
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 11),
                       Ui.dp(this, 12), Ui.dp(this, 11));
        row.addView(iconBadge(icon, tint, 12, 36));
        row.addView(Ui.vspace(this, 12));
        LinearLayout col = Ui.col(this);
        col.addView(Ui.text(this, title, 14, Ui.TEXT, false));
        TextView s = Ui.text(this, sub, 11, Ui.DIM, false);
        s.setPadding(0, Ui.dp(this, 2), 0, 0);
        col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Ui.IconView chev = new Ui.IconView(this, Ui.IconView.CHEVRON,
                                           Ui.alpha(tint, 0.85f));
        row.addView(chev, Ui.lp(Ui.dp(this, 15), Ui.dp(this, 15)));
        Ui.pressable(row, Ui.round(0x00000000, 14, this), 14, this);
        row.setOnClickListener(click);
        return row;
    }

    private View sectionTitle(String title, String action) {
        LinearLayout r = Ui.row(this);
        // Section heading: an accent bar and a gradient title. The optional action is shown as
        // text and has no click listener.
        r.addView(Ui.accentBar(this, 3, 12), Ui.lp(Ui.dp(this, 3), Ui.dp(this, 12)));
        r.addView(Ui.vspace(this, 8));
        /* градиент как у лейблов логотипа */
        Ui.GradientText t = new Ui.GradientText(this, title, 10.5f);
        t.setLetterSpacing(0.14f);
        t.setColors(Ui.ACCENT, Ui.ACCENT2, Ui.mix(Ui.ACCENT2, 0xFFFFFFFF, 0.5f));
        r.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (action != null) {
            TextView a = Ui.text(this, action, 10.5f, Ui.ACCENT, true);
            a.setLetterSpacing(0.10f);
            a.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), 0, Ui.dp(this, 4));
            r.addView(a);
        }
        return r;
    }

    private View divider() {
        // Acts as spacing between rows. The inner 6 dp view gets no background here, inside 10 dp
        // of side padding.
        LinearLayout wrap = Ui.col(this);
        wrap.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        View d = new View(this);
        d.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 6)));
        wrap.addView(d);
        return wrap;
    }

    /* ══════════════════════════  ОБНОВЛЕНИЕ СОСТОЯНИЯ  ══════════════════════════ */

    private final Runnable tick = new Runnable() { public void run() {
        // The ring advances on every 800 ms run but only while connected. The chain keeps
        // reposting until onPause removes it.
        if (ring != null && NeniofService.running) ring.tick();
        ticks++;
        if (ticks % 2 == 0) renderStats();
        ui.postDelayed(this, 800); } };

    /** фоновое поддержание связи — по таймеру из настроек показывает
     *  пинг, который замерил сервис */
    private final Runnable keepalive = new Runnable() { public void run() {
        // Returning before the repost lets the chain end with the tunnel. It does not restart by
        // itself.
        if (!NeniofService.running) return;
        if (Settings.keepAlive(MainActivity.this)) {
            // Reads the latency the service measured. A positive value shows "N мс" colored like
            // the row chips, so 250 is amber. Zero shows "нет ответа" in red, and a negative value
            // shows a dash in dim.
            int ms = NeniofService.pingMs;
            if (ms > 0) pingText = ms + " мс";
            else if (ms == 0) pingText = "нет ответа";
            else pingText = "—";
            if (pingVal != null) pingVal.setTextColor(
                    ms > 0 ? (ms < 200 ? Ui.MINT
                              : ms < 500 ? Ui.AMBER : Ui.RED)
                    : ms == 0 ? Ui.RED : Ui.DIM);
            renderStats();
        }
        // While connected the runnable reposts at the configured interval even if keepalive is
        // switched off. It then simply skips the update.
        ui.postDelayed(this, Settings.kaEveryMs(MainActivity.this)); } };

    /**
     * Latency text shared by measurePing, the keepalive runnable and renderStats. It is written
     * only on the main thread.
     */
    private String pingText = "—";

    private void renderStats() {
        // Returns until a home screen has been built, because the stats views are created there.
        if (upVal == null) return;
        boolean on = NeniofService.running;
        // starting counts only while running is false, so a service reporting both is shown as
        // connected.
        boolean starting = NeniofService.starting && !on;
        Profile p = Profile.current(this);
        if (serverName != null)
            serverName.setText(p == null ? "Сервер не выбран" : p.name);

        // The previous status is captured before setStatus replaces it, for the change flash at
        // the end.
        String prev = statusView.getText() == null ? "" : statusView.getText().toString();
        if (on) {
            setStatus("ЗАЩИЩЕНО", Ui.MINT);
            connectLabel.setText("ОТКЛЮЧИТЬ");
            // The connected gradient is set only once per transition, as tracked by onDrawn.
            if (!onDrawn) { connectBtn.setBackground(
                Ui.gradient(0xFF1F7A5E, 0xFF0F2E27, 84, this)); onDrawn = true; }
            ring.setActive(true);
            if (halo != null) halo.setColor(Ui.MINT);
            if (orb != null) orb.setActive(true);
            if (breath != null) breath.start();
            serverBadge.setText(p == null ? "—" : p.badge());
            serverBadge.setTextColor(Ui.MINT);
            upVal.setText(fmt(NeniofService.upSpeed) + "/s");
            downVal.setText(fmt(NeniofService.downSpeed) + "/s");
            // Elapsed seconds become hh:mm:ss. For example, 3725 s gives 01:02:05. max(0, …) keeps
            // a connectedAt later than now from showing a negative time.
            long dur = Math.max(0, System.currentTimeMillis() - NeniofService.connectedAt) / 1000;
            timerView.setText(String.format("%02d:%02d:%02d",
                dur / 3600, dur % 3600 / 60, dur % 60));
            // The total line sums the service's up and down byte counters and formats them with
            // fmt, for example 3 MB as "3.0 МБ всего".
            if (totalVal != null) totalVal.setText(fmt(NeniofService.upBytes + NeniofService.downBytes) + " всего");
            if (spark != null) spark.push(NeniofService.upSpeed, NeniofService.downSpeed);
        } else {
            // An error is recognised only by the service status text starting with "Ошибка". That
            // selects the red status and halo.
            boolean err = NeniofService.status != null
                          && NeniofService.status.startsWith("Ошибка");
            setStatus(err ? "ОШИБКА" : starting ? "ПОДКЛЮЧЕНИЕ" : "ОТКЛЮЧЕНО",
                      err ? Ui.RED : starting ? Ui.AMBER : Ui.MUTED);
            connectLabel.setText(starting ? "ОТМЕНА" : "ПОДКЛЮЧИТЬ");
            if (onDrawn) { connectBtn.setBackground(
                Ui.gradient(0xFF4A3410, 0xFF221A0E, 84, this)); onDrawn = false; }
            ring.setActive(false);
            if (halo != null) halo.setColor(err ? Ui.RED
                    : starting ? Ui.AMBER : Ui.ACCENT);
            if (orb != null) orb.setActive(starting);
            if (breath != null) breath.stop();
            serverBadge.setText(p == null ? "НЕТ СЕРВЕРА" : p.badge());
            serverBadge.setTextColor(p == null ? Ui.AMBER : Ui.ACCENT);
            upVal.setText("0 Б/s"); downVal.setText("0 Б/s");
            if (totalVal != null) totalVal.setText("0 Б");
            // While disconnected, the line under the status shows the service's own status text,
            // or the tap prompt when that text is null or empty.
            timerView.setText(NeniofService.status == null || NeniofService.status.isEmpty()
                ? "нажмите, чтобы подключиться" : NeniofService.status);
            if (spark != null) spark.reset();
        }
        pingVal.setText(pingText);
        /* смена статуса прогоняет цветную вспышку по строке */
        if (!prev.isEmpty() && !prev.equals(statusView.getText().toString())) {
            // The flash is skipped on the first fill, when the previous text is empty, and when
            // the status text did not change.
            Ui.flash(statusView, statusView.getCurrentTextColor());
            Ui.pop(serverBadge, 0);
        }
    }

    private void setStatus(String text, int color) {
        // Only a real text change replays the fade and slide. Repeated calls on each stats refresh
        // therefore just set the color.
        boolean changed = !text.equals(statusView.getText().toString());
        statusView.setText(text);
        statusView.setTextColor(color);
        if (changed) {
            statusView.setAlpha(0f);
            statusView.setTranslationY(Ui.dpf(this, 6));
            statusView.animate().alpha(1f).translationY(0f)
                .setDuration(320).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        }
    }

    /* ══════════════════════════  ВПН-КНОПКА  ══════════════════════════ */

    private void onConnectClick() {
        // Acts as a toggle. A pending start (label ОТМЕНА) or a running tunnel (label ОТКЛЮЧИТЬ)
        // is stopped.
        if (NeniofService.starting) { stopVpn(); return; }
        if (NeniofService.running) { stopVpn(); return; }
        // With no server selected, a tap opens the servers tab and the add-key dialog instead of
        // starting.
        if (Profile.current(this) == null) { switchTab(TAB_SERVERS); showAddServer(); return; }
        // VpnService.prepare returns an intent while user consent is still needed, and the start
        // then waits for onActivityResult. It returns null once consent exists.
        Intent prep = VpnService.prepare(this);
        if (prep != null) startActivityForResult(prep, REQ_VPN);
        else startVpn();
    }

    private void startVpn() {
        Intent i = new Intent(this, NeniofService.class).setAction(NeniofService.START);
        // From Android O on, a service started from here must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        /* дополнительные обновления статуса до очередного тика */
        ui.postDelayed(new Runnable() { public void run() { renderStats(); } }, 700);
        ui.postDelayed(new Runnable() { public void run() { renderStats(); } }, 2400);
        // If running is still false at this moment, startKeepalive falls back to a ping. onState
        // arms the repeating keepalive once the service reports running.
        measurePing();
        startKeepalive();
    }

    private void stopVpn() {
        // The stop request goes to the same service as a STOP action. The keepalive chain is
        // cancelled straight away rather than waiting for its running check.
        Intent i = new Intent(this, NeniofService.class).setAction(NeniofService.STOP);
        startService(i);
        ui.removeCallbacks(keepalive);
        ui.postDelayed(new Runnable() { public void run() { renderStats(); } }, 400);
    }

    private void restartIfRunning() {
        if (!NeniofService.running) return;
        stopVpn();
        // The 800 ms gap between stop and start gives the service time to process STOP before the
        // new START arrives.
        ui.postDelayed(new Runnable() { public void run() { startVpn(); } }, 800);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any other request code, or a declined consent, leaves the tunnel off.
        if (req == REQ_VPN && res == RESULT_OK) startVpn();
    }

    private void measurePing() {
        final Profile p = Profile.current(this);
        if (p == null) return;
        // Shows an ellipsis until the result arrives. The mode is read on the main thread before
        // the worker starts.
        pingText = "…";
        final int mode = Settings.pingMode(this);
        new Thread(new Runnable() { public void run() {
            final Ping.Result r = Ping.check(MainActivity.this, p, mode);
            ui.post(new Runnable() { public void run() {
                // A failure shows "нет ответа" with colorFor's dim color. Success shows the
                // latency with the mint, amber or red thresholds.
                pingText = r.ok ? r.ms + " мс" : "нет ответа";
                if (pingVal != null) pingVal.setTextColor(colorFor(r));
                renderStats();
            } });
        } }, "ping").start();
    }

    /**
     * Chip coloring: no result is dim and a failure is red. Otherwise 200 and 500 ms are the mint,
     * amber and red boundaries.
     */
    private int pingColor(Ping.Result r) {
        if (r == null) return Ui.DIM;
        if (!r.ok) return Ui.RED;
        return r.ms < 200 ? Ui.MINT : r.ms < 500 ? Ui.AMBER : Ui.RED;
    }

    static final class PingRef {
        /**
         * Views of one server row's ping chip, kept so the chip can be recolored without
         * rebuilding. Any of them may be null and is then skipped.
         */
        TextView text; View dot; TextView box;
        PingRef(TextView t, View d, TextView b) { text = t; dot = d; box = b; }
    }

    /* строки серверов держат свои пинг-чипы — обновляем их на месте */
    private final Map<String, PingRef> pingRefs
            = new HashMap<String, PingRef>();

    /**
     * Walks the stored profile list and looks up each profile's registered chip by key. Profiles
     * whose rows are not on screen have no entry and are skipped.
     */
    private void refreshPingChips() {
        if (pingRefs.isEmpty()) return;
        for (Profile p : Profile.list(this)) {
            PingRef r = pingRefs.get(Profile.key(p));
            if (r == null || r.text == null) continue;
            Ping.Result pr = Ping.cached(p);
            int dot = pingColor(pr);
            r.text.setText(pr == null ? "ПИНГ" : pr.shortText());
            r.text.setTextColor(dot);
            if (r.dot != null) r.dot.setBackground(Ui.round(dot, 20, this));
            if (r.box != null) r.box.setBackground(Ui.round(Ui.alpha(dot, 0.12f), 100, this));
        }
    }

    private int colorFor(Ping.Result r) {
        // Home-screen coloring. Unlike pingColor, a failed result is dim rather than red.
        if (r == null || !r.ok) return Ui.DIM;
        return r.ms < 200 ? Ui.MINT : r.ms < 500 ? Ui.AMBER : Ui.RED;
    }

    /* ── проверка связи конкретного сервера всеми способами ─────── */

    private void testServer(final Profile p) {
        // TCP, ICMP, HEAD and GET run one after another on a single worker thread, so the report
        // dialog appears only after all four finish.
        toast("Проверяю " + p.name + "…");
        new Thread(new Runnable() { public void run() {
            Ping.Result tcp = Ping.check(MainActivity.this, p, Ping.TCP);
            Ping.Result icmp = Ping.check(MainActivity.this, p, Ping.ICMP);
            Ping.Result head = Ping.check(MainActivity.this, p, Ping.HEAD);
            Ping.Result get = Ping.check(MainActivity.this, p, Ping.GET);
            // The cached result prefers a successful HEAD, then a successful GET, otherwise TCP
            // even if it failed. For example, HEAD down and GET at 180 ms caches the GET result,
            // so the chip turns mint.
            final String report =
                "TCP   " + line(tcp) + "\n" +
                "ICMP  " + line(icmp) + "\n" +
                "HEAD  " + line(head) + "\n" +
                "GET   " + line(get);
            /* сохраняем, чтобы чипы подраскрасились */
            Ping.put(p, head.ok ? head : (get.ok ? get : tcp));
            ui.post(new Runnable() { public void run() {
                render();
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle(p.name)
                    .setMessage(report + "\n\n" + p.address + ":" + p.port)
                    .setPositiveButton("Закрыть", null)
                    .show();
            } });
        } }, "ping-one").start();
    }

    private String line(Ping.Result r) {
        // Failures print the result's note after "нет —" so the dialog says why each method
        // failed.
        return r.ok ? r.ms + " мс" : "нет — " + r.note;
    }

    /** пакетный тест всех серверов */
    private void testAll() {
        // Takes one snapshot of the list and checks each profile in order on one thread, posting a
        // chip refresh after every check so chips fill in one by one. The full render and
        // Ping.stopCore come only after the last check.
        final List<Profile> all = Profile.list(this);
        if (all.isEmpty()) { toast("Нет серверов для проверки"); return; }
        toast("Проверяю " + all.size() + " серверов…");
        new Thread(new Runnable() { public void run() {
            for (int i = 0; i < all.size(); i++) {
                Ping.check(MainActivity.this, all.get(i));
                ui.post(new Runnable() { public void run() { refreshPingChips(); } });
            }
            /* после проверки общее ядро останавливаем */
            Ping.stopCore();
            ui.post(new Runnable() { public void run() {
                render(); toast("Проверка завершена"); } });
        } }, "ping-all").start();
    }

    /* ── фоновое поддержание связи ──────────────────────────────── */

    private void startKeepalive() {
        // Removing first prevents a second chain when this is called repeatedly. It also cancels
        // the chain when the setting is off.
        ui.removeCallbacks(keepalive);
        if (!Settings.keepAlive(this)) return;
        if (NeniofService.running)
            ui.postDelayed(keepalive, Settings.kaEveryMs(this));
        else measurePing();   /* пока не подключены — просто меряем */
    }

    /* ── режим пинга и диалоги ──────────────────────────────────── */

    private void pickPingMode() {
        // Copies the mode names into a fresh array before handing them to the dialog.
        String[] names = new String[Settings.PING_MODE_NAMES.length];
        for (int i = 0; i < names.length; i++) names[i] = Settings.PING_MODE_NAMES[i];
        new AlertDialog.Builder(this)
            .setTitle("Режим проверки")
            .setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Settings.put(MainActivity.this, Settings.PING_MODE, which);
                    // This picker only switches keepalive on for PING_KEEPALIVE. It leaves the
                    // flag unchanged for other modes.
                    if (which == Settings.PING_KEEPALIVE) {
                        Settings.put(MainActivity.this, Settings.KEEPALIVE, true);
                        startKeepalive();
                    }
                    measurePing();
                    render();
                } })
            .show();
    }

    /** добавить extra-конфиг панели Xray (JSON или массив JSON) */
    private void showAddExtra() {
        // The hint shows the expected JSON shape. A clipboard starting with "{" or "[" after
        // trimming is pre-filled into the field.
        final EditText input = textInput("{\"outbounds\":[{\"protocol\":\"vless\",…}]}");
        input.setMinLines(4);
        /* если в буфере уже лежит JSON — подставим сразу */
        String clip = clipText();
        if (clip.trim().startsWith("{") || clip.trim().startsWith("["))
            input.setText(clip);
        FrameLayout h = new FrameLayout(this);
        int pad = Ui.dp(this, 18);
        h.setPadding(pad, Ui.dp(this, 6), pad, 0);
        h.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setTitle("Extra-конфиг Xray")
            .setMessage("Вставьте JSON-конфиг панели (или массив конфигов). "
                + "Приложение возьмёт из него сервер, DNS и правила маршрутизации.")
            .setView(h)
            .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    addExtra(input.getText().toString()); } })
            .setNeutralButton("Из буфера", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    addExtra(clipText()); } })
            .setNegativeButton("Отмена", null).show();
    }

    private void addExtra(String raw) {
        // Blank input stops with "Пусто" before parsing.
        if (raw == null || raw.trim().isEmpty()) { toast("Пусто"); return; }
        List<Profile> ps = Profile.parseSubscription(raw.trim());
        if (ps.isEmpty()) {
            // When nothing parses, stubReason may explain why the panel response yielded no
            // config, and that reason is shown instead of the generic message.
            String why = Profile.stubReason(raw);
            toast(why.isEmpty() ? "Конфиг не распознан" : "Панель: " + why);
            return;
        }
        // Profiles are stored with an empty sub URL, so they appear among manual keys. Zero added
        // is reported as the configs already existing.
        int added = Profile.addSub(this, ps, "", false);
        toast(added > 0 ? "Добавлено конфигов: " + added : "Такие конфиги уже есть");
        switchTab(TAB_SERVERS);
    }

    /* ── HWID устройства ────────────────────────────────────────── */

    private void showHwid() {
        new AlertDialog.Builder(this)
            .setTitle("ID устройства (HWID)")
            .setMessage(Sub.hwid(this) + "\n\n"
                + "Панель считает устройства по этому ID. Если в боте панели "
                + "виден другой ID — вставьте его кнопкой «Изменить».")
            .setPositiveButton("Копировать", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    copy(Sub.hwid(MainActivity.this));
                    toast("HWID скопирован"); } })
            .setNeutralButton("Изменить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { editHwid(); } })
            .setNegativeButton("Закрыть", null).show();
    }

    private void editHwid() {
        final EditText input = textInput("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX");
        input.setText(Sub.hwid(this));
        LinearLayout col = Ui.col(this);
        int pad = Ui.dp(this, 18);
        col.setPadding(pad, Ui.dp(this, 4), pad, 0);
        col.addView(hintCard("ID устройства",
            "Вставьте тот же HWID, что показывает бот/панель подписки. "
          + "Пустое поле — вернуть автоматический ID."));
        col.addView(Ui.spacer(this, 12));
        col.addView(input);
        new AlertDialog.Builder(this)
            .setTitle("HWID")
            .setView(col)
            .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The trimmed text is passed on as entered, including an empty string, which
                    // the hint card describes as restoring the automatic ID.
                    String v = input.getText().toString().trim();
                    Sub.setHwid(MainActivity.this, v);
                    toast("HWID: " + Sub.hwidShort(MainActivity.this));
                    render(); } })
            .setNeutralButton("Сбросить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Sub.resetHwid(MainActivity.this);
                    toast("HWID сброшен: " + Sub.hwidShort(MainActivity.this));
                    render(); } })
            .setNegativeButton("Отмена", null).show();
    }

    /* ══════════════════════════  ПОДПИСКИ  ══════════════════════════ */

    /** диалог добавления: ссылка + кнопки «из буфера» и быстрые хосты */
    private void showAddSub() {
        final EditText input = textInput("https://sub.example.com/TOKEN");
        String clip = clipText();
        // A subscription link already on the clipboard is pre-filled, trimmed.
        if (isSubLink(clip)) input.setText(clip.trim());

        LinearLayout col = Ui.col(this);
        int pad = Ui.dp(this, 18);
        col.setPadding(pad, Ui.dp(this, 2), pad, 0);
        col.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final TextView hint = Ui.text(this, "", 10.5f, Ui.DIM, false);
        hint.setPadding(Ui.dp(this, 2), Ui.dp(this, 9), Ui.dp(this, 2), 0);
        col.addView(hint);

        /* подсказка под полем обновляется при каждом изменении ввода */
        final Runnable refresh = new Runnable() { public void run() {
            // Three hint states: an empty field gives a dim prompt, an accepted scheme gives mint
            // text naming the host, and anything else gives an amber warning.
            String t = input.getText().toString().trim();
            if (t.isEmpty()) {
                hint.setTextColor(Ui.DIM);
                hint.setText("Вставьте ссылку подписки — серверы подтянутся сразу.");
            } else if (isSubLink(t)) {
                hint.setTextColor(Ui.MINT);
                hint.setText("Подписка · " + Sub.host(t) + " — нажмите «Добавить»");
            } else {
                hint.setTextColor(Ui.AMBER);
                hint.setText("Ссылка должна начинаться с http:// или https://");
            } } };
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Runs once before any typing so the hint matches the pre-filled text.
        refresh.run();

        /* быстрые кнопки */
        LinearLayout quick = Ui.row(this);
        quick.setPadding(0, Ui.dp(this, 12), 0, 0);
        quick.addView(quickChip("ВСТАВИТЬ", Ui.ACCENT,
                new View.OnClickListener() { public void onClick(View v) {
            // Pastes the trimmed clipboard and moves the cursor to the end. An empty clipboard
            // only produces a toast.
            String c = clipText();
            if (c.trim().isEmpty()) { toast("Буфер пуст"); return; }
            input.setText(c.trim());
            input.setSelection(input.getText().length()); } }));
        quick.addView(Ui.vspace(this, 8));
        quick.addView(quickChip("ОЧИСТИТЬ", Ui.MUTED,
                new View.OnClickListener() { public void onClick(View v) {
            input.setText(""); } }));
        col.addView(quick);

        /* недавние подписки */
        List<Sub> recent = Sub.list(this);
        if (!recent.isEmpty()) {
            TextView hr = Ui.label(this, "НЕДАВНИЕ", 9.5f, Ui.DIM);
            hr.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
            col.addView(hr);
            LinearLayout rrow = Ui.row(this);
            // Offers at most the first three stored subscriptions as chips that copy their URL
            // into the field.
            for (int i = 0; i < recent.size() && i < 3; i++) {
                final Sub s = recent.get(i);
                if (i > 0) rrow.addView(Ui.vspace(this, 8));
                rrow.addView(quickChip(Sub.host(s.url).toUpperCase(),
                        Ui.MUTED, new View.OnClickListener() {
                    public void onClick(View v) {
                        input.setText(s.url);
                        input.setSelection(input.getText().length()); } }));
            }
            col.addView(rrow);
        }

        new AlertDialog.Builder(this)
            .setTitle("Добавить подписку")
            .setView(col)
            .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    addSub(input.getText().toString().trim()); } })
            .setNegativeButton("Отмена", null).show();
    }

    private TextView quickChip(String text, int color, View.OnClickListener l) {
        TextView t = Ui.text(this, text, 10.5f, color, true);
        t.setLetterSpacing(0.10f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 13), Ui.dp(this, 9),
                     Ui.dp(this, 13), Ui.dp(this, 9));
        // Pill-shaped chip with radius 100. It has no weight, so it takes only its text's width
        // unlike smallButton.
        Ui.pressable(t, Ui.outline(Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.3f), 0.90f),
            Ui.alpha(color, 0.50f), Ui.alpha(color, 0.12f), 100, 1.2f, this), 100, this);
        t.setOnClickListener(l);
        return t;
    }

    private boolean isSubLink(String s) {
        if (s == null) return false;
        String t = s.trim();
        return t.startsWith("http://") || t.startsWith("https://")
            || t.startsWith("sub://");
    }

    private void addFromClipboard() {
        String c = clipText().trim();
        // Without a subscription link on the clipboard, the user is told and the manual dialog
        // opens.
        if (isSubLink(c)) addSub(c);
        else { toast("В буфере нет ссылки подписки"); showAddSub(); }
    }

    private void addSub(String url) {
        if (url == null || url.trim().isEmpty()) return;
        // The subscription is registered before downloading, so it stays listed even if the load
        // fails. switchTab renders it at once while syncOne is still working.
        Sub s = Sub.addOrUpdate(this, url.trim(), null);
        toast("Загружаю подписку…");
        syncOne(s);
        switchTab(TAB_SERVERS);
    }

    /** скачать и обновить один источник */
    private void syncOne(final Sub s) {
        new Thread(new Runnable() { public void run() {
            try {
                // On success the profiles are stored against this subscription's URL and the count
                // is toasted. On failure the subscription is marked with a count of 0 and the
                // shortened error.
                List<Profile> fresh = Sub.load(MainActivity.this, s);
                final int n = Profile.addSub(MainActivity.this, fresh, s.url, true);
                ui.post(new Runnable() { public void run() {
                    toast("Подписка: " + n + " серверов");
                    render(); } });
            } catch (final Exception e) {
                Sub.touch(MainActivity.this, s.url, 0, shortMsg(e));
                ui.post(new Runnable() { public void run() {
                    toast("Ошибка подписки: " + shortMsg(e));
                    render(); } });
            }
        } }, "sub-sync").start();
    }

    /** обновить все источники (при входе и по кнопке) */
    private void syncAll(boolean silent) {
        // Starts one thread per subscription, so downloads run in parallel. silent suppresses only
        // the toasts, not the updates.
        List<Sub> all = Sub.list(this);
        if (all.isEmpty()) { if (!silent) toast("Подписок пока нет"); return; }
        if (!silent) toast("Обновляю подписки…");
        for (final Sub s : all) new Thread(new Runnable() { public void run() {
            try {
                List<Profile> fresh = Sub.load(MainActivity.this, s);
                Profile.addSub(MainActivity.this, fresh, s.url, true);
            } catch (Exception e) {
                // Unlike syncOne, a failed download here records the currently stored server
                // count, so the count shown does not drop to zero.
                Sub.touch(MainActivity.this, s.url,
                    Sub.countSub(MainActivity.this, s.url), shortMsg(e));
            }
            // After each subscription finishes, the servers tab is rebuilt if it is shown.
            // Otherwise only the stats are refreshed.
            ui.post(new Runnable() { public void run() {
                if (tab == TAB_SERVERS) render(); else renderStats(); } });
        } }, "sub-sync").start();
    }

    private void confirmRemoveSub(final Sub s) {
        new AlertDialog.Builder(this)
            .setTitle("Удалить подписку?")
            .setMessage(s.name + "\nСерверы этой подписки будут удалены.")
            .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Sub.remove is keyed by URL. The dialog text states the subscription's
                    // servers go with it.
                    Sub.remove(MainActivity.this, s.url); render(); } })
            .setNegativeButton("Отмена", null).show();
    }

    private void showAddServer() {
        final EditText input = textInput("vless://… / vmess://… / trojan://… / ss://…");
        input.setMinLines(3);
        // The clipboard is pre-filled unconditionally, empty when nothing readable is there.
        input.setText(clipText());
        FrameLayout h = new FrameLayout(this);
        int pad = Ui.dp(this, 18);
        h.setPadding(pad, Ui.dp(this, 6), pad, 0);
        h.addView(input, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setTitle("Добавить сервер")
            .setView(h)
            .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { addFromText(input.getText().toString()); } })
            .setNeutralButton("Из буфера", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { addFromText(clipText()); } })
            .setNegativeButton("Отмена", null).show();
    }

    private EditText textInput(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(Ui.DIM);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(13);
        // Multi-line text input with hint, colors and a rounded stroked background. It is shared
        // by the key, subscription, JSON and HWID dialogs.
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                       | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.setBackground(Ui.roundStroke(Ui.CARD2, 14, Ui.STROKE, 1, this));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return e;
    }

    private void addFromText(String s) {
        if (s == null || s.trim().isEmpty()) { toast("Пусто"); return; }
        String t = s.trim();
        // Subscription links are checked first; an http link that parses as a proxy key stays a key.
        if (isSubLink(t) && Profile.parse(t) == null) { addSub(t); return; }
        // Anything that is not a pure subscription link goes to the list parser. The result is
        // stored with an empty sub URL as manual keys.
        List<Profile> ps = Profile.parseSubscription(t);
        if (ps.isEmpty()) { toast("Ссылка не распознана"); return; }
        int added = Profile.addSub(this, ps, "", false);
        toast("Добавлено серверов: " + added);
        switchTab(TAB_SERVERS);
    }

    private String clipText() {
        try {
            // Returns the first clip item coerced to text, or an empty string when there is no
            // clip or reading fails. Callers therefore never receive null.
            ClipData cd = ((ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            CharSequence t = cd.getItemAt(0).coerceToText(this);
            return t == null ? "" : t.toString();
        } catch (Exception e) { return ""; }
    }

    private void copy(String text) {
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("neniof", text));
        } catch (Exception ignored) {}
    }

    private void showLogs() {
        TextView tv = new TextView(this);
        // Empty logs show a placeholder in a scrollable monospace view.
        tv.setText(Logs.dump().isEmpty() ? "Логов пока нет" : Logs.dump());
        tv.setTextSize(10.5f);
        tv.setTextColor(Ui.MUTED);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                      Ui.dp(this, 14), Ui.dp(this, 12));
        ScrollView sc = new ScrollView(this);
        sc.addView(tv);
        new AlertDialog.Builder(this)
            .setTitle("Логи ядра")
            .setView(sc)
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("Очистить", new DialogInterface.OnClickListener() {
                // Clearing here does not re-render, so the settings log row keeps its old subtitle
                // until the next render.
                public void onClick(DialogInterface d, int w) { Logs.clear(); } })
            .show();
    }

    /**
     * Callback for chooseOption that receives the tapped index.
     */
    private interface Pick { void pick(int which); }

    private void chooseOption(String title, String[] items, int checked, final Pick pick) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // The dialog is dismissed before the callback, so the callback's render
                    // happens with the dialog gone.
                    d.dismiss(); pick.pick(which); }
            })
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * Short toast used for every user message in this activity.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private static String shortMsg(Throwable e) {
        String m = e.getMessage();
        // Uses the exception's message, or its simple class name when the message is null or
        // blank, cut to 90 characters. A bare timeout exception becomes its class name.
        if (m == null || m.trim().isEmpty()) m = e.getClass().getSimpleName();
        return m.length() > 90 ? m.substring(0, 90) : m;
    }

    static String when(long ts) {
        // Zero or negative timestamps mean never synced. For example, 90 s ago gives "1 мин назад"
        // and 7,200,000 ms gives "2 ч назад".
        if (ts <= 0) return "никогда";
        long d = System.currentTimeMillis() - ts;
        if (d < 60_000) return "только что";
        if (d < 3_600_000) return (d / 60_000) + " мин назад";
        if (d < 86_400_000) return (d / 3_600_000) + " ч назад";
        return (d / 86_400_000) + " дн назад";
    }

    static String fmt(long b) {
        // Binary steps of 1024. For example, 1536 gives "1.5 КБ" and 3,221,225,472 gives "3.00
        // ГБ". String.format uses the default locale, so the decimal separator follows the device
        // language.
        if (b < 1024) return b + " Б";
        double k = b / 1024.0; if (k < 1024) return String.format("%.1f КБ", k);
        double m = k / 1024.0; if (m < 1024) return String.format("%.1f МБ", m);
        return String.format("%.2f ГБ", m / 1024.0);
    }

    @Override public void onState() {
        // The keepalive chain runs only while connected, so it starts when the tunnel comes up.
        if (NeniofService.running && !wasRunning) startKeepalive();
        // Remembers the last seen state so the next callback can detect the off-to-on edge.
        wasRunning = NeniofService.running;
        renderStats();
    }

    /**
     * Last running value seen by onState. It starts false, so the first callback with a running
     * tunnel arms keepalive.
     */
    private boolean wasRunning;
}
