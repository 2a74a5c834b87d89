/*
 * Turns a finished round's death log into a list of replay stops, one per death, each with a
 * title, a rule-based tip and an English fact line. build runs synchronously: it reads positions
 * from the replay to count nearby enemies, picks tips from the cause, carried resources, time and
 * final-death flag, and tags each stop with a coaching category. enrich can then rewrite each
 * stop's text on a daemon thread by sending the facts, the hint and category knowledge to the
 * configured AI server. text and ai are volatile because that thread writes them while the stops
 * may already be shown.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <h3>J.A.R.V.I.S. – Analyse der Tode des letzten Spiels</h3>
 *
 * <p>Verknuepft nach dem Spiel dein Death-Replay mit lokalem Wissen:
 * zu jedem Tod entsteht ein Replay-Stopp mit Situationsbeschreibung,
 * Ursachenanalyse und einem konkreten Tipp. Die Analyse nutzt deine
 * eigenen Erinnerungen und - falls KI bereit ist - auch eine kurze
 * gesprochene Auswertung von Jarvis selbst.</p>
 */
public final class JarvisReview {

	/** Ein Replay-Stopp mit Tipp. */
	public static final class Stop {
		/**
		 * Death time in seconds as taken from the death record; the title shows it in m:ss form.
		 */
		public final float sec;
		public final String title;
		/**
		 * Starts as the rule-based tips joined by single spaces; enrich may replace it from its
		 * worker thread.
		 */
		public volatile String text;
		/** true wenn der Tipp von der KI stammt. */
		public volatile boolean ai;
		/**
		 * Fact line used only to build the AI prompt; it is fixed at construction.
		 */
		public final String facts;
		/** Kategorie fuer den Abgleich mit CoachWissen. */
		public String category = "fight";

		Stop(float sec, String title, String text, String facts) {
			this.sec = sec;
			this.title = title;
			this.text = text;
			this.facts = facts;
		}
	}

	private JarvisReview() {
	}

	/**
	 * Splits seconds into minutes and two-digit seconds, e.g. 125 gives 2:05; Locale.ROOT keeps
	 * the digits independent of the user's locale.
	 */
	private static String mmss(int s) {
		return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	/** Baut die Analyse synchron aus den lokalen Daten. */
	public static List<Stop> build(AiCoach.RoundLog r, Replay3D data) {
		List<Stop> out = new ArrayList<>();
		// A null round log yields an empty list instead of failing.
		if (r == null) return out;
		// One-based death counter, used in the fact line and in titles such as 2/3.
		int i = 0;
		for (AiCoach.Death d : r.deaths) {
			i++;
			String cause = d.cause == null ? "?" : d.cause;
			// Causes are matched by lowercase substring, so any cause text containing void counts;
			// the bow test accepts the German and English words for bow and arrow.
			boolean voidDeath = cause.toLowerCase(Locale.ROOT).contains("void");
			boolean bow = cause.toLowerCase(Locale.ROOT).contains("bogen")
					|| cause.toLowerCase(Locale.ROOT).contains("bow")
					|| cause.toLowerCase(Locale.ROOT).contains("pfeil")
					|| cause.toLowerCase(Locale.ROOT).contains("arrow");
			// Situation aus dem Replay: wie viele Gegner standen nahe (<9 Bloecke)?
			int near = 0;
			// Stays NaN when no replay position exists, and the height is then left out of the
			// facts.
			float y = Float.NaN;
			if (data != null) {
				// Positions are sampled one second before the death; index 2 is used as height,
				// and only indices 1 and 3 enter the distance, so height differences are ignored.
				float[] me = Replay3D.at(data.self.pts, d.sec - 1);
				if (me != null) {
					y = me[2];
					for (Replay3D.Track t : data.others.values()) {
						float[] o = Replay3D.at(t.pts, d.sec - 1);
						// Horizontal distance must be under 9, e.g. offsets 6 and 6 give about
						// 8.49 and count, while 7 and 7 give about 9.9 and do not.
						if (o != null && Math.hypot(o[1] - me[1], o[3] - me[3]) < 9.0) near++;
					}
				}
			}
			// Missing resources become four zeros, so the fact line reads 0 of each and no
			// resource threshold fires.
			int[] res = d.resources == null ? new int[4] : d.resources;
			List<String> tips = new ArrayList<>();
			StringBuilder facts = new StringBuilder("Death " + i + " at " + mmss(d.sec)
					+ ", cause: " + cause
					+ (d.killer != null ? ", killed by " + d.killer : "")
					+ (d.finalDeath ? ", FINAL death (no bed)" : "")
					+ ", players nearby: " + near + ", resources carried: " + res[0] + " iron, "
					+ res[1] + " gold, " + res[2] + " diamonds, " + res[3] + " emeralds");
			if (!Float.isNaN(y)) facts.append(", height Y ").append(Math.round(y));
			// regelbasierte Analyse
			if (voidDeath) {
				// Exactly one cause tip is chosen, in the order void, bow, outnumbered (two or
				// more near), else a lost 1v1; a void death with three players near still gets
				// only the void tip.
				tips.add(Jarvis.tr("Ins Void gefallen" + (d.killer != null ? " – " + d.killer + " hat dich runtergeschlagen" : "")
								+ ". Kämpfe mit dem Rücken zur Insel und setze Blöcke seitlich.",
						"Knocked into the void" + (d.killer != null ? " by " + d.killer : "")
								+ ". Fight with your back to the island and place blocks to the side."));
			} else if (bow) {
				tips.add(Jarvis.tr("Vom Bogen erwischt. Diagonal strafen und Deckung suchen statt geradeaus zu laufen.",
						"Caught by a bow. Strafe diagonally and use cover."));
			} else if (near >= 2) {
				tips.add(Jarvis.tr("Du warst in Unterzahl – " + near + " Gegner in der Nähe. Rückzug oder auf Mitspieler warten.",
						"You were outnumbered – " + near + " enemies nearby. Retreat or wait for teammates."));
			} else {
				tips.add(Jarvis.tr("1-gegen-1 verloren" + (d.killer != null ? " gegen " + d.killer : "")
								+ ". Achte auf den ersten Treffer und deinen Abstand.",
						"Lost a 1v1" + (d.killer != null ? " against " + d.killer : "")
								+ ". Focus on the first hit and your spacing."));
			}
			// Any single count reaching its limit adds the spend tip, e.g. 24 iron alone or 3
			// emeralds alone; the same test is repeated for the category below, so both must
			// change together.
			if (res[0] >= 24 || res[1] >= 8 || res[2] >= 4 || res[3] >= 3)
				tips.add(Jarvis.tr("Du hattest noch " + res[0] + " Eisen, " + res[1]
						+ " Gold dabei – vor dem Kampf ausgeben (Rüstung, Schwert, Blöcke).",
						"You still carried " + res[0] + " iron and " + res[1] + " gold – spend it before fighting."));
			// Under 180 seconds means the death happened before 3:00.
			if (d.sec < 180)
				tips.add(Jarvis.tr("Sehr früher Tod – erst Rüstung kaufen, dann rushen.",
						"Very early death – buy armour first, then rush."));
			if (d.finalDeath)
				tips.add(Jarvis.tr("Ohne Bett zählt jeder Kampf – hier lieber auf Nummer sicher.",
						"Without a bed every fight matters – play it safe."));
			// aus den Erinnerungen: passt eine alte Lektion?
			for (String l : JarvisMemory.lessons())
				if (voidDeath && l.toLowerCase(Locale.ROOT).contains("void")) {
					// Only the first stored lesson mentioning void is added, and only for void
					// deaths.
					tips.add(Jarvis.tr("Das passiert dir öfter: ", "This happens often: ") + l);
					break;
				}
			// Example: the second of three deaths at 245 seconds from a void cause, final, gives
			// Death 2/3 · 4:05 · void · FINAL in English.
			String title = Jarvis.tr("Tod ", "Death ") + i + "/" + r.deaths.size() + " · " + mmss(d.sec) + " · " + cause
					+ (d.finalDeath ? " · FINAL" : "");
			Stop st = new Stop(d.sec, title, String.join(" ", tips), facts.toString());
			// The category decides which CoachWissen tip and knowledge enrich adds to the prompt
			// for this stop.
			st.category = CoachWissen.category(cause, d.finalDeath, d.sec, near,
					res[0] >= 24 || res[1] >= 8 || res[2] >= 4 || res[3] >= 3);
			out.add(st);
		}
		return out;
	}

	/** Schaerft jeden Stopp im Hintergrund mit einer KI-Erlaeuterung nach. */
	public static void enrich(List<Stop> stops) {
		// Nothing is sent for an empty list, when the AI switch is off, or when JarvisMind reports
		// the server offline; the stops then keep their rule-based text.
		if (stops.isEmpty() || !Jarvis.AI.on() || !JarvisMind.online()) return;
		Thread t = new Thread(() -> {
			// Stops are handled in list order, with one blocking request each.
			for (Stop s : stops) {
				try {
					// Reply language follows Jarvis.english(); stored memory is appended only when
					// LEARN is on.
					String prompt = "You are J.A.R.V.I.S., coaching a Hypixel Bed Wars player while reviewing"
							+ " a replay of their death. Explain in " + (Jarvis.english() ? "English" : "German (use 'du')")
							+ " in at most 2 short spoken sentences what most likely went wrong and one concrete"
							+ " thing to do differently. No markdown. Never suggest cheats.\n\n"
							+ "Facts: " + s.facts + "\nRule-based hint: " + s.text
							+ "\nVerified coaching tip for this kind of death: " + CoachWissen.tipFor(s.category)
							+ CoachWissen.relevant(CoachWissen.keywords(s.category), 700)
							+ "\nOnly mention prices or items that appear in these facts."
							+ (Jarvis.LEARN.on() ? JarvisMemory.forPrompt() : "");
					JsonObject body = new JsonObject();
					body.addProperty("model", JarvisMind.model());
					body.addProperty("stream", false);
					body.addProperty("prompt", prompt);
					body.addProperty("keep_alive", "30m");
					JsonObject opts = new JsonObject();
					opts.addProperty("temperature", 0.5);
					opts.addProperty("num_predict", Integer.valueOf(120));
					body.add("options", opts);
					// One trailing slash is removed from the configured base address, so the
					// generate path is joined with a single slash.
					HttpURLConnection conn = (HttpURLConnection) new URL(
							AiCoach.URL_SETTING.get().trim().replaceAll("/$", "") + "/api/generate")
							.openConnection();
					// Connecting may take up to 3 seconds, but generation may take up to 60
					// seconds before the read fails.
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					try (OutputStream o = conn.getOutputStream()) {
						o.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					try (InputStream is = conn.getInputStream()) {
						byte[] b = new byte[8192];
						int n;
						while ((n = is.read(b)) > 0) buf.write(b, 0, n);
					}
					// The JSON reply's response field is taken, and double asterisks are removed
					// so no bold markers remain in the spoken text.
					String ans = new JsonParser().parse(new String(buf.toByteArray(), StandardCharsets.UTF_8))
							.getAsJsonObject().get("response").getAsString().replace("**", "").trim();
					// An empty answer leaves the rule-based text in place and ai false.
					if (!ans.isEmpty()) {
						s.text = ans;
						s.ai = true;
					}
				} catch (Exception ex) {
					BwLog.LOG.debug("Jarvis-Analyse: " + ex);
					// Any failure is logged at debug level and ends the whole thread, so this stop
					// and all later ones keep their rule-based text.
					return;
				}
			}
		}, "BwClient-JarvisReview");
		// As a daemon, the thread does not keep the JVM alive on exit.
		t.setDaemon(true);
		t.start();
	}
}
