package com.pelberia.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's own output, collected in memory: the last MAX lines, one entry
 * per printed line. Process-wide, so the in-app ping core and any other engine
 * run write into the same stream.
 */
final class Logs {
	private Logs() {
	}

	private static final int MAX = 200;
	private static final List<String> LINES = new ArrayList<>();

	/** Appends whatever the engine printed, one entry per line. */
	static synchronized void add(String text) {
		if (text == null) {
			return;
		}

		// Runs of CR and LF count as one break, so "a\r\n\r\nb" yields two entries and no empty
		// ones.
		String[] split = text.split("[\\r\\n]+");
		for (String part : split) {
			// Surrounding spaces are trimmed, and lines that are blank after trimming are never
			// stored.
			String line = part.trim();
			if (line.isEmpty()) {
				continue;
			}

			LINES.add(line);
			// Oldest entries are dropped first, so the list never holds more than 200 lines.
			while (LINES.size() > MAX) {
				LINES.remove(0);
			}
		}
	}

	/**
	 * The newest line that looks like an error, cut to 110 characters, or a
	 * fixed "engine does not answer" text when there is none.
	 */
	static synchronized String lastError() {
		for (int i = LINES.size() - 1; i >= 0; i--) {
			String line = LINES.get(i);
			// Matching ignores case, so "Failed" and "FAILED" both count.
			String low = line.toLowerCase();
			if (low.contains("failed") || low.contains("error") || low.contains("refused")
					|| low.contains("invalid") || low.contains("rejected")) {
				return line.length() > 110 ? line.substring(0, 110) : line;
			}
		}

		return "Ядро не отвечает";
	}

	/** Everything held, oldest first. */
	static synchronized String dump() {
		StringBuilder text = new StringBuilder();
		for (String line : LINES) {
			text.append(line).append('\n');
		}

		return text.toString();
	}

	/** Drops every held line. */
	static synchronized void clear() {
		LINES.clear();
	}
}
