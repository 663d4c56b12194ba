/*
 * Measures whether a server profile answers, and how fast, in one of five modes, and remembers the
 * last result per profile in a shared map. check() picks the probe: a plain TCP connect, the
 * system ping binary with an InetAddress fallback, or an HTTP HEAD/GET sent through a local SOCKS5
 * proxy. For the proxy modes, proxyPort() reuses a running VPN session's SOCKS port or starts a
 * separate core process on CORE_PORT. That process and its profile key are shared state held under
 * the CORE lock, and stopCore() must finish before another core binds the same port.
 */
package com.pelberia.vpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Ping {
	private Ping() {
	}

	/**
	 * These codes index MODE_NAMES, so their order must match that array; check() treats any value
	 * other than ICMP, HEAD, GET or KEEPALIVE as TCP.
	 */
	static final int TCP = 0;
	static final int ICMP = 1;
	static final int HEAD = 2;
	static final int GET = 3;
	static final int KEEPALIVE = 4;

	static final String[] MODE_NAMES = {
			"TCP-коннект", "ICMP ping", "HEAD через прокси", "GET через прокси", "Keepalive"
	};

	/**
	 * Сайты, которые запрашиваются через прокси по очереди; первый ответивший
	 * даёт результат.
	 */
	private static final String[][] SITES = {
			{"cp.cloudflare.com", "/generate_204"},
			{"connectivitycheck.gstatic.com", "/generate_204"},
			{"www.google.com", "/generate_204"}
	};

	/**
	 * Last result per profile key, so a value can be shown at once while it is
	 * measured again.
	 */
	private static final Map<String, Result> CACHE = new ConcurrentHashMap<>();

	/**
	 * Returns null both for a null profile and for a profile that was never measured.
	 */
	static Result cached(Profile profile) {
		return profile == null ? null : CACHE.get(Profile.key(profile));
	}

	/**
	 * Null arguments are ignored, so a missing profile never creates an entry.
	 */
	static void put(Profile profile, Result result) {
		if (profile == null || result == null) {
			return;
		}

		CACHE.put(Profile.key(profile), result);
	}

	/** Forgets every remembered result. */
	static void clear() {
		CACHE.clear();
	}

	/**
	 * Outcome of one probe; mode is a label such as "TCP", "ICMP", "HEAD" or "GET", and ms is
	 * shown only when ok is true.
	 */
	static final class Result {
		final boolean ok;
		final int ms;
		final String mode;
		final String note;

		Result(boolean ok, int ms, String mode, String note) {
			this.ok = ok;
			this.ms = ms;
			this.mode = mode;
			this.note = note;
		}

		String shortText() {
			return ok ? ms + " мс" : "—";
		}

		/**
		 * For example, success gives "TCP 42 мс · host:443" and failure gives "TCP: host:443 ·
		 * Connection refused".
		 */
		String fullText() {
			return ok ? mode + " " + ms + " мс · " + note : mode + ": " + note;
		}
	}

	// --- public ----------------------------------------------------------

	/** Проверяет сервер выбранным в настройках способом. Обязательно вне UI-потока. */
	static Result check(Context context, Profile profile) {
		return check(context, profile, Settings.pingMode(context));
	}

	/** Проверяет сервер заданным способом. Обязательно вне UI-потока. */
	static Result check(Context context, Profile profile, int mode) {
		Result result;
		if (profile == null) {
			result = new Result(false, 0, "—", "сервер не выбран");
		} else {
			// KEEPALIVE has no probe of its own: it goes through the proxy as a HEAD request, the
			// same as HEAD.
			if (mode == ICMP) {
				result = icmp(profile.address);
			} else if (mode == HEAD || mode == GET || mode == KEEPALIVE) {
				result = proxy(context, profile, mode == GET ? GET : HEAD);
			} else {
				result = tcp(profile);
			}
		}

		// Failures are cached too, so the cached value is always the latest outcome; for a null
		// profile put() does nothing.
		put(profile, result);
		return result;
	}

	/** Голое TCP-соединение с адресом сервера. */
	static Result tcp(Profile profile) {
		// The clock starts before connect, so a failure reports how long it took to fail, up to
		// the 4000 ms connect timeout.
		long start = System.currentTimeMillis();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(profile.address, profile.port), 4000);
			return new Result(true, ms(start), "TCP", profile.address + ":" + profile.port);
		} catch (Exception e) {
			return new Result(false, ms(start), "TCP",
					profile.address + ":" + profile.port + " · " + msg(e));
		} finally {
			// Only the connect is measured; no data is sent, and the socket is closed on both
			// paths.
			close(socket);
		}
	}

	/** Through the system ping binary; InetAddress#isReachable is the fallback. */
	static Result icmp(String host) {
		long start = System.currentTimeMillis();

		Process process = null;
		try {
			// -c 1 sends one echo, -W 2 waits two seconds, and -n keeps output numeric; the first
			// line with "time=" wins, e.g. "time=23.4 ms" gives "23.4 ms", which num() rounds to
			// 23.
			process = Runtime.getRuntime().exec(
					new String[]{"/system/bin/ping", "-c", "1", "-W", "2", "-n", host});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			String time = null;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf("time=");
				if (index >= 0) {
					time = line.substring(index + 5).trim();
					break;
				}
			}

			process.waitFor();
			if (time != null) {
				return new Result(true, num(time), "ICMP", host + " · " + time);
			}
		} catch (Exception ignored) {
			// ping пропал или не дал ответа — проверим фолбэком ниже.
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		// Reached when ping can't start, throws, or prints no time; the elapsed ms here also
		// includes the failed ping attempt.
		try {
			boolean reachable = InetAddress.getByName(host).isReachable(2000);
			return new Result(reachable, ms(start), "ICMP",
					reachable ? host : host + " · нет ответа");
		} catch (Exception e) {
			return new Result(false, ms(start), "ICMP", host + " · " + msg(e));
		}
	}

	/**
	 * HEAD/GET через сам прокси: запрос к обычному сайту через SOCKS ядра.
	 * Ответ с кодом 400 и выше считается провалом.
	 */
	private static Result proxy(Context context, Profile profile, int mode) {
		// Any mode other than GET is treated as HEAD.
		boolean head = mode != GET;

		int socks = proxyPort(context, profile);
		if (socks <= 0) {
			return new Result(false, 0, head ? "HEAD" : "GET", "прокси не поднялся");
		}

		// Сайты пробуются по очереди; ошибка самого SOCKS обрывает перебор сразу.
		String lastNote = "нет ответа";
		for (String[] site : SITES) {
			Result result = request(socks, site[0], site[1], head);
			if (result.ok) {
				return result;
			}

			lastNote = result.note;
			// The prefix matches the messages thrown in socks(), which means the local proxy
			// itself failed.
			if (lastNote.startsWith("socks")) {
				return result;
			}
		}
		// Reached only when every site failed without a SOCKS error; ms is 0 because no single
		// timing applies.
		return new Result(false, 0, head ? "HEAD" : "GET", lastNote);
	}

	private static Result request(int socksPort, String host, String path, boolean head) {
		long start = System.currentTimeMillis();
		Socket socket = null;
		try {
			// Plain HTTP on port 80; 6000 ms serves as both the connect timeout and the read
			// timeout set inside socks().
			socket = socks(socksPort, host, 80, 6000);

			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(((head ? "HEAD " : "GET ") + path + " HTTP/1.1\r\n"
					+ "Host: " + host + "\r\n"
					+ "User-Agent: NENIOF\r\n"
					+ "Accept: */*\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF-8"));
			out.flush();

			byte[] firstBytes = new byte[16];
			if (!read(in, firstBytes, 5)) {
				return new Result(false, ms(start), head ? "HEAD" : "GET", "сайт не ответил (таймаут)");
			}

			String status = new String(firstBytes, 0, 5, "UTF-8");
			// Taken after the first five bytes arrive, so the figure is time to first byte, SOCKS
			// handshake included.
			int ms = ms(start);
			if (!status.startsWith("HTTP/")) {
				return new Result(false, ms, head ? "HEAD" : "GET", "не HTTP: " + status.trim());
			}

			// Остаток строки статуса: "1.1 204" — код стоит на позициях 4..7.
			int code = 0;
			try {
				byte[] rest = new byte[7];
				// If the status can't be read or parsed, code stays 0 and the reply counts as
				// success, since only codes of 400 and above fail.
				if (read(in, rest, 7)) {
					code = Integer.parseInt(new String(rest, 0, 7, "UTF-8").substring(4, 7));
				}
			} catch (Exception ignored) {
				// код не разобрали — дальше судим по тому, что есть
			}

			if (code >= 400) {
				return new Result(false, ms, head ? "HEAD" : "GET", host + " · HTTP " + code);
			}

			return new Result(true, ms, head ? "HEAD" : "GET", host);
		} catch (Exception e) {
			return new Result(false, ms(start), head ? "HEAD" : "GET", msg(e));
		} finally {
			close(socket);
		}
	}

	/** Минимальный SOCKS5, ровно столько, чтобы завернуть HTTP-запрос внутрь туннеля. */
	private static Socket socks(int port, String host, int targetPort, int timeout) throws Exception {
		Socket socket = new Socket();
		// Always loopback; the timeout also applies to every later read on this socket through
		// SO_TIMEOUT.
		socket.connect(new InetSocketAddress("127.0.0.1", port), timeout);
		socket.setSoTimeout(timeout);

		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();

		// приветствие: версия 5, один метод, «без авторизации»
		out.write(new byte[]{5, 1, 0});
		out.flush();
		byte[] greet = new byte[2];
		if (!read(in, greet, 2)) {
			throw new Exception("socks: нет ответа на приветствие");
		}
		// The proxy must answer version 5 and method 0 (no authentication); anything else aborts.
		if (greet[0] != 5 || greet[1] != 0) {
			throw new Exception("socks: авторизация не принята");
		}

		// CONNECT, цель доменом (тип 3), чтобы имя разрешал прокси
		byte[] name = host.getBytes("UTF-8");
		// Layout: VER, CMD 1 (CONNECT), reserved, ATYP 3, name length, name, then the port
		// big-endian; port 80 becomes the bytes 0 and 80.
		byte[] request = new byte[7 + name.length];
		request[0] = 5;
		request[1] = 1;
		request[2] = 0;
		request[3] = 3;
		request[4] = (byte) name.length;
		System.arraycopy(name, 0, request, 5, name.length);
		request[5 + name.length] = (byte) (targetPort >> 8);
		request[6 + name.length] = (byte) (targetPort & 0xff);
		out.write(request);
		out.flush();

		byte[] reply = new byte[4];
		if (!read(in, reply, 4)) {
			throw new Exception("socks: нет ответа на CONNECT");
		}
		// A nonzero status becomes "socks N (reason)", and proxy() stops trying further sites on
		// that prefix.
		if (reply[1] != 0) {
			throw new Exception("socks " + reply[1] + " (" + reason(reply[1]) + ")");
		}

		// прочитать хвост ответа, иначе он окажется на месте первых байтов HTTP-ответа
		int skip;
		// The bound address length depends on ATYP: 4 bytes for IPv4, 16 for IPv6, or a
		// length-prefixed name, each followed by a 2-byte port; a 9-byte name skips 11.
		switch (reply[3]) {
			case 1:
				skip = 4 + 2;
				break;
			case 4:
				skip = 16 + 2;
				break;
			case 3:
				byte[] len = new byte[1];
				if (!read(in, len, 1)) {
					throw new Exception("socks: обрыв");
				}
				skip = (len[0] & 0xff) + 2;
				break;
			default:
				throw new Exception("socks: странный ответ");
		}

		if (!read(in, new byte[skip], skip)) {
			throw new Exception("socks: обрыв");
		}

		return socket;
	}

	// --- SOCKS endpoint --------------------------------------------------

	private static final int CORE_PORT = 10820;

	/**
	 * Whoever is holding SOCKS right now. A running VPN session wins with its
	 * port 10808; otherwise a separate core is started on CORE_PORT and reused
	 * while the profile stays the same. Returns -1 when no core came up.
	 */
	private static int proxyPort(Context context, Profile profile) {
		// The session's port is returned without a probe and regardless of the profile passed in,
		// so HEAD/GET then measure the active tunnel.
		if (NeniofService.running) {
			return NeniofService.SOCKS_PORT;
		}

		// The lock serializes start and stop, so two concurrent checks can't launch two cores on
		// the same port.
		synchronized (CORE) {
			String key = Profile.key(profile);
			// Reuse needs a live handle, the same profile key and a port that still accepts
			// connections.
			if (coreProc != null && key.equals(coreKey) && open(CORE_PORT)) {
				return CORE_PORT;
			}

			stopCore();
			try {
				File binary = xrayBinary(context);
				if (binary == null) {
					return -1;
				}

				File config = new File(context.getCacheDir(), "ping.json");
				write(config, XrayConfig.buildForPing(context, profile, CORE_PORT).toString());

				coreProc = coreBuilder(context, binary, config).start();
				coreKey = key;
				// The core's output is read and discarded on a daemon thread so the process never
				// blocks on a full pipe.
				drain(coreProc.getInputStream());

				// Polls the port every 150 ms for up to 9 seconds; a core that exits early ends
				// the wait at once.
				long until = System.currentTimeMillis() + 9000;
				while (System.currentTimeMillis() < until) {
					if (open(CORE_PORT)) {
						return CORE_PORT;
					}
					if (coreProc != null && !coreProc.isAlive()) {
						break;
					}
					Thread.sleep(150);
				}
				// On timeout the core is killed so a half-started process doesn't keep the port.
				stopCore();
				return -1;
			} catch (Exception e) {
				Logs.add("PING CORE: " + msg(e));
				stopCore();
				return -1;
			}
		}
	}

	/**
	 * Does nothing when no core is running; clearing coreKey makes the next proxyPort() call start
	 * a fresh core.
	 */
	static void stopCore() {
		synchronized (CORE) {
			if (coreProc != null) {
				try {
					coreProc.destroy();
					// The next core binds the same port, so the old one must be gone first.
					coreProc.waitFor(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
				} catch (Exception ignored) {
				}
				coreProc = null;
				coreKey = "";
			}
		}
	}

	/** The core's command line and environment; the VPN service starts its core the same way. */
	static ProcessBuilder coreBuilder(Context context, File binary, File config) {
		ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(),
				"run", "-c", config.getAbsolutePath());
		// stderr is merged into stdout, so a single drain thread consumes both.
		builder.redirectErrorStream(true);
		builder.environment().put("XRAY_LOCATION_ASSET", context.getFilesDir().getAbsolutePath());
		builder.environment().put("XRAY_LOCATION_CONFIG", context.getFilesDir().getAbsolutePath());
		return builder;
	}

	/**
	 * Read and written only while holding CORE.
	 */
	private static Process coreProc;
	private static String coreKey = "";
	private static final Object CORE = new Object();

	/** Упакованный libxray.so, иначе files/xray; файл не больше 1 МиБ не берётся. */
	static File xrayBinary(Context context) {
		File packaged = new File(context.getApplicationInfo().nativeLibraryDir, "libxray.so");
		if (packaged.exists() && packaged.length() > 1048576) {
			return packaged;
		}

		File legacy = new File(context.getFilesDir(), "xray");
		return legacy.exists() && legacy.length() > 1048576 ? legacy : null;
	}

	/**
	 * Replaces the file's content; the stream is closed even when the write throws.
	 */
	static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static void drain(final InputStream in) {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					// Ends at end of stream, once the process exits, or on any read error.
					while (in.read(buffer) > 0) {
					}
				} catch (Exception ignored) {
				}
			}
		}, "ping-core");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * A 250 ms connect probe to loopback; no data is sent.
	 */
	static boolean open(int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 250);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(socket);
		}
	}

	/**
	 * Wall-clock milliseconds since start, narrowed to int.
	 */
	private static int ms(long start) {
		return (int) (System.currentTimeMillis() - start);
	}

	// --- helpers ---------------------------------------------------------

	private static boolean read(InputStream in, byte[] buffer, int count) {
		int read = 0;
		while (read < count) {
			try {
				int len = in.read(buffer, read, count - read);
				if (len < 0) {
					return false;
				}
				read += len;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private static void close(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Keeps the first run of digits and dots: "23.4 ms" gives 23, and text without digits gives 0.
	 */
	private static int num(String text) {
		StringBuilder clean = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= '0' && c <= '9') || c == '.') {
				clean.append(c);
			} else if (clean.length() > 0) {
				break;
			}
		}

		try {
			return (int) Math.round(Double.parseDouble(clean.toString()));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * An exception with no message is shown by its simple class name.
	 */
	private static String msg(Exception e) {
		String m = e.getMessage();
		return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
	}

	/**
	 * Texts for SOCKS5 reply codes 1 to 8; any other code is shown as its number.
	 */
	private static String reason(int code) {
		switch (code) {
			case 1:
				return "общий сбой сервера";
			case 2:
				return "правило запрещает";
			case 3:
				return "нет сети";
			case 4:
				return "сервер недоступен";
			case 5:
				return "сервер отклонил запрос";
			case 6:
				return "истёк TTL";
			case 7:
				return "команда не поддерживается";
			case 8:
				return "тип адреса не поддерживается";
			default:
				return "код " + code;
		}
	}
}
