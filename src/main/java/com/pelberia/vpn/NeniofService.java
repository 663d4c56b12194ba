/*
 * Runs the VPN as a foreground service. connect() stops any earlier run, increments the session
 * number and starts a background thread. That thread writes the core config, starts the core,
 * waits for its SOCKS port, establishes the TUN interface, starts tun2socks and passes it the TUN
 * descriptor over a unix socket. On success the main thread records traffic baselines, marks the
 * service running and starts the one-second tick and the keepalive thread. At each step the run
 * compares its session number with the current one, and a run that has been replaced releases what
 * it made. Screen state lives in static volatile fields, and changed() tells the registered
 * listener about it on the main thread.
 */
package com.pelberia.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// VPN: ядро Xray поднимает SOCKS на 127.0.0.1:10808, TUN отдаётся tun2socks,
// который заворачивает его в этот SOCKS. Состояние — в статических полях для экрана.
public class NeniofService extends VpnService {

    /**
     * The screen registers this callback through setListener. onState carries no data, so the
     * listener reads the static fields itself.
     */
    interface Listener { void onState(); }

    /**
     * running turns true only after tun2socks has the TUN descriptor. starting covers the time
     * from connect() until that point or until fail().
     */
    static volatile boolean running, starting;
    /**
     * Empty while idle or connected. It holds the connecting text while a start runs, or an error
     * text after fail().
     */
    static volatile String status = "";
    /**
     * Speeds are the bytes moved during the last one-second tick. The byte counts are totals since
     * connectedAt, in wall-clock milliseconds. disconnect() sets all of them to zero.
     */
    static volatile long upSpeed, downSpeed, upBytes, downBytes, connectedAt;
    /** > 0 — время ответа в мс, 0 — нет ответа, < 0 — ещё не измеряли. */
    static volatile int pingMs = -1;

    private static volatile Listener listener;
    /**
     * State changes, the tick and the final step of a start all run through this main-thread
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static final String START = "com.pelberia.vpn.START", STOP = "com.pelberia.vpn.STOP";
    static final int SOCKS_PORT = 10808;
    private static final String CHANNEL = "vpn";
    private static final int NOTIFICATION = 1;

    /* то, что поднял текущий запуск; session растёт при каждом запуске и остановке,
       и запуск со старым номером бросается */
    private volatile int session;
    /**
     * These are read and written only under the instance lock in start and disconnect, and they
     * are null when nothing is running.
     */
    private Process core, tun2socks;
    private ParcelFileDescriptor tun;
    /**
     * These are the app uid's byte counters when the connection came up. tick subtracts them so
     * the shown totals start at zero.
     */
    private long baseUp, baseDown;

    static void setListener(Listener l) { listener = l; }

    /** Каждое изменение состояния доходит до экрана в главном потоке. */
    private static void changed() {
        // Posting lets worker threads report changes while onState runs only on the main thread.
        // listener is read when the Runnable runs, so a listener cleared before then is skipped.
        MAIN.post(new Runnable() { public void run() {
            Listener l = listener;
            if (l != null) l.onState();
        } });
    }

    /**
     * START connects, and STOP tears down and ends the service. A null intent or any other action
     * does nothing. START_NOT_STICKY keeps the system from restarting the service after it has
     * been killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (START.equals(action)) connect();
        else if (STOP.equals(action)) { disconnect(); stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * The system has withdrawn the VPN permission. Tearing down here clears running and releases
     * the processes and the TUN.
     */
    @Override public void onRevoke() { disconnect(); stopSelf(); }

    @Override public void onDestroy() { disconnect(); super.onDestroy(); }

    /* ══ подключение ══ */

    private void connect() {
        // Tearing down first frees port 10808 and the old TUN. It also increments session, so an
        // older start thread gives up.
        disconnect();
        final Profile p = Profile.current(this);
        final int mine;
        // The new session number identifies this run. start, fail and the posted callbacks all
        // compare against it.
        synchronized (this) { mine = ++session; }
        starting = true;
        status = "Подключение…";
        // Foreground status and a notification showing the profile name are set at once, before
        // the slow work starts.
        startForeground(NOTIFICATION, notification(p));
        changed();
        // Starting processes and polling the port block, so they run off the main thread.
        new Thread(new Runnable() { public void run() { start(mine, p); } }, "vpn-start").start();
    }

    /**
     * Each resource goes into its field only inside a synchronized session check. Whichever of
     * start or disconnect comes second destroys or closes the new process or descriptor, so it is
     * not left running.
     */
    private void start(final int mine, final Profile p) {
        try {
            if (p == null) throw new Exception("сервер не выбран");
            File binary = Ping.xrayBinary(this);
            if (binary == null) throw new Exception("ядро не найдено");
            File config = new File(getFilesDir(), "config.json");
            Ping.write(config, XrayConfig.build(this, p).toString());
            Process c = Ping.coreBuilder(this, binary, config).start();
            synchronized (this) { if (mine != session) { c.destroy(); return; } core = c; }
            // The core's output goes into Logs. Logs.lastError() takes its text from there when
            // the port never opens or the core dies.
            pipe(c.getInputStream(), "core-log");

            /* ждём, пока ядро откроет SOCKS */
            long until = System.currentTimeMillis() + 10000;
            // Polls every 150 ms for up to 10 s. A dead core or the timeout fails with the latest
            // error line from the logs, while a replaced session just returns.
            while (!Ping.open(SOCKS_PORT)) {
                if (!c.isAlive() || System.currentTimeMillis() > until)
                    throw new Exception(Logs.lastError());
                if (mine != session) return;
                Thread.sleep(150);
            }

            boolean v6 = Settings.ipv6(this);
            int mtu = Settings.mtu(this);
            String[] dns = Settings.dnsServers(this);
            Builder b = new Builder();
            b.setSession(getString(R.string.app_name)).setMtu(mtu)
             .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0)
             .addDnsServer(dns[0]).addDnsServer(dns[1]);
            // dns[0] and dns[1] are always used, and dns[2] only with IPv6. A shorter array throws
            // here and the run fails with that exception.
            if (v6) b.addAddress("fd00:10:10:14::1", 126).addRoute("::", 0).addDnsServer(dns[2]);
            /* собственные соединения ядра идут мимо туннеля */
            b.addDisallowedApplication(getPackageName());
            // establish() returns null when the app does not hold VPN permission.
            ParcelFileDescriptor fd = b.establish();
            if (fd == null) throw new Exception("VPN не разрешён");
            synchronized (this) { if (mine != session) { fd.close(); return; } tun = fd; }

            // tun2socks listens on this filesystem socket path. sendFd connects to the same path
            // to hand over the TUN.
            String sock = new File(getFilesDir(), "sock_path").getAbsolutePath();
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath(),
                "--netif-ipaddr", "10.10.14.2", "--netif-netmask", "255.255.255.252",
                "--socks-server-addr", "127.0.0.1:" + SOCKS_PORT, "--tunmtu", String.valueOf(mtu),
                "--sock-path", sock, "--enable-udprelay", "--loglevel", Settings.logLevel(this)));
            // The IPv6 peer is ::2, next to the ::1 given to the TUN in the same /126.
            if (v6) cmd.addAll(Arrays.asList("--netif-ip6addr", "fd00:10:10:14::2"));
            // Merging stderr into stdout lets a single pipe thread log both streams.
            Process t = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            synchronized (this) { if (mine != session) { t.destroy(); return; } tun2socks = t; }
            pipe(t.getInputStream(), "tun2socks-log");
            // fail() disconnects, which destroys tun2socks and the core and closes the TUN that
            // were already stored.
            if (!sendFd(sock, fd.getFileDescriptor(), mine))
                throw new Exception("tun2socks не принял TUN");

            // The last step runs on the main thread, where tick also runs, so baseUp and baseDown
            // are written and read on one thread. The session check drops this step if a
            // disconnect came in between.
            MAIN.post(new Runnable() { public void run() {
                if (mine != session) return;
                baseUp = bytes(TrafficStats.getUidTxBytes(getApplicationInfo().uid));
                baseDown = bytes(TrafficStats.getUidRxBytes(getApplicationInfo().uid));
                connectedAt = System.currentTimeMillis();
                running = true;
                starting = false;
                status = "";
                changed();
                MAIN.postDelayed(tick, 1000);
                keepalive(mine, p);
            } });
        } catch (Exception e) {
            // Some exceptions carry no message. The class name is then shown, so the status never
            // reads null.
            final String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            MAIN.post(new Runnable() { public void run() { fail(mine, why); } });
        }
    }

    /** Дескриптор TUN — в unix-сокет tun2socks, с повторами, пока тот поднимается. */
    private boolean sendFd(String path, FileDescriptor fd, int mine) throws InterruptedException {
        // Makes up to 20 attempts 150 ms apart, about 3 s in all, and stops early once the session
        // changes. tun2socks may not have created the socket yet when the first attempt runs.
        for (int i = 0; i < 20 && mine == session; i++) {
            LocalSocket s = new LocalSocket();
            try {
                s.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                // The descriptor travels as ancillary data with the next write, so a single byte
                // is written to carry it.
                s.setFileDescriptorsForSend(new FileDescriptor[] { fd });
                s.getOutputStream().write(42);
                return true;
            } catch (Exception e) {
                Thread.sleep(150);
            } finally {
                // Each attempt gets a new socket, which is closed whether the send worked or not.
                try { s.close(); } catch (Exception ignored) {}
            }
        }
        return false;
    }

    /** Вывод процесса построчно в Logs. */
    private static void pipe(final InputStream in, String name) {
        // Reads until the process closes its output. A read error ends the thread silently.
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = r.readLine()) != null; ) Logs.add(line);
            } catch (Exception ignored) {}
        } }, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only the current session may fail. disconnect() clears status, so the error text is set
     * after it.
     */
    private void fail(int mine, String why) {
        if (mine != session) return;
        disconnect();
        status = "Ошибка: " + why;
        changed();
    }

    /* ══ пока подключены ══ */

    /** Раз в секунду: трафик с момента подключения, скорость, живо ли ядро. */
    private final Runnable tick = new Runnable() { public void run() {
        // disconnect() removes queued ticks and clears running, so a tick that was already running
        // stops here.
        if (!running) return;
        // A core that has exited ends the connection, with its latest error line as the reason.
        if (core == null || !core.isAlive()) { fail(session, Logs.lastError()); return; }
        long up = bytes(TrafficStats.getUidTxBytes(getApplicationInfo().uid)) - baseUp;
        long down = bytes(TrafficStats.getUidRxBytes(getApplicationInfo().uid)) - baseDown;
        // Speed is the growth since the previous tick's total. For example, totals of 5000 and
        // then 7000 bytes give 2000 bytes per second. A drop in the counters gives 0 rather than a
        // negative value.
        upSpeed = Math.max(0, up - upBytes);
        downSpeed = Math.max(0, down - downBytes);
        upBytes = Math.max(0, up);
        downBytes = Math.max(0, down);
        changed();
        MAIN.postDelayed(this, 1000);
    } };

    /**
     * TrafficStats returns UNSUPPORTED when a counter is unavailable. Mapping it to 0 keeps the
     * subtractions in tick meaningful.
     */
    private static long bytes(long v) { return v == TrafficStats.UNSUPPORTED ? 0 : v; }

    /** Keepalive: пинг сервера через туннель с интервалом из настроек. */
    private void keepalive(final int mine, final Profile p) {
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                // The loop ends when disconnect() or a new connect() changes session. The check
                // comes after each sleep, so the thread can outlive the session by one interval.
                while (mine == session) {
                    if (Settings.keepAlive(NeniofService.this)) {
                        Ping.Result r = Ping.check(NeniofService.this, p);
                        if (mine != session) return;
                        // A successful 0 ms reply is stored as 1, because 0 in pingMs means no
                        // reply.
                        pingMs = r.ok ? Math.max(1, r.ms) : 0;
                        changed();
                    }
                    // The interval is read again each round, so a changed setting applies from the
                    // next wait.
                    Thread.sleep(Settings.kaEveryMs(NeniofService.this));
                }
            } catch (InterruptedException ignored) {}
        } }, "vpn-keepalive");
        t.setDaemon(true);
        t.start();
    }

    /* ══ отключение ══ */

    private void disconnect() {
        // Incrementing session under the lock makes any later hand-off in start see a mismatch and
        // release its own resource.
        synchronized (this) {
            session++;
            if (tun2socks != null) tun2socks.destroy();
            if (core != null) {
                core.destroy();
                /* следующий запуск займёт тот же порт */
                try { core.waitFor(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            }
            try { if (tun != null) tun.close(); } catch (Exception ignored) {}
            tun2socks = null;
            core = null;
            tun = null;
        }
        MAIN.removeCallbacks(tick);
        // Passing true also removes the notification.
        stopForeground(true);
        running = false;
        starting = false;
        status = "";
        upSpeed = downSpeed = upBytes = downBytes = connectedAt = 0;
        pingMs = -1;
        changed();
    }

    /**
     * The channel is created on every call. For an id that already exists,
     * createNotificationChannel keeps the channel and does not add a second one.
     */
    private Notification notification(Profile p) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(p == null ? "" : p.name)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
