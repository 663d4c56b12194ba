/*
 * Drives MainActivity under Robolectric the way a user would, finding views by their exact text
 * and clicking through to whichever ancestor holds the listener. Each test starts from setUpApp,
 * which points the native library directory at target/native and clears Ping and Logs. open() then
 * builds a fresh activity, and idle() or waitFor() advance the paused main looper while background
 * threads run in real time. Local HttpServers started through serve() are remembered and stopped
 * in tearDownApp. Teardown then waits for the SOCKS port to close so the next test's core can bind
 * it. deliverServiceIntents plays the system's part by feeding started-service intents to a single
 * NeniofService controller.
 */
package com.pelberia.vpn;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user does: taps views by their text, answers dialogs, reads toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class ScreenDriver {
    /**
     * Set once per test in setUpApp; controller and activity are replaced on every open(), and
     * service stays null until the first service intent is delivered.
     */
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<NeniofService> service;
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // The app looks for its core binary in this directory; VpnTest swaps it for an empty
        // directory to provoke the missing-core error.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // Ping and Logs are reached through static calls, so their state would otherwise carry
        // over between tests in the same JVM.
        Ping.clear();
        Logs.clear();
    }

    @After
    public void tearDownApp() {
        // The service is destroyed before the core is stopped directly, so a core launched outside
        // the service is shut down too.
        if (service != null) service.destroy();
        Ping.stopCore();
        for (HttpServer s : servers) s.stop(0);
        // Up to 5 s for the core's SOCKS port to close; a test that leaves it open fails here
        // instead of breaking the next test's connect.
        waitFor(() -> !Ping.open(NeniofService.SOCKS_PORT), 5000);
    }

    protected MainActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task that falls due in
        // that span, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected void waitFor(BooleanSupplier done, long ms) {
        long until = System.currentTimeMillis() + ms;
        // The deadline is on the wall clock, not the looper clock. Each pass idles the looper for
        // callbacks posted by background threads, then sleeps 20 ms so those threads can progress.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Views showing exactly this text, in the activity and in the open dialog. */
    protected List<TextView> findAll(String text) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, out);
        AlertDialog d = dialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        // Matches the full displayed text exactly; a view whose text merely contains the string is
        // not returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    protected TextView find(String text) {
        List<TextView> all = findAll(text);
        return all.isEmpty() ? null : all.get(0);
    }

    protected boolean shows(String text) {
        return find(text) != null;
    }

    /** Taps the n-th view showing text, through its nearest clickable ancestor. */
    protected void tap(String text, int n) {
        List<TextView> all = findAll(text);
        // n is zero-based, so the test fails unless at least n + 1 views show the text.
        if (all.size() <= n) fail("no view shows " + text);
        View v = all.get(n);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected void tap(String text) {
        tap(text, 0);
    }

    /** The server row (the view with the long press) that shows this name. */
    protected ViewGroup row(String name) {
        // Uses the first match only, then climbs to the first long-clickable ancestor, which is
        // the whole server row.
        View v = find(name);
        assertNotNull(name, v);
        while (!v.isLongClickable()) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    protected AlertDialog dialog() {
        // Returns the most recent dialog even after it was dismissed; findAll checks isShowing
        // before searching it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the open dialog's text field. */
    protected void type(String text) {
        // Fills the first EditText found depth-first in the dialog's window.
        EditText input = edit(dialog().getWindow().getDecorView());
        assertNotNull("no text field", input);
        input.setText(text);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    protected void press(int which) {
        // which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog().getButton(which).performClick();
        idle();
    }

    protected void pick(int item) {
        // item is the zero-based position in the dialog's list of choices.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    protected String toast() {
        // Text of the latest toast shown in this test, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String text) {
        // 15 s leaves room for network work such as subscription downloads before the toast
        // appears.
        waitFor(() -> text.equals(toast()), 15000);
    }

    protected void clip(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("test", text));
    }

    protected String clipboardText() {
        // Assumes the clipboard already holds a clip with at least one item.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** A server on 127.0.0.1 answering every request with the status of the moment and body. */
    protected HttpServer serve(AtomicInteger status, String body, Handler handler) throws IOException {
        // Port 0 lets the system pick a free port on loopback, so parallel servers never collide;
        // callers read it from getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // The handler runs before the headers are sent, so it can read request headers and add
            // response headers.
            if (handler != null) handler.handle(x);
            byte[] b = body.getBytes("UTF-8");
            // The status is read on each request, so a test can switch it mid-run; a length of -1
            // tells HttpExchange there is no body, as for 204.
            x.sendResponseHeaders(status.get(), b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());   // the checks' TLS tries must not hold up the others
        s.start();
        servers.add(s);
        return s;
    }

    /** A server on 127.0.0.1 that answers 204, as the sites the pings ask do. */
    protected int serve204() throws IOException {
        return serve(new AtomicInteger(204), "", null).getAddress().getPort();
    }

    /** A port on 127.0.0.1 where nothing listens. */
    protected static int closedPort() throws IOException {
        // Binds a free loopback port and releases it on return, leaving a port number with no
        // listener behind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    protected interface Handler { void handle(HttpExchange x) throws IOException; }

    /** A vless key to a server on 127.0.0.1:port; the core's stand-in relays to it unchanged. */
    protected static String key(String name, int port) {
        // A fixed uuid with plain tcp and no security; the name goes into the fragment unencoded.
        return "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:" + port
                + "?type=tcp&security=none#" + name;
    }

    protected void addKeys(String... links) {
        // Each link goes through the one-argument parseSubscription, so a link may hold one key or
        // a whole body, and everything parsed is stored.
        for (String link : links) Profile.add(app, Profile.parseSubscription(link));
    }

    /** Hands every intent the app started for the VPN service to it, as the system would. */
    protected void deliverServiceIntents() {
        Intent i;
        // Drains every queued started-service intent. The first one creates the service, and each
        // one, the first included, is delivered through startCommand with flags 0 and start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(NeniofService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }
}
