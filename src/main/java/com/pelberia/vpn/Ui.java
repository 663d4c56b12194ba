/*
 * Shared visual toolkit for the app: color constants, dp conversion, factories for rows, columns,
 * text, buttons and background drawables, motion helpers, and a set of custom-drawn View
 * subclasses. The accent pair ACCENT/ACCENT2 is mutable, so applyAccent should run before screens
 * are built. Drawables and the views that copy ACCENT at construction keep the old color. Views
 * that read ACCENT inside onDraw pick up a change on their next redraw. Motion helpers and Breath
 * check ANIM and snap to their end state when it is false. Several views post their own Runnable
 * loops on the view's handler, start them on attach and remove them on detach.
 */
package com.pelberia.vpn;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

/** UI kit + color tokens + view factory. */
final class Ui {

  // ── Surfaces (dark, layered, not flat) ──
  static final int BG = 0xFF0A0806;       // near-black canvas
  static final int BG2 = 0xFF14100A;      // gradient tail
  static final int BG3 = 0xFF1B1610;      // lifted glass tint
  static final int CARD = 0xFF17120C;     // card
  static final int CARD2 = 0xFF201A12;    // raised
  static final int CARD3 = 0xFF2A2118;    // pressed / lifted
  /**
   * Hairline stroke: a warm off-white at low alpha (0x26), so it lightens whatever surface it sits
   * on instead of painting a solid line.
   */
  static final int STROKE = 0x26FFE9CC;   // hairline
  /**
   * Same tint as STROKE at a lower alpha (0x14). glass and card use it for their 1px borders.
   */
  static final int STROKE_SOFT = 0x14FFE9CC;
  static final int TEXT = 0xFFF8F4EC;
  static final int MUTED = 0xFFA79B87;
  static final int DIM = 0xFF6E6353;

  // ── Accent: one vivid hero accent per theme. ──
  // Active accent is mutable so it can be switched at runtime.
  static int ACCENT = 0xFFFFB84D;   // GOLD
  /**
   * Secondary accent that setAccent always assigns together with ACCENT. neon, the gradient fills
   * and several views read it as the second stop after ACCENT.
   */
  static int ACCENT2 = 0xFFFF8A3D;  // EMBER
  static final int LIME = 0xFFA8FF6B;
  static final int AMBER = 0xFFFFC46B;
  static final int RED = 0xFFFF6B6B;

  // ── Theme palette ──
  static final int GOLD = 0xFFFFB84D;
  static final int MINT = 0xFF3BE8C0;
  static final int CYAN = 0xFF5BD7FF;
  static final int VIOLET = 0xFFA970FF;
  static final int PINK = 0xFFFF7AC6;
  static final int ORANGE = 0xFFFF9A5C;
  static final int EMBER = 0xFFFF8A3D;
  static final int BLUE = 0xFF6E8CFF;

  /**
   * Global motion switch. When false, enter, pop, slideIn, flash and Breath.start apply the final
   * alpha, translation or scale at once instead of animating.
   */
  static boolean ANIM = true;

  /**
   * Eight entries, read only through palette(i), which wraps any index into this range.
   */
  static final int[] PALETTE = { GOLD, AMBER, ORANGE, EMBER, PINK, LIME, CYAN, VIOLET };

  /** Apply a palette to the hero accent pair. */
  static void setAccent(int hero, int aux) { ACCENT = hero; ACCENT2 = aux; }

  /** Read the saved theme palette id and apply it. */
  static void applyAccent(Context c) {
    // Default 0 and any id other than 1, 2 or 3 fall to the default arm, so an unknown stored
    // value still yields the gold/ember pair.
    int id = Settings.i(c, Settings.ACCENT, 0);
    switch (id) {
      case 1: setAccent(VIOLET, BLUE); break;     // Violet
      case 2: setAccent(MINT, CYAN); break;       // Mint
      case 3: setAccent(BLUE, VIOLET); break;     // Blue
      default: setAccent(GOLD, EMBER); break;     // Amber
    }
  }

  /** Pure alpha on a color: a=0 → invisible, a=1 → opaque. */
  static int alpha(int c, float a) {
    // The input's own alpha byte is discarded, not multiplied: only RGB is kept. For example,
    // alpha(0x80FFB84D, 1f) gives fully opaque 0xFFFFB84D.
    int v = c & 0x00FFFFFF;
    // a is clamped to [0,1] and then scaled to 0..255 with rounding. alpha(GOLD, 0.5f) →
    // round(127.5)=128=0x80 → 0x80FFB84D.
    return (Math.round(Math.max(0, Math.min(1, a)) * 255) << 24) | v;
  }

  static Typeface tf(Context c, int style) {
    // Font selection is by family name plus the style constant (for example Typeface.NORMAL or
    // Typeface.BOLD); the Context is not consulted.
    return Typeface.create("sans-serif", style);
  }

  static Typeface tfMedium(Context c) {
    // Medium weight comes from the "sans-serif-medium" family name rather than a style flag.
    return Typeface.create("sans-serif-medium", Typeface.NORMAL);
  }

  static int dp(Context c, float v) {
    // Rounds to whole pixels for sizes and padding. At density 2.75, 1dp → 2.75 → 3px and 5dp →
    // 13.75 → 14px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  static float dpf(Context c, float v) {
    // Unrounded variant, used where fractional pixels matter: corner radii, stroke widths and
    // translations.
    return v * c.getResources().getDisplayMetrics().density;
  }

  static LinearLayout row(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    // Children are centered vertically, so icons and text of different heights line up on one
    // axis.
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  static LinearLayout col(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  static GradientDrawable round(int color, float radiusDp, Context c) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    // The radius is given in dp and converted here, so callers pass design units, not pixels.
    d.setCornerRadius(dpf(c, radiusDp));
    return d;
  }

  static GradientDrawable roundStroke(int fill, float radiusDp, int stroke, int strokeDp, Context c) {
    GradientDrawable d = round(fill, radiusDp, c);
    // The stroke width goes through dp and is rounded to whole pixels, while the radius stays
    // fractional.
    d.setStroke(dp(c, strokeDp), stroke);
    return d;
  }

  static GradientDrawable gradient(int c1, int c2, float radiusDp, Context c) {
    // Runs the colors horizontally, c1 at the left edge and c2 at the right.
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {c1, c2});
    d.setCornerRadius(dpf(c, radiusDp));
    return d;
  }

  static void touchable(View v, Drawable base, float radiusDp, Context c) {
    // No mask is passed, so RippleDrawable bounds the ripple by the content drawable's shape; the
    // white ripple is at alpha 0x33.
    v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), base, null));
  }

  /** Linear blend of two colors' RGB, t in [0..1]; the result is opaque. */
  static int mix(int c1, int c2, float t) {
    // t is clamped first, so values outside [0,1] return c1 or c2 rather than extrapolating.
    t = Math.max(0f, Math.min(1f, t));
    // Each channel is interpolated on its own and truncated by the int cast. Input alpha is
    // ignored. mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5 → 127 per channel → 0xFF7F7F7F.
    int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
    int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
    int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  /** Vertical gradient (top→bottom) drawable with corner radius. */
  static GradientDrawable vgrad(int top, int bottom, float radiusDp, Context c) {
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
    d.setCornerRadius(dpf(c, radiusDp));
    return d;
  }

  /** Glassmorphism fill: soft white wash → faint, with a thin hairline stroke. */
  static GradientDrawable glass(float radiusDp, Context c) {
    // A white wash that fades from alpha 0x1C at the top to 0x08 at the bottom, so the layer below
    // shows through more toward the bottom.
    GradientDrawable d = vgrad(0x1CFFFFFF, 0x08FFFFFF, radiusDp, c);
    // max(1, …) keeps the hairline at least one pixel wide even where 1dp would round to 0.
    d.setStroke(Math.max(1, dp(c, 1)), STROKE_SOFT);
    return d;
  }

  /** Glass tinted with an accent (for status cards). */
  static GradientDrawable glassAccent(float radiusDp, Context c, int color) {
    // Fill runs from 20% to 5% of the accent; the border uses 45%, so the card outline reads
    // stronger than its body.
    GradientDrawable d = vgrad(alpha(color, 0.20f), alpha(color, 0.05f), radiusDp, c);
    d.setStroke(Math.max(1, dp(c, 1)), alpha(color, 0.45f));
    return d;
  }

  /** Composite an ARGB top color over a base; the result is opaque. */
  static int over(int base, int top) {
    // Straight-alpha source-over blend, computed per channel. The base's alpha is ignored and the
    // result is forced opaque.
    float a = ((top >>> 24) & 0xFF) / 255f;
    // Example: over(BG2, alpha(GOLD, 0.13f)) gives top alpha 33 and a ≈ 0.129. The red channel is
    // 255·0.129 + 20·0.871 ≈ 50.4, which truncates to 50.
    return (0xFF << 24)
      | ((int) (((top >> 16) & 0xFF) * a + ((base >> 16) & 0xFF) * (1 - a)) << 16)
      | ((int) (((top >> 8) & 0xFF) * a + ((base >> 8) & 0xFF) * (1 - a)) << 8)
      | (int) ((top & 0xFF) * a + (base & 0xFF) * (1 - a));
  }

  /** Outline button: gradient ring around a tinted inner fill composited over BG2. */
  static Drawable outline(int c1, int c2, int glowColor, float radiusDp, float glowDp, Context c) {
    // The ring layer fills the whole bounds with the c1→c2 gradient. Only its border strip stays
    // visible once the inner layer covers the middle.
    GradientDrawable ring = gradient(c1, c2, radiusDp, c);
    // The inner fill is made opaque by compositing over BG2, so none of the ring gradient bleeds
    // through. Its radius shrinks by glowDp so the inner and outer curves stay concentric.
    GradientDrawable hole = round(over(BG2, glowColor), Math.max(0, radiusDp - glowDp), c);
    LayerDrawable l = new LayerDrawable(new Drawable[] {ring, hole});
    // Inset in whole pixels, at least 1. For button's 1.3dp at density 3, dp gives round(3.9) =
    // 4px of visible rim.
    int m = Math.max(1, dp(c, glowDp));
    l.setLayerInset(1, m, m, m, m);
    return l;
  }

  /** Outlined button with a gradient rim and press feedback. */
  static TextView button(Context c, String text, int a, float radiusDp, float textSize) {
    TextView b = text(c, text, textSize, a, true);
    b.setLetterSpacing(0.1f);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(c, 14), dp(c, 11), dp(c, 14), dp(c, 11));
    // Rim gradient runs from the color lightened 25% toward white at 95% alpha, down to the color
    // at 55%. The inner fill is the color at 13% over BG2. The result goes through pressable for
    // ripple and scale feedback.
    pressable(b, outline(alpha(mix(a, 0xFFFFFFFF, 0.25f), 0.95f), alpha(a, 0.55f), alpha(a, 0.13f), radiusDp, 1.3f, c), radiusDp, c);
    return b;
  }

  /** Palette color by stable index (wraps). */
  static int palette(int i) { return PALETTE[Math.abs(i) % PALETTE.length]; }

  /** Neon button: dark tinted glass + multi-layer border. */
  static Drawable buttonBg(int tint, float radiusDp, Context c) {
    // Three layers are stacked in order: a vertical tint fill (26% → 7%), an accent border at 60%,
    // then a faint white hairline.
    GradientDrawable fill = vgrad(alpha(tint, 0.26f), alpha(tint, 0.07f), radiusDp, c);
    GradientDrawable neon = new GradientDrawable();
    neon.setColor(0x00000000);
    neon.setCornerRadius(dpf(c, radiusDp));
    neon.setStroke(Math.max(1, dp(c, 1)), alpha(tint, 0.6f));
    GradientDrawable inner = new GradientDrawable();
    inner.setColor(0x00000000);
    // The third layer has no inset, so it shares the same bounds as the second. Only its corner
    // radius, 2dp smaller, sets the two borders apart, and only at the corners.
    inner.setCornerRadius(dpf(c, Math.max(0, radiusDp - 2)));
    inner.setStroke(Math.max(1, dp(c, 1)), 0x1AFFFFFF);
    return new LayerDrawable(new Drawable[] {fill, neon, inner});
  }

  /** Tinted fill layered under a glowing gradient rim (StrokeDrawable). */
  static Drawable neon(int tint, float radiusDp, Context c, boolean bright) {
    // When the tint equals the live ACCENT, the rim ends in ACCENT2. Any other tint pairs with
    // itself lightened 40% toward white.
    int c2 = (tint == ACCENT) ? ACCENT2 : mix(tint, 0xFFFFFFFF, 0.4f);
    // bright doubles the fill opacity (32%→10% instead of 16%→4%). The rim is a StrokeDrawable
    // 1.4dp wide with a 5dp glow.
    return new LayerDrawable(new Drawable[] {
      vgrad(alpha(tint, bright ? 0.32f : 0.16f), alpha(tint, bright ? 0.10f : 0.04f), radiusDp, c),
      new StrokeDrawable(c, alpha(tint, 0.95f), alpha(c2, 0.90f), radiusDp, 1.4f, 5f)
    });
  }

  /* ── Motion helpers ── */

  /** Fade + rise on a view entering, after delayMs. */
  static void enter(View v, int delayMs, float riseDp) {
    // With animation off, the final state is still written, so a view left faded or shifted by an
    // earlier call does not stay hidden.
    if (!ANIM) { v.setAlpha(1f); v.setTranslationY(0f); return; }
    v.setAlpha(0f);
    // Starts fully transparent and riseDp below its resting place, then eases up to 0 over 460ms.
    v.setTranslationY(dpf(v.getContext(), riseDp));
    v.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(460).setInterpolator(new DecelerateInterpolator(1.8f)).start();
  }

  /** Reveal all visible children of a container in a cascade. */
  static void cascade(ViewGroup g, int stepMs, int maxMs) {
    // Delay is index × stepMs, capped at maxMs. With stepMs 40 and maxMs 200, child 0 starts at 0,
    // child 3 at 120 and child 7 at 200.
    int n = g.getChildCount();
    for (int i = 0; i < n; i++) {
      View v = g.getChildAt(i);
      // Indexes count hidden children too, so a gone child leaves a gap in the timing. Hidden
      // children are not touched at all.
      if (v.getVisibility() == View.VISIBLE) enter(v, Math.min(maxMs, i * stepMs), 16f);
    }
  }

  /** Subtle pop-in (scale 0.86→1) with slight overshoot. */
  static void pop(View v, int delayMs) {
    if (!ANIM) { v.setScaleX(1); v.setScaleY(1); return; }
    // Scale starts at 0.86. The overshoot tension of 2.1 carries it briefly past 1 before it
    // settles.
    v.setScaleX(0.86f); v.setScaleY(0.86f);
    v.animate().scaleX(1f).scaleY(1f).setStartDelay(delayMs).setDuration(440).setInterpolator(new OvershootInterpolator(2.1f)).start();
  }

  /** Slide a view in horizontally with a fade (for side rails / panels). */
  static void slideIn(View v, float fromDx, int delayMs) {
    if (!ANIM) { v.setAlpha(1f); v.setTranslationX(0f); return; }
    // fromDx is in dp; a negative value slides in from the left, a positive one from the right.
    v.setAlpha(0f); v.setTranslationX(dpf(v.getContext(), fromDx));
    v.animate().alpha(1f).translationX(0f).setStartDelay(delayMs).setDuration(300).setInterpolator(new DecelerateInterpolator(1.6f)).start();
  }

  /** Tiny scale punch on a tappable, then set its text color. */
  static void flash(View v, final int brightColor) {
    // Without animation, only the text color changes; scale is left as it is.
    if (!ANIM) {
      if (v instanceof TextView) ((TextView) v).setTextColor(brightColor);
      return;
    }
    // Cancelling first stops a running press-scale or earlier punch, so the new one always starts
    // from 0.94.
    v.animate().cancel();
    v.setScaleX(0.94f); v.setScaleY(0.94f);
    v.animate().scaleX(1f).scaleY(1f).setDuration(420).setInterpolator(new OvershootInterpolator(2.6f)).start();
    // The text color is applied immediately, not animated, and only when the view is a TextView.
    if (v instanceof TextView) ((TextView) v).setTextColor(brightColor);
  }

  /** Thin accent bar used as a section/panel divider. */
  static View accentBar(Context c, int widthDp, int heightDp) {
    View bar = new View(c);
    // ACCENT is read when the bar is built, so an existing bar keeps its color after a theme
    // switch. The gradient fades from solid accent at the left to transparent at the right.
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {ACCENT, alpha(ACCENT, 0f)});
    // A radius equal to the full height is at least half the height, so the ends come out fully
    // round.
    g.setCornerRadius(dpf(c, heightDp));
    bar.setBackground(g);
    bar.setLayoutParams(new LinearLayout.LayoutParams(dp(c, widthDp), dp(c, heightDp)));
    return bar;
  }

  /** Touch feedback: press-scale-down + an accent ripple. */
  static void pressable(final View v, Drawable base, float radiusDp, Context c) {
    // Opaque mask whose only job is to clip the ripple to the same rounded rectangle as the
    // background.
    final GradientDrawable mask = new GradientDrawable();
    mask.setColor(0xFFFFFFFF);
    mask.setCornerRadius(dpf(c, radiusDp));
    // The ripple color is ACCENT at 30%, read at call time.
    v.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(ACCENT, 0.30f)), base, mask));
    // Clickable and focusable are required for the ripple's pressed state and for click delivery.
    v.setClickable(true);
    v.setFocusable(true);
    // Every branch returns false, so the view's own touch handling still runs. Clicks, long
    // presses and the ripple work alongside the scale effect.
    v.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            // Cancelling the in-flight scale keeps a quick down/up/down from leaving two
            // animations competing for scaleX/scaleY.
            view.animate().cancel();
            // Presses down to 96.6% in 80ms. The release returns to 1 over 140ms, a little slower,
            // so the rebound is visible.
            view.animate().scaleX(0.966f).scaleY(0.966f).setDuration(80).start();
            // Honor the haptics preference.
            if (Settings.haptic(c)) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return false;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            view.animate().cancel();
            // CANCEL shares this path, so a finger that slides off still restores full scale.
            view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            return false;
        }
        return false;
      }
    });
  }

  static LinearLayout card(Context c, float radiusDp) {
    LinearLayout l = col(c);
    // Same white-wash approach as glass, but fainter (0x14 → 0x06), so cards sit one step below
    // glass panels.
    GradientDrawable d = vgrad(0x14FFFFFF, 0x06FFFFFF, radiusDp, c);
    d.setStroke(Math.max(1, dp(c, 1)), STROKE_SOFT);
    l.setBackground(d);
    // The elevation shadow follows the outline of the GradientDrawable background, so it keeps the
    // rounded corners.
    l.setElevation(dpf(c, 3));
    return l;
  }

  /** Tiny rounded pill badge, colored by tone. */
  static TextView chip(Context c, String text, int tone) {
    // Medium weight, 10.5sp; the text takes the tone color at full strength, and the background is
    // the same tone at 14%.
    TextView t = text(c, text, 10.5f, tone, true);
    t.setLetterSpacing(0.1f);
    t.setPadding(dp(c, 9), dp(c, 4), dp(c, 9), dp(c, 4));
    // A radius of 100dp exceeds half of any ordinary chip's height, so the ends are always
    // semicircles.
    t.setBackground(round(alpha(tone, 0.14f), 100f, c));
    return t;
  }

  /** Accent color for a profile's protocol (matches the ProtoBadge dot). */
  static int protoColor(Profile p) {
    // A null profile becomes an empty string and ends at MUTED. Locale.US lowercasing keeps
    // "VLESS" matching in every device locale, including ones with special case mappings for "i".
    String s = p == null ? "" : p.protocol.toLowerCase(Locale.US);
    if ("vless".equals(s)) return BLUE;
    if ("vmess".equals(s)) return VIOLET;
    if ("trojan".equals(s)) return PINK;
    if ("ss".equals(s) || "shadowsocks".equals(s)) return MINT;
    if ("hysteria".equals(s) || "hysteria2".equals(s)) return AMBER;
    // "socks" and "http" have letters in protoLetter but no color here, so they, like any unknown
    // protocol, get MUTED.
    return MUTED;
  }

  /** Protocol letter for a profile's protocol badge. */
  static String protoLetter(Profile p) {
    // Same normalization as protoColor, so letter and color always agree on which protocol they
    // matched.
    String s = p == null ? "" : p.protocol.toLowerCase(Locale.US);
    if ("vless".equals(s)) return "V";
    if ("vmess".equals(s)) return "M";
    if ("trojan".equals(s)) return "T";
    if ("ss".equals(s) || "shadowsocks".equals(s)) return "S";
    if ("hysteria".equals(s) || "hysteria2".equals(s)) return "H";
    if ("socks".equals(s)) return "K";
    if ("http".equals(s)) return "P";
    // Unrecognized or null protocols show "?".
    return "?";
  }

  static TextView text(Context c, String s, float sp, int color, boolean medium) {
    TextView t = new TextView(c);
    t.setText(s);
    // Size in sp, so text follows the user's font-scale setting while spacing elsewhere is in dp.
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    t.setTypeface(medium ? tfMedium(c) : tf(c, Typeface.NORMAL));
    // Turning off font padding trims the extra space above and below the glyphs, so dp padding
    // around the text is what the layout shows.
    t.setIncludeFontPadding(false);
    return t;
  }

  static TextView label(Context c, String text, float sp, int color) {
    TextView t = text(c, text, sp, color, true);
    // Letter spacing is in ems: 0.12 adds 12% of the text size between letters.
    t.setLetterSpacing(0.12f);
    t.setAllCaps(true);
    return t;
  }

  static View spacer(Context c, int h) {
    View v = new View(c);
    // Fixed 1px width with h dp of height; meant as a vertical gap in a column.
    v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, h)));
    return v;
  }

  /** Horizontal spacer for use inside a row. */
  static View vspace(Context c, int w) {
    View v = new View(c);
    // w dp wide and 1px tall, for gaps between children of a row.
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), 1));
    return v;
  }

  /** LayoutParams shortcuts. */
  static LinearLayout.LayoutParams lp(int w, int h) {
    // Sizes here are raw pixels or MATCH_PARENT/WRAP_CONTENT; callers convert dp themselves
    // through dp().
    return new LinearLayout.LayoutParams(w, h);
  }

  static LinearLayout.LayoutParams lpW(int w) {
    return new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  static LinearLayout.LayoutParams lpFill() {
    // Full width, height wrapping content: the usual shape of a row in a vertical column.
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  static FrameLayout frame(Context c) { return new FrameLayout(c); }

  /* ── Custom graphics ── */

  /** Rounded diagonal-gradient outline with an optional soft glow. */
  static class StrokeDrawable extends Drawable {
    /**
     * A single paint is reused on every draw. Its shader and shadow are set and cleared inside
     * draw, so nothing leaks between frames.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Context ctx;
    private final int[] colors;
    private final float radiusDp;
    private final float strokeDp;
    private final float glowDp;
    StrokeDrawable(Context ctx, int c1, int c2, float radiusDp, float strokeDp, float glowDp) {
      this.ctx = ctx;
      // c1 is repeated at both ends, so the diagonal gradient runs c1 → c2 → c1 and the two
      // opposite corners match.
      colors = new int[] {c1, c2, c1};
      this.radiusDp = radiusDp;
      this.strokeDp = strokeDp;
      this.glowDp = glowDp;
      paint.setStyle(Paint.Style.STROKE);
    }
    @Override public void draw(Canvas c) {
      float w = getBounds().width(), h = getBounds().height();
      // Empty bounds draw nothing and avoid building a zero-sized gradient.
      if (w <= 0 || h <= 0) return;
      // The stroke is at least 1px, so thin rims survive on low-density screens.
      float sw = Math.max(1f, dpf(ctx, strokeDp));
      float half = sw / 2f;
      // A stroke is centered on its path, so an inset of half its width keeps it inside the
      // bounds. The extra 1px leaves room for antialiasing. For a 4px stroke the inset is 3px.
      float inset = 1f + half;
      rect.set(inset, inset, w - inset, h - inset);
      paint.setStrokeWidth(sw);
      // The shader spans the current size from top-left to bottom-right, so it is rebuilt on every
      // draw rather than cached.
      paint.setShader(new LinearGradient(0, 0, w, h, colors, new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
      // The glow is a blur shadow colored with c1 at 60%, with a radius of glowDp.
      if (glowDp > 0) paint.setShadowLayer(dpf(ctx, glowDp), 0, 0, alpha(colors[0], 0.6f));
      // Subtracting half the stroke makes the stroke's outer edge follow the requested radius
      // rather than its centerline.
      float r = Math.max(0f, dpf(ctx, radiusDp) - half);
      c.drawRoundRect(rect, r, r, paint);
      // Clearing the shadow and shader leaves the paint plain for the next frame and for
      // setAlpha/setColorFilter calls.
      paint.clearShadowLayer();
      paint.setShader(null);
    }
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Always reports translucent, since the gradient colors and glow carry partial alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** Spinning arc ring; active = faster + mint. */
  static class RingView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rotation angle in degrees. Only tick() advances it, so the owner must keep calling tick()
     * for the ring to spin.
     */
    private float ang = 0f;
    /**
     * Phase of the glow breathing. onDraw advances it by 0.03 per frame, so the breathing speed
     * follows the redraw rate.
     */
    private float pulse = 0f;
    private boolean active = false;
    private final RectF r = new RectF();
    RingView(Context c) {
      super(c);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeCap(Paint.Cap.ROUND);
      gl.setStyle(Paint.Style.STROKE);
      gl.setStrokeCap(Paint.Cap.ROUND);
      tk.setStyle(Paint.Style.STROKE);
      tk.setStrokeCap(Paint.Cap.ROUND);
    }
    /**
     * The pulse restarts only on a real state change; a repeated call with the same value leaves
     * the breathing phase alone.
     */
    void setActive(boolean a) { if (active != a) pulse = 0f; active = a; invalidate(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      if (w == 0) return;
      float pad = dpf(getContext(), 4);

      // The radius leaves 4dp of padding inside the smaller side, so the stroke and glow are not
      // clipped at the edges.
      float rad = Math.min(w, h) / 2f - pad;
      float cx = w / 2f, cy = h / 2f;
      r.set(cx - rad, cy - rad, cx + rad, cy + rad);
      int hot = active ? MINT : ACCENT;          // mint hub while connected, accent otherwise
      int hot2 = active ? alpha(MINT, 0.30f) : ACCENT2;
      // The sine period is 2π/0.03 ≈ 209 frames per breath.
      pulse += 0.030f;

      // ── Outer soft glow ring ──
      float bpm = (float) Math.sin(pulse) * 0.5f + 0.5f;
      gl.setStrokeWidth(dpf(getContext(), 10f + bpm * 4f));
      gl.setColor(alpha(hot, 0.10f + bpm * 0.10f));
      c.drawCircle(cx, cy, rad, gl);

      // ── Inner hub: subtle radial fill + core ring ──
      RadialGradient hubFill = new RadialGradient(cx, cy, rad,
        new int[] {alpha(hot, 0.10f), 0x00000000}, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      // The hub fades from the active color at 10% in the center to transparent at the rim, drawn
      // just inside the core ring.
      core.setShader(hubFill);
      c.drawCircle(cx, cy, rad - dpf(getContext(), 2), core);
      core.setShader(null);
      p.setStrokeWidth(dpf(getContext(), 2));
      p.setColor(0x1AFFFFFF);
      c.drawCircle(cx, cy, rad, p);

      // ── Tick ring (rotates with the hub) ──
      tk.setStrokeWidth(dpf(getContext(), 1.4f));
      tk.setColor(alpha(hot, active ? 0.30f : 0.16f));
      // 48 ticks at 7.5° steps cover exactly 360°. Every 4th tick is long (5.5dp against 2.6dp),
      // giving 12 long marks.
      for (int i = 0; i < 48; i++) {
        // Ticks turn at a quarter of the arc's speed, and each runs inward from the rim by its own
        // length.
        double an = Math.toRadians(ang * 0.25f + i * 7.5f);
        float len = dpf(getContext(), i % 4 == 0 ? 5.5f : 2.6f);
        c.drawLine((float) (cx + Math.cos(an) * (rad - len)), (float) (cy + Math.sin(an) * (rad - len)),
          (float) (cx + Math.cos(an) * rad), (float) (cy + Math.sin(an) * rad), tk);
      }

      // ── Primary spinning sweep arc (multi-stop, broad) ──
      p.setStrokeWidth(dpf(getContext(), 3.2f));
      // The SweepGradient starts at 0° (the 3 o'clock position) and is not rotated with ang, so
      // the arc moves through fixed color regions as it spins.
      p.setShader(new SweepGradient(cx, cy,
        new int[] {alpha(hot, 0f), hot, alpha(hot2, 0.9f), alpha(hot, 0f)},
        new float[] {0f, 0.18f, 0.62f, 1f}));
      // The arc starts at ang and spans 250° when active or 110° when idle.
      c.drawArc(r, ang, active ? 250f : 110f, false, p);

      // ── Counter-rotating fast micro-arc + leading comet dot ──
      if (active) {
        p.setStrokeWidth(dpf(getContext(), 2f));
        p.setColor(alpha(MINT, 0.55f));
        // Starting angle 120 − 1.4·ang, so this 70° arc turns the opposite way, 1.4× faster than
        // the main arc.
        c.drawArc(r, 120f + (-ang) * 1.4f, 70f, false, p);
      }
      p.setShader(null);

      // Comet head
      double ha = Math.toRadians(ang + (active ? 250f : 110f));
      float hx = (float) (cx + Math.cos(ha) * rad), hy = (float) (cy + Math.sin(ha) * rad);
      // Style is switched to FILL for the dot and back to STROKE afterward, since the rings at the
      // top of the next frame assume a stroke.
      p.setStyle(Paint.Style.FILL);
      p.setColor(alpha(0xFFFFFFFF, active ? 0.95f : 0.55f));
      c.drawCircle(hx, hy, dpf(getContext(), 2.4f), p);
      p.setStyle(Paint.Style.STROKE);
    }
    /**
     * Each call turns 5.5° when active or 2.2° when idle; the modulo keeps the angle in [0,360).
     */
    void tick() { ang = (ang + (active ? 5.5f : 2.2f)) % 360f; invalidate(); }
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
  }

  /* ── Geometric glyph icons (no emoji) ── */

  /** Custom power/line glyph for the connect button. */
  static class PowerIcon extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = TEXT;
    PowerIcon(Context c) { super(c); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); }
    void setColor(int col) { color = col; invalidate(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      // The ring radius is 34% of the smaller side, which leaves room for the stem to rise above
      // it.
      float cx = w / 2, cy = h / 2, r = Math.min(w, h) * 0.34f;
      p.setColor(color);
      p.setStrokeWidth(dpf(getContext(), 2.6f));
      // ring with a gap at the top
      RectF arc = new RectF(cx - r, cy - r, cx + r, cy + r);
      // The arc starts at −58° and sweeps 296°, so the 64° gap runs from 238° to 302°. That gap is
      // centered on 270°, the top of the circle.
      c.drawArc(arc, -58f, 296f, false, p);
      // stem
      p.setStrokeWidth(dpf(getContext(), 2.8f));
      // The stem runs from 1.32r above center down to 0.12r above it, passing through the gap and
      // past the ring.
      c.drawLine(cx, cy - r * 1.32f, cx, cy - r * 0.12f, p);
    }
  }

  /** Soft breathing halo (radial gradient). */
  static class HaloView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Copied from ACCENT when the view is created; only setColor changes it afterward.
     */
    private int color = ACCENT;
    private float t = 0f;
    private final Runnable loop = new Runnable() {
      // Every 70ms t gains 0.05. One sine cycle is 2π/0.05 ≈ 126 steps, roughly 8.8s per breath.
      @Override public void run() { t += 0.05f; invalidate(); postDelayed(this, 70); }
    };
    HaloView(Context c) { super(c); }
    void setColor(int col) { color = col; invalidate(); }
    /**
     * The loop starts on attach and is removed on detach, so a detached halo stops scheduling
     * itself.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(loop); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(loop); super.onDetachedFromWindow(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      if (w == 0) return;
      float pulse = 0.5f + 0.5f * (float) Math.sin(t);          // slow breathing 0..1
      float r = Math.min(w, h) / 2f;
      // The radius breathes between 80% and 90% of half the smaller side. The center alpha rises
      // from 22% to 32% in step with it.
      float rr = r * (0.80f + pulse * 0.10f);
      p.setShader(new RadialGradient(w / 2f, h / 2f, rr,
        new int[] {alpha(color, 0.22f + pulse * 0.10f), alpha(color, 0.06f), 0x00000000},
        new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
      c.drawCircle(w / 2f, h / 2f, rr, p);
      p.setShader(null);
    }
  }

  /** Animated multi-layer atmospheric background: deep vertical gradient + slowly
   *  drifting accent color blobs + soft dust motes.
   *  Internal layer is downscaled and bilinear-upscaled → the blur is free. */
  static class AuraView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); // gradient fills
    private final Paint dust = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Per-mote data for 34 dust motes: normalized position, size factor and twinkle phase.
     */
    private final float[] dx = new float[34], dy = new float[34], dr = new float[34], dph = new float[34];
    private float phase = 0f;
    private Bitmap small;
    private Canvas sc;
    private int sw = 0, sh = 0;
    private boolean light = false;
    private float quality = 1f;   // adaptive: <1 lowers internal res
    private boolean eco = false;  // true: slower refresh
    AuraView(Context ctx) {
      super(ctx);
      // A fixed seed gives every instance, on every run, the same dust layout.
      Random rn = new Random(1234);
      for (int i = 0; i < dx.length; i++) { dx[i] = rn.nextFloat(); dy[i] = rn.nextFloat();
        // Size factors fall in 0.8–2.4 and phases in 0–2π, so motes twinkle out of step with one
        // another.
        dr[i] = 0.8f + rn.nextFloat() * 1.6f; dph[i] = rn.nextFloat() * 6.28f; }
    }
    /** Eco mode runs the animation loop slower. */
    void setEco(boolean e) { if (eco != e) { eco = e; invalidate(); } }
    void setLight(boolean l) { if (light != l) { light = l; invalidate(); } }
    /** 0.5 (chunky/fast) … 1 (crisp). Smaller internal buffer = faster blur. */
    void setQuality(float q) { quality = Math.max(0.5f, Math.min(1f, q)); }
    private final Runnable loop = new Runnable() {
      @Override public void run() {
        // Resetting to 0 keeps the float phase from growing large enough to lose precision in the
        // sine arguments.
        phase += 0.05f; if (phase > 1000f) phase = 0f;        // wrap to keep the phase small
        // While not shown, the loop only polls every 400ms without invalidating, so nothing is
        // drawn off-screen.
        if (!isShown()) { postDelayed(this, 400); return; }   // paused when off-screen
        // Redraws every 220ms in eco mode, otherwise every 120ms.
        invalidate(); postDelayed(this, eco ? 220 : 120);     // ~4.5fps eco, ~8fps full
      }
    };
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(loop); }
    @Override protected void onDetachedFromWindow() {
      removeCallbacks(loop);
      // The buffer is recycled on detach; onDraw allocates a new one if the view is attached and
      // drawn again.
      if (small != null) { small.recycle(); small = null; } // free the low-res buffer
      super.onDetachedFromWindow();
    }
    @Override protected void onWindowVisibilityChanged(int v) {
      super.onWindowVisibilityChanged(v);
      // Removing before reposting keeps repeated visibility events from starting several loops at
      // once.
      removeCallbacks(loop);
      if (v == View.VISIBLE) post(loop);
    }
    @Override protected void onDraw(Canvas out) {
      int w = getWidth(), h = getHeight();
      if (w == 0 || h == 0) return;
      // Internal buffer is 1/6, 1/8 or 1/10 of the view, depending on quality.
      int div = quality >= 1f ? 6 : (quality >= 0.75f ? 8 : 10);
      // Each side of the buffer is at least 40px, so very small views still get a usable buffer.
      int iw = Math.max(40, w / div), ih = Math.max(40, h / div);
      // The bitmap is reallocated only when the computed buffer size changes, for example on
      // resize or a quality change.
      if (small == null || sw != iw || sh != ih) {
        if (small != null) small.recycle();
        small = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        sc = new Canvas(small); sw = iw; sh = ih;
      }
      // All positions below are fractions of the buffer size, so the scene looks the same at every
      // quality level.
      float W = iw, H = ih;
      // Base vertical vault — adapts to dark/light
      int top = light ? 0xFF120E0A : BG;
      int mid = light ? 0xFF1E1710 : BG2;
      p.setShader(new LinearGradient(0, 0, 0, H, new int[] {top, mid, top}, new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
      sc.drawRect(0, 0, W, H, p);
      // Drifting large radial glows.
      float s = (float) Math.sin(phase * 0.7f);
      // The main bloom drifts near the top-right (x 0.80–0.90 of width, y 0.08–0.12 of height)
      // with a radius of 0.78 of the width.
      float bx = 0.85f + s * 0.05f, by = 0.10f + s * 0.02f;
      // primary accent bloom + secondary glows → chromatic depth
      RadialGradient g1 = new RadialGradient(bx * W, by * H, W * 0.78f,
        new int[] {alpha(ACCENT, 0.32f), alpha(ACCENT2, 0.10f), 0x00000000}, new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
      p.setShader(g1); sc.drawCircle(bx * W, by * H, W * 0.78f, p);
      // A mint glow circles near the bottom-left, driven by one cosine, so x and y move together.
      float cx = 0.05f + (float) Math.cos(phase * 0.55f) * 0.05f, cy = 0.92f - (float) Math.cos(phase * 0.55f) * 0.03f;
      RadialGradient g2 = new RadialGradient(cx * W, cy * H, W * 0.72f,
        new int[] {alpha(MINT, 0.20f), 0x00000000}, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      p.setShader(g2); sc.drawCircle(cx * W, cy * H, W * 0.72f, p);
      // A third glow wanders around the middle (x ±18%, y ±8%); the +2.1 offset keeps it out of
      // step with the main bloom.
      float ex = 0.45f + (float) Math.sin(phase * 0.42f + 2.1f) * 0.18f, ey = 0.48f + (float) Math.sin(phase * 0.42f + 2.1f) * 0.08f;
      RadialGradient g3 = new RadialGradient(ex * W, ey * H, W * 0.62f,
        new int[] {alpha(ACCENT2, 0.16f), 0x00000000}, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      p.setShader(g3); sc.drawCircle(ex * W, ey * H, W * 0.62f, p);
      p.setShader(null);
      // Soft twinkling dust
      int dstep = quality >= 1f ? 1 : 2;   // full quality = all motes, otherwise half
      for (int i = 0; i < dx.length; i += dstep) {
        // Twinkle runs from 0.35 to 1; mote alpha therefore ranges from 5% to 23% white.
        float tw = 0.35f + 0.65f * (float) Math.abs(Math.sin(phase * 2.2f + dph[i]));
        dust.setColor(alpha(0xFFFFFFFF, 0.05f + tw * 0.18f));

        // Each mote drifts at most 2% of the buffer size around its seeded position.
        float xx = dx[i] * W + (float) Math.sin(phase * 0.6f + dph[i]) * W * 0.02f;
        float yy = dy[i] * H + (float) Math.cos(phase * 0.5f + dph[i]) * H * 0.02f;
        // Radii fall between 0.4 and 1.2 buffer pixels and are raised to a 0.6 minimum. After
        // upscaling they cover several screen pixels.
        sc.drawCircle(xx, yy, Math.max(0.6f, dr[i] * 0.5f), dust);
      }
      // Bilinear upscale = natural blur
      out.drawBitmap(small, null, new RectF(0, 0, w, h), blit);
    }
  }

  /** Floating bottom-nav capsule: lifted glass shelf + a sliding accent glow that
   *  follows the active tab. */
  static class NavBg extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    /**
     * pos is the glow's current center as a fraction of the width. moveTo sets target to the
     * destination.
     */
    private float pos = 0f, target = 0f;   // 0..1 along the bar
    private int count = 3;
    private int accent = ACCENT;
    NavBg(Context c) { super(c); }
    /**
     * Clamped to at least 1, so the division in moveTo never divides by zero.
     */
    void setCount(int n) { count = Math.max(1, n); invalidate(); }
    void setAccent(int col) { accent = col; invalidate(); }
    void moveTo(int index, boolean animate) {
      // Tab centers sit at (index + 0.5)/count: with 3 tabs, index 1 → 0.5 and index 2 → 0.833.
      final float start = pos; final float end = (index + 0.5f) / count;
      target = end;
      // Without animation the glow jumps straight to the tab and redraws once.
      if (!animate) { pos = end; invalidate(); return; }
      final long t0 = System.currentTimeMillis();
      post(new Runnable() { @Override public void run() {
        // The slide lasts 300ms and is driven by wall-clock time, so the duration holds even when
        // frames arrive late.
        float k = Math.min(1f, (System.currentTimeMillis() - t0) / 300f);
        // Quadratic ease-out: at half time k=0.5, t = 1 − 0.25 = 0.75, so most of the movement
        // happens early.
        float t = 1f - (1f - k) * (1f - k);    // ease-out
        // The slide starts from the pos captured at call time, so switching tabs mid-slide starts
        // from where the glow currently is.
        pos = start + (end - start) * t; invalidate();
        if (k < 1f) post(this);
      }});
    }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
      float cr = dpf(getContext(), 26);
      // Lifted glass capsule body (only the top is rounded)
      fill.setShader(new LinearGradient(0, 0, 0, h, new int[] {0xF21A140C, BG}, new float[] {0f, 1f}, Shader.TileMode.CLAMP));
      // The rect reaches cr below the view, so its bottom corners fall outside and are clipped;
      // only the top corners are visible.
      r.set(0, 0, w, h + cr);                 // extend so only the top corners show
      c.drawRoundRect(r, cr, cr, fill);
      fill.setShader(null);
      // Sliding active glow behind the selected tab
      float cx = w * pos;
      // The glow radius is the larger of 54dp and w/(1.6·count). For w=1080 and 3 tabs, 1080/4.8 =
      // 225px, which beats 54dp at density 3 (162px).
      RadialGradient g = new RadialGradient(cx, h * 0.52f, Math.max(dpf(getContext(), 54), w / (count * 1.6f)),
        new int[] {alpha(accent, 0.30f), alpha(accent, 0.06f), 0x00000000}, new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
      glow.setShader(g);
      // The whole rect is painted with the radial shader; beyond the radius the shader clamps to
      // transparent.
      c.drawRect(0, 0, w, h, glow);
      glow.setShader(null);
    }
  }

  /** Traffic sparkline: download and upload series over the last 48 samples. */
  static class SparkView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); // line
    private final Paint f = new Paint(Paint.ANTI_ALIAS_FLAG); // fill
    private final Paint bs = new Paint(Paint.ANTI_ALIAS_FLAG);// baseline
    private final Paint c = new Paint(Paint.ANTI_ALIAS_FLAG); // crest glow
    private final Paint ch = new Paint(Paint.ANTI_ALIAS_FLAG); // crest core
    /**
     * Fixed 48-slot histories. Samples are stored as floats and the newest is always at index n−1.
     */
    private final float[] up = new float[48], down = new float[48];
    /**
     * Number of valid samples, from 0 to 48.
     */
    private int n = 0;
    private float ph = 0f;
    private final Path path = new Path();
    private final Runnable tick = new Runnable() { @Override public void run() {
      // The idle loop reschedules only while fewer than two samples exist. Once data arrives it
      // stops, and push drives redraws instead.
      if (n < 2) { ph += 0.18f; invalidate(); postDelayed(this, 90); }  // ~11fps idle only
    }};

    SparkView(Context ctx) {
      super(ctx);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(dpf(ctx, 1.9f));
      p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
      bs.setColor(0x0EFFFFFF);
      bs.setStyle(Paint.Style.STROKE);
      bs.setStrokeWidth(dpf(ctx, 1f));
    }
    void push(long upB, long downB) {
      // When full, both arrays shift left by one and the oldest sample is dropped, so the 48 most
      // recent remain.
      if (n == up.length) {
        System.arraycopy(up, 1, up, 0, n - 1);
        System.arraycopy(down, 1, down, 0, n - 1);
        n--;
      }
      up[n] = upB; down[n] = downB; n++;
      // Each push nudges the shared phase as well, so the idle wave resumes from a new point after
      // a reset.
      ph += 0.4f;
      invalidate();
    }
    /**
     * Removing before posting keeps a reset during an active idle loop from running two loops.
     */
    void reset() { n = 0; invalidate(); removeCallbacks(tick); post(tick); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(tick); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas c1) {
      float w = getWidth(), h = getHeight();
      if (w == 0 || h == 0) return;
      if (n < 2) {
        // Idle: faint animated wave until there are samples.
        float amp = (float) Math.sin(ph * 0.5f + System.currentTimeMillis() / 700f) * 0.5f + 0.5f;
        path.reset();
        for (int i = 0; i <= 24; i++) {
          float x = w * i / 24f;
          float y = h / 2 + (float) Math.sin(i * 0.7f + ph) * h * 0.06f * amp;
          if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        p.setColor(alpha(ACCENT, 0.22f));
        c1.drawPath(path, p);
        return;
      }
      // 1024 is the minimum scale, so very low traffic draws low instead of filling the height.
      // Both series share this max, so their heights compare directly.
      float max = 1024;
      for (int i = 0; i < n; i++) max = Math.max(max, Math.max(up[i], down[i]));
      // Download (accent, filled) then upload (mint) — smooth spline.
      drawSeries(c1, down, w, h, max, alpha(ACCENT, 0.95f), true);
      drawSeries(c1, up, w, h, max, alpha(MINT, 0.95f), false);
    }
    private void drawSeries(Canvas c1, float[] s, float w, float h, float max, int color, boolean area) {
      path.reset();
      float px = 0, py = h;
      for (int i = 0; i < n; i++) {
        // Spacing is based on 47 gaps regardless of n, so a short history fills only the left part
        // and reaches the right edge when all 48 slots are used.
        float x = w * i / (up.length - 1);
        // 3dp of headroom stays at the top, and values at or above max clamp there. For h=100px at
        // density 3 and s=max/2: y = 100 − 91·0.5 = 54.5.
        float y = h - (h - dpf(getContext(), 3)) * Math.min(1f, s[i] / max);
        if (i == 0) { path.moveTo(x, y); }
        else {
          // Cubic midpoint smoothing → fluid, organic curves.
          float cx = (px + x) / 2f;
          path.cubicTo(cx, py, cx, y, x, y);
        }
        px = x; py = y;
      }
      p.setColor(color);
      p.setStrokeWidth(dpf(getContext(), 1.9f));
      c1.drawPath(path, p);
      if (area) {
        // Close the curve down to the bottom edge and fill with a fading gradient.
        path.lineTo(w * (n - 1) / (up.length - 1), h);
        path.lineTo(0, h);
        path.close();
        f.setShader(new LinearGradient(0, 0, 0, h,
          new int[] {alpha(color, 0.28f), alpha(color, 0.02f)}, new float[] {0f, 1f}, Shader.TileMode.CLAMP));
        c1.drawPath(path, f);
        f.setShader(null);
      }
      // Crest dot on the newest sample.
      float hx = w * (n - 1) / (up.length - 1);
      float hy = h - (h - dpf(getContext(), 3)) * Math.min(1f, s[n - 1] / max);
      c.setColor(alpha(color, 0.30f));
      c1.drawCircle(hx, hy, dpf(getContext(), 5.5f), c);
      ch.setColor(0xFFFFFFFF);
      c1.drawCircle(hx, hy, dpf(getContext(), 2.1f), ch);
    }
  }

  /** Single-tone glyph icons (Settings gear, etc.). */
  static class IconView extends View {
    final static int GEAR = 1;
    final static int SHIELD = 2;
    final static int GLOBE = 3;
    final static int LIST = 4;
    final static int BOLT = 5;
    final static int CLOCK = 6;
    final static int SYNC = 7;
    final static int LINK = 8;
    final static int CHEVRON = 9;
    final static int LOCK = 10;
    final static int TRASH = 11;
    final static int PLUS = 12;
    final static int INFO = 13;
    final static int MOON = 14;
    final static int POWER = 15;
    final static int ROUTE = 16;
    final static int BELL = 17;
    final static int KEY = 18;
    final static int SPEED = 19;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int kind = GEAR;
    private int color = TEXT;
    IconView(Context c, int kind, int color) {
      super(c);
      this.kind = kind; this.color = color;
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
    }
    void setColor(int col) { color = col; invalidate(); }
    @Override protected void onDraw(Canvas c) {
      // All drawing is in a fixed 24×24 unit space, centered and scaled to the view's
      // size; the stroke scales with it.
      float u = Math.min(getWidth(), getHeight()) / 24f;
      // Offsets center the 24-unit square when the view is not square. For a 48×64 view, u=2 and
      // oy=8.
      float ox = (getWidth() - 24f * u) / 2f, oy = (getHeight() - 24f * u) / 2f;
      c.save();
      c.translate(ox, oy);
      // Scaling the canvas also scales the 1.7-unit stroke; at u=2 it is drawn 3.4px wide.
      c.scale(u, u);
      p.setColor(color);
      p.setStrokeWidth(1.7f);
      // Style is reset every frame because the LIST and INFO cases switch the paint to FILL.
      p.setStyle(Paint.Style.STROKE);
      // The shared path is cleared before each icon, since several cases build on it.
      path.reset();
      switch (kind) {
        case SHIELD:
          path.moveTo(12, 3); path.lineTo(20, 6); path.lineTo(20, 12);
          path.cubicTo(20, 17, 16.2f, 20.4f, 12, 21.5f);
          path.cubicTo(7.8f, 20.4f, 4, 17, 4, 12); path.lineTo(4, 6); path.close();
          c.drawPath(path, p);
          c.drawLine(8.6f, 12, 11.2f, 14.6f, p);
          c.drawLine(11.2f, 14.6f, 15.6f, 9.6f, p);
          break;
        case GLOBE:
          c.drawCircle(12, 12, 8.4f, p);
          c.drawOval(new RectF(7.6f, 3.6f, 16.4f, 20.4f), p);
          c.drawLine(3.8f, 12, 20.2f, 12, p);
          break;
        case LIST:
          for (int i = 0; i < 3; i++) {
            // Three rows 5.5 units apart, at y = 6.5, 12, 17.5: a filled bullet, then a stroked
            // line.
            float y = 6.5f + i * 5.5f;
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(4.6f, y, 1.2f, p);
            p.setStyle(Paint.Style.STROKE);
            c.drawLine(8, y, 20, y, p);
          }
          break;
        case CLOCK:
          c.drawCircle(12, 12, 8.4f, p);
          c.drawLine(12, 7.2f, 12, 12.4f, p);
          c.drawLine(12, 12.4f, 15.6f, 14.4f, p);
          break;
        case BOLT:
          path.moveTo(13.4f, 2.6f); path.lineTo(5.2f, 13.4f); path.lineTo(11, 13.4f);
          path.lineTo(10.2f, 21.4f); path.lineTo(18.8f, 10.2f); path.lineTo(12.8f, 10.2f);
          path.close();
          c.drawPath(path, p);
          break;
        case ROUTE:
          // split: trunk → two branch endpoints
          c.drawCircle(6, 6.4f, 2.4f, p);
          c.drawCircle(18, 17.6f, 2.4f, p);
          path.moveTo(8.4f, 6.4f); path.lineTo(14.4f, 6.4f); path.cubicTo(18, 6.4f, 18, 10, 18, 15.2f);
          c.drawPath(path, p);
          break;
        case BELL:
          path.moveTo(6.4f, 16.4f); path.lineTo(6.4f, 11);
          path.cubicTo(6.4f, 7.4f, 9, 5, 12, 5);
          path.cubicTo(15, 5, 17.6f, 7.4f, 17.6f, 11);
          path.lineTo(17.6f, 16.4f); path.lineTo(19.4f, 18.2f);
          path.lineTo(4.6f, 18.2f); path.close();
          c.drawPath(path, p);
          c.drawLine(10.2f, 20.6f, 13.8f, 20.6f, p);
          break;
        case MOON:
          // crescent drawn as a single open arc
          c.drawArc(new RectF(5, 3, 21, 21), 60, 240, false, p);
          break;
        case LINK:
          c.drawArc(new RectF(3, 8.4f, 12.6f, 15.6f), 40, 260, false, p);
          c.drawArc(new RectF(11.4f, 8.4f, 21, 15.6f), 220, 260, false, p);
          break;
        case SYNC:
          // Two 120° arcs on the same circle, starting at 160° and −20°, leave two gaps. The short
          // lines mark arrow heads at one end of each arc.
          c.drawArc(new RectF(3.6f, 3.6f, 20.4f, 20.4f), 160, 120, false, p);
          c.drawArc(new RectF(3.6f, 3.6f, 20.4f, 20.4f), -20, 120, false, p);
          // arrow heads
          c.drawLine(4.4f, 6.2f, 3.2f, 11.4f, p);
          c.drawLine(19.6f, 17.8f, 20.8f, 12.6f, p);
          break;
        case CHEVRON:
          c.drawLine(9.4f, 5.6f, 15.8f, 12, p);
          c.drawLine(15.8f, 12, 9.4f, 18.4f, p);
          break;
        case LOCK:
          c.drawRoundRect(new RectF(5, 10.6f, 19, 20.6f), 3, 3, p);
          c.drawArc(new RectF(8, 4, 16, 14), 180, 180, false, p);
          break;
        case TRASH:
          c.drawLine(4.6f, 7, 19.4f, 7, p);
          c.drawLine(9.6f, 7, 9.6f, 4.6f, p);
          c.drawLine(9.6f, 4.6f, 14.4f, 4.6f, p);
          c.drawLine(14.4f, 4.6f, 14.4f, 7, p);
          path.moveTo(6.4f, 9.4f); path.lineTo(7.6f, 20); path.lineTo(16.4f, 20);
          path.lineTo(17.6f, 9.4f);
          c.drawPath(path, p);
          break;
        case PLUS:
          c.drawLine(12, 5.4f, 12, 18.6f, p);
          c.drawLine(5.4f, 12, 18.6f, 12, p);
          break;
        case KEY:
          c.drawCircle(8, 8, 4.2f, p);
          c.drawLine(11, 11, 19.4f, 19.4f, p);
          c.drawLine(16.6f, 16.6f, 18.8f, 14.4f, p);
          c.drawLine(14.2f, 14.2f, 16.2f, 12.2f, p);
          break;
        case SPEED:
          c.drawArc(new RectF(3, 5, 21, 23), 200, 140, false, p);
          c.drawLine(12, 14, 16.4f, 8.6f, p);
          break;
        case INFO:
          c.drawCircle(12, 12, 8.4f, p);
          c.drawLine(12, 11, 12, 16.6f, p);
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(12, 8, 1.1f, p);
          break;
        case GEAR:
          // A hub of radius 3.4 with 8 spokes at 45° steps, each running from 5.6 to 8.2 units
          // out.
          c.drawCircle(12, 12, 3.4f, p);
          // teeth
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            double x1 = 12 + Math.cos(a) * 5.6, y1 = 12 + Math.sin(a) * 5.6;
            double x2 = 12 + Math.cos(a) * 8.2, y2 = 12 + Math.sin(a) * 8.2;
            c.drawLine((float) x1, (float) y1, (float) x2, (float) y2, p);
          }
          break;
        default:
          // Any kind without its own case draws a plain circle.
          c.drawCircle(12, 12, 8.4f, p);
          break;
      }
      // Restoring undoes the translate and scale, so the rest of the hierarchy draws unaffected.
      c.restore();
    }
  }

  /** On/off switch: pill track + smooth-sliding knob. */
  static class SwitchView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    /**
     * Drawn position from 0 (off) to 1 (on); setOn jumps it, animateTo moves it.
     */
    private float pos = 0f;   // 0=off, 1=on — animated
    SwitchView(Context ctx) { super(ctx); }
    /**
     * Sets the state and the knob position together with no animation, for initial binding.
     */
    void setOn(boolean v) { on = v; pos = v ? 1f : 0f; invalidate(); }
    /**
     * Changes only the drawn state; no click listener is attached here, so callers wire taps to
     * toggle themselves.
     */
    void toggle() { animateTo(!on); }
    boolean isOn() { return on; }
    void animateTo(boolean v) {
      // on flips immediately, so isOn reports the new value while the knob is still sliding.
      on = v; final float start = pos, target = v ? 1f : 0f;
      final long t0 = System.currentTimeMillis();
      post(new Runnable() {
        @Override public void run() {
          // Linear over 160ms from wherever the knob currently is, driven by wall-clock time.
          float t = Math.min(1f, (System.currentTimeMillis() - t0) / 160f);
          pos = start + (target - start) * t; invalidate();
          if (t < 1f) post(this);
        }
      });
    }
    @Override protected void onMeasure(int ws, int hs) {
      // The measure specs are ignored: the switch is always 46×26dp.
      setMeasuredDimension(dp(getContext(), 46), dp(getContext(), 26));
    }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight();
      float r = h / 2f;
      // The track color tracks the knob, blending from dark brown to the current ACCENT as pos
      // goes from 0 to 1.
      track.setColor(mix(0xFF33291C, ACCENT, pos));
      c.drawRoundRect(new RectF(0, 0, w, h), r, r, track);
      float pad = dpf(getContext(), 3);
      float kr = r - pad;
      // The knob center travels from r to w − r. For 46×26dp that is 13dp to 33dp.
      float cx = r + (w - 2 * r) * pos;
      knob.setColor(mix(0xFF9C8F79, 0xFFFFFFFF, pos));
      c.drawCircle(cx, r, kr, knob);
    }
  }

  /** Tiny status dot that can pulse. */
  static class PulseDot extends View {
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = MINT;
    private float t = 0f;
    private boolean pulse = false;
    private final Runnable loop = new Runnable() { @Override public void run() {
      // The loop stops rescheduling when pulsing is off or the view is not shown;
      // onVisibilityChanged and setPulse restart it.
      if (!pulse || !isShown()) return;
      // t steps by 0.06 every 60ms and wraps after 17 steps, about one second per ring.
      t += 0.06f; if (t > 1f) t = 0f; invalidate(); postDelayed(this, 60);
    }};
    PulseDot(Context c) { super(c); wave.setStyle(Paint.Style.STROKE); }
    void setColor(int col) { color = col; invalidate(); }
    /**
     * Repeated calls with the same value are ignored. Otherwise any pending loop is removed before
     * a new one is posted, so only one runs.
     */
    void setPulse(boolean on) { if (pulse == on) return; pulse = on; removeCallbacks(loop); if (on) post(loop); invalidate(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(loop); super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View v, int vis) { super.onVisibilityChanged(v, vis); removeCallbacks(loop); if (pulse) post(loop); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(); if (w <= 0) return;
      // The core dot's radius is 24% of the smaller side.
      float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.24f;
      if (pulse) {
        // The ring grows from the core's edge outward by up to 26% of the smaller side and fades
        // from 55% alpha to 0 as t nears 1.
        wave.setColor(alpha(color, 0.55f * (1f - t)));
        wave.setStrokeWidth(dpf(getContext(), 1.2f));
        c.drawCircle(cx, cy, r + Math.min(w, h) * 0.26f * t, wave);
      }
      core.setColor(color);
      c.drawCircle(cx, cy, r, core);
    }
  }

  /** Headline text filled with a horizontal three-color gradient, optionally outlined. */
  static class GradientText extends TextView {
    /**
     * Defaults come from ACCENT/ACCENT2 at construction; the third stop is white.
     */
    private int c1 = ACCENT, c2 = ACCENT2, c3 = 0xFFFFFFFF;
    private int strokeColor = 0; private float strokeDp = 0f;
    GradientText(Context ctx, String s, float sp) {
      super(ctx);
      setText(s); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
      setTypeface(tfMedium(ctx)); setIncludeFontPadding(false);
    }
    /**
     * The third stop is the second color lightened 55% toward white, so the gradient ends in a
     * highlight.
     */
    void setColors(int a, int b) { setColors(a, b, mix(b, 0xFFFFFFFF, 0.55f)); }
    void setColors(int a, int b, int hi) { c1 = a; c2 = b; c3 = hi; invalidate(); }
    /** Fill the glyphs with a gradient AND outline them in one color.
     *  strokeDp=0 disables the outline. */
    void setOutline(int color, float strokeDp) { strokeColor = color; this.strokeDp = strokeDp; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
      // The shader is rebuilt only once the view has a size, since the gradient spans the current
      // width.
      if (getWidth() > 0 && getHeight() > 0) getPaint().setShader(shader());
      // A fully transparent stroke color (0) disables the outline just as strokeDp = 0 does.
      if (strokeDp > 0 && strokeColor != 0) {
        // Style, stroke width and color are saved so the stroke pass can be undone before the fill
        // pass.
        Paint.Style fill = getPaint().getStyle();
        float fw = getPaint().getStrokeWidth(); int fc = getCurrentTextColor();
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(dpf(getContext(), strokeDp));
        // The shader is removed for the outline pass, so the stroke is a single flat color.
        getPaint().setShader(null); getPaint().setColor(strokeColor);
        super.onDraw(canvas);
        getPaint().setStyle(fill); getPaint().setStrokeWidth(fw); getPaint().setColor(fc);
        // The gradient is put back so the fill pass below draws with it.
        if (getWidth() > 0 && getHeight() > 0) getPaint().setShader(shader());
      }
      super.onDraw(canvas);
      // Clearing the shader afterward keeps the shared TextPaint free of the gradient outside this
      // draw.
      getPaint().setShader(null);
    }
    private Shader shader() {
      // Stops at 0, 0.55 and 1 across the full width; max(1, …) keeps the gradient from having
      // zero length.
      return new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
        new int[] {c1, c2, c3}, new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
    }
  }

  /** Text with an optional stroke outline drawn under the fill. */
  static class OutlineText extends TextView {
    /**
     * strokeDp starts at 0, so this view draws plain text until setStroke gives it a width.
     */
    private int strokeColor = 0xCC05070E; private float strokeDp = 0f;
    OutlineText(Context c, String s, float sp, int color) {
      super(c); setText(s); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color);
      setTypeface(tfMedium(c)); setIncludeFontPadding(false);
    }
    void setStroke(int color, float dpx) { strokeColor = color; strokeDp = dpx; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
      // The outline is stroked first, and the fill below it covers the inner half. A 2dp stroke
      // shows about 1dp outside the glyphs.
      if (strokeDp > 0) {
        int fill = getCurrentTextColor(); Paint.Style ns = getPaint().getStyle();
        float nw = getPaint().getStrokeWidth();
        getPaint().setStyle(Paint.Style.STROKE); getPaint().setStrokeWidth(dpf(getContext(), strokeDp));
        getPaint().setColor(strokeColor);
        super.onDraw(canvas);
        getPaint().setStyle(ns); getPaint().setStrokeWidth(nw); getPaint().setColor(fill);
      }
      super.onDraw(canvas);
    }
  }

  /** Circular badge showing the PROTOCOL letter (V/M/T/S/H/P/K):
   *  gradient disc tinted by protocol + letter + stronger ring when active. */
  static class ProtoBadge extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "V"; private int color = ACCENT; private boolean active = false;
    ProtoBadge(Context c) { super(c); ring.setStyle(Paint.Style.STROKE); txt.setTextAlign(Paint.Align.CENTER); txt.setTypeface(tfMedium(c)); }
    /**
     * Letter and color come from the same protocol lookups, so the badge always matches
     * protoColor.
     */
    void set(Profile p, boolean activeNode) { letter = protoLetter(p); color = protoColor(p); active = activeNode; invalidate(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
      // The disc radius is half the smaller side minus 1dp, which leaves room for the antialiased
      // ring edge.
      float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f - dpf(getContext(), 1);
      // The gradient center sits at 80% of the vertical center, slightly above middle, and spans
      // 1.25r. The lighter top gives the disc its gloss.
      RadialGradient rg = new RadialGradient(cx, cy * 0.8f, r * 1.25f,
        new int[] {alpha(color, active ? 0.55f : 0.34f), alpha(color, 0.10f)}, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      fill.setShader(rg); c.drawCircle(cx, cy, r, fill); fill.setShader(null);
      ring.setStrokeWidth(dpf(getContext(), active ? 1.6f : 1f));
      ring.setColor(alpha(color, active ? 0.95f : 0.45f));
      // Inset by half the stroke so the ring stays inside the disc; the stroke is thicker (1.6dp
      // vs 1dp) when active.
      c.drawCircle(cx, cy, r - ring.getStrokeWidth() / 2f, ring);
      txt.setColor(active ? 0xFFFFFFFF : alpha(0xFFFFFFFF, 0.88f));
      // Text size is tied to the radius (1.02r), so the letter scales with the badge. Active
      // badges also get fake bold.
      txt.setTextSize(r * 1.02f); txt.setFakeBoldText(active);
      // ascent is negative, so this places the baseline with the glyph box centered on cy.
      float ty = cy - (txt.descent() + txt.ascent()) / 2f;
      c.drawText(letter, cx, ty, txt);
    }
  }

  /** Status ORB: a dark gloss disc with an orbiting highlight arc.
   *  Accent when idle, mint when connected. */
  static class OrbView extends View {
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ang = 0f;
    private boolean active = false;
    private final Runnable loop = new Runnable() { @Override public void run() {
      // Every 60ms the arc turns 1.8° when active (30°/s, 12s per turn) or 0.7° when idle (about
      // 11.7°/s).
      ang = (ang + (active ? 1.8f : 0.7f)) % 360f; invalidate(); postDelayed(this, 60);
    }};
    OrbView(Context c) { super(c); sweep.setStyle(Paint.Style.STROKE); sweep.setStrokeCap(Paint.Cap.ROUND); rim.setStyle(Paint.Style.STROKE); }
    void setActive(boolean a) { active = a; invalidate(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(loop); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(loop); super.onDetachedFromWindow(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(); if (w == 0) return;
      float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
      int tint1 = active ? MINT : ACCENT;        // mint when live
      // A second, deeper mint is used when active; otherwise the theme's ACCENT2.
      int tint2 = active ? 0xFF2BD6A8 : ACCENT2;
      // Inner gloss disc
      RadialGradient g = new RadialGradient(cx, cy * 0.72f, r * 1.15f,
        new int[] {mix(tint2, 0xFF000000, 0.55f), mix(tint1, 0xFF000000, 0.78f), 0xFF0C0A08},
        new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
      disc.setShader(g); c.drawCircle(cx, cy, r, disc);
      // Orbiting highlight arc
      sweep.setStrokeWidth(dpf(getContext(), 2.4f));
      // The sweep gradient is anchored at 0° and not rotated. Its lit stops end at 0.55 (198°),
      // and beyond that it stays transparent, so only the part of the arc inside 0°–198° shows
      // color.
      sweep.setShader(new SweepGradient(cx, cy,
        new int[] {alpha(0xFFFFFFFF, 0f), alpha(0xFFFFFFFF, 0.55f), alpha(tint1, 0.9f), alpha(0xFFFFFFFF, 0f)},
        new float[] {0f, 0.10f, 0.30f, 0.55f}));
      // Inset 2dp so the 2.4dp stroke stays inside the disc.
      RectF oval = new RectF(cx - r + dpf(getContext(), 2), cy - r + dpf(getContext(), 2), cx + r - dpf(getContext(), 2), cy + r - dpf(getContext(), 2));
      c.drawArc(oval, ang, 210f, false, sweep);
      sweep.setShader(null);
      // Soft inner ring
      rim.setStrokeWidth(dpf(getContext(), 1)); rim.setColor(alpha(0xFFFFFFFF, 0.10f));
      // A faint white ring 5dp inside the edge.
      c.drawCircle(cx, cy, r - dpf(getContext(), 5), rim);
    }
  }

  /* ── Long-running animation helpers ── */

  static class Breath {
    private ObjectAnimator a;
    private final View v;
    Breath(View v) { this.v = v; }
    /** Subtle scale breathing (the button "lives"). */
    void start() {
      // Nothing starts with animation off; stop still resets scale.
      if (!ANIM) return;
      // Calling start again while running is a no-op, so repeated calls do not stack animators.
      if (a != null && a.isRunning()) return;
      a = ObjectAnimator.ofPropertyValuesHolder(v,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.040f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.040f));
      // 1600ms each way with REVERSE repeat: one full grow-and-shrink cycle takes 3.2s, between
      // scale 1 and 1.04.
      a.setDuration(1600); a.setRepeatCount(ObjectAnimator.INFINITE);
      a.setRepeatMode(ObjectAnimator.REVERSE);
      a.setInterpolator(new AccelerateDecelerateInterpolator());
      a.start();
    }
    void stop() {
      if (a != null) { a.cancel(); a = null; }
      // Scale is reset explicitly because cancel leaves the view at whatever scale it had reached.
      v.setScaleX(1f); v.setScaleY(1f);
    }
  }

  /** GLOW backdrop for a card: soft radial light tinted to an accent (radial paint,
   *  not a real blur). Drawn first, content layered on top. */
  static class GlowView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = ACCENT; private float strength = 0.55f;
    GlowView(Context c) { super(c); p.setStyle(Paint.Style.FILL); }
    void setColor(int col) { color = col; invalidate(); }
    /**
     * strength is the center alpha; alpha() clamps it, so values outside [0,1] act as 0 or 1.
     */
    void setStrength(float s) { strength = s; invalidate(); }
    @Override protected void onDraw(Canvas c) {
      float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
      // bloom centered slightly below the middle, fading outward
      RadialGradient rg = new RadialGradient(w / 2f, h * 0.62f, Math.max(w, h) * 0.62f,
        new int[] {alpha(color, strength), alpha(color, 0f)}, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      p.setShader(rg); c.drawRect(0, 0, w, h, p); p.setShader(null);
    }
  }

  /** Text with a stroke outline: draws the glyphs as stroked outline first, then
   *  filled on top. */
  static class StrokeText extends TextView {
    /**
     * Unlike OutlineText, the outline is on by default (1.2dp), so about 0.6dp shows outside the
     * glyphs once the fill covers the inner half.
     */
    private int strokeColor = 0xCC05070E; private float strokeDp = 1.2f;
    StrokeText(Context c, String s, float sp, int color) {
      super(c); setText(s); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color);
      setTypeface(tfMedium(c)); setIncludeFontPadding(false);
    }
    void setStroke(int color, float dpx) { strokeColor = color; strokeDp = dpx; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
      if (strokeDp > 0) {
        int fill = getCurrentTextColor();
        Paint.Style s = getPaint().getStyle();
        float w = getPaint().getStrokeWidth();
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(dpf(getContext(), strokeDp));
        getPaint().setColor(strokeColor);
        super.onDraw(canvas);        // outline
        // Style, width and color are restored so the fill pass draws normal solid text over the
        // outline.
        getPaint().setStyle(s); getPaint().setStrokeWidth(w); getPaint().setColor(fill);
      }
      super.onDraw(canvas);          // fill
    }
  }
}
