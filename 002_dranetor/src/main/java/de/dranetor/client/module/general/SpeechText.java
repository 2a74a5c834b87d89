/*
 * Turns a plain chat line into a sender name and message text, or null when it is not public chat
 * from a listed player.
 */
package de.dranetor.client.module.general;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpeechText {

	private static final Pattern PUBLIC = Pattern.compile(
		"^(?:\\[[^\\]\\r\\n]{1,40}\\]\\s*)*([A-Za-z0-9_]{1,16})(?:\\s*\\[[^\\]\\r\\n]{1,20}\\])*\\s*:\\s+(.+)$");
	private static final Pattern VANILLA =
		Pattern.compile("^<([A-Za-z0-9_]{1,16})>\\s+(.+)$");

	/**
	 * Returns null for null text, text over 1024 chars, excluded channels, no pattern match, or a
	 * sender not in visible. "[VIP] Steve: hi" gives {"Steve", "hi"} when Steve is visible; the
	 * message is cut to 180 chars.
	 */
	static String[] parse(String text, Set<String> visible) {
		if (text == null || text.length() > 1024) return null;
		text = text.replaceAll("§.", "").trim();
		// Party-, Gilden-, Team- und private Nachrichten ausschließen.
		if (text.matches("(?i)^(?:\\[(?:party|guild|gilde|team|gruppe|whisper)[^\\]]*\\]|from |to |von |an |party >|guild >|gilde >).*")) return null;
		// The <name> form is tried before the bracketed "name: text" form.
		Matcher match = VANILLA.matcher(text);
		if (!match.matches()) {
			match = PUBLIC.matcher(text);
			if (!match.matches()) return null;
		}
		return visible.contains(match.group(1)) ? new String[] { match.group(1),
			match.group(2).substring(0, Math.min(180, match.group(2).length())) } : null;
	}
}
