/*
 * Keeps a client-side cache of the player's monthly showcase entries and candidates, fetched as
 * JSON from a server. refresh starts background requests through async, and applyList and
 * applyCandidates parse the replies into volatile fields that screens read through the getters.
 * known becomes true only after the first successful list reply. submit and withdraw post an
 * action, set notice to a localized message, then force a reload by zeroing fetchedAt. debugApply
 * feeds replies straight into the same parsers and sets debugForce, which turns off the refresh
 * throttle.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Client side of the monthly showcase (/api/showcase/*). Server calls run on a background
 * thread; the submit callback hops back onto the client thread.
 */
public final class Showcase {
	private Showcase() {
	}

	/** One entry. id is the server's id for it. */
	public static final class Item {
		/**
		 * Defaults to 0 when the reply has no id field.
		 */
		public int id;
		public String kind = "";
		public String ref = "";
		public String title = "";
		public String note = "";
		public String status = "";
	}

	public static final int NOTE_MAX = 80;

	/**
	 * Stays false until applyList has run once, and until then hubLine shows a generic teaser
	 * instead of counts.
	 */
	private static volatile boolean known;
	private static volatile String month = "";
	/**
	 * Denominator of the hubLine count; reset to 3 whenever a list reply omits max.
	 */
	private static volatile int max = 3;
	/**
	 * Both lists are swapped for newly built lists rather than changed in place, so a reader on
	 * another thread sees either the old list or the new one.
	 */
	private static volatile List<Item> mine = Collections.emptyList();
	private static volatile List<Item> candidates = Collections.emptyList();
	/**
	 * Epoch milliseconds when the last refresh started; 0 makes the next refresh run at once.
	 */
	private static volatile long fetchedAt;
	private static volatile String notice = "";
	/**
	 * Once true, refresh ignores the throttle on every call.
	 */
	public static volatile boolean debugForce;

	public static boolean known() {
		return known;
	}

	public static String month() {
		return month;
	}

	public static int max() {
		return max;
	}

	public static List<Item> mine() {
		return mine;
	}

	public static List<Item> candidates() {
		return candidates;
	}

	public static String notice() {
		return notice;
	}

	public static void clearNotice() {
		notice = "";
	}

	public static void setNotice(String n) {
		notice = n;
	}

	private static String tr(String de, String en) {
		return Lang.english() ? en : de;
	}

	public static String kindName(String k) {
		// Any kind other than clip or theme, including an empty one, shows as HUD.
		return k.equals("clip") ? "Clip" : k.equals("theme") ? "Theme" : "HUD";
	}

	public static String statusName(String s) {
		// An empty or unknown status counts as submitted.
		return s.equals("won") ? tr("Gewinner \u2714", "Winner \u2714")
				: s.equals("no") ? tr("Nicht gew\u00e4hlt", "Not picked") : tr("Eingereicht", "Submitted");
	}

	public static int statusColor(String s) {
		return s.equals("won") ? 0xFF86EFAC : s.equals("no") ? 0xFFFCA5A5 : 0xFFCBD5E1;
	}

	public static String hubLine() {
		// The refresh is throttled, so the counts may stay old until a reply arrives.
		refresh(false);
		if (!known) {
			return tr("Zeig dein Bestes im Monats-Showcase", "Show your best in the monthly showcase");
		}
		return tr("Dieser Monat: ", "This month: ") + mine.size() + "/" + max + tr(" eingereicht", " submitted");
	}

	private static String server() {
		String s = FriendsOnline.SERVER.get().trim();
		// An empty setting falls back to the built-in address.
		return s.isEmpty() ? "https://showcase-server.example" : s;
	}

	private static JsonObject body() {
		// Every request carries the player's uuid and token.
		JsonObject b = new JsonObject();
		b.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
		b.addProperty("token", FriendsOnline.TOKEN.get());
		return b;
	}

	/** Runs op on the server off-thread and delivers the reply. */
	private static void async(String op, JsonObject b, Consumer<JsonObject> done) {
		Thread t = new Thread(() -> {
			try {
				// done runs here on the background thread, not on the client thread.
				done.accept(FriendsOnline.post(server(), "/api/showcase/" + op, b));
			} catch (Exception e) {
				BwLog.LOG.info("Showcase (" + op + ") nicht erreichbar: " + e);
				// done still runs, with an empty answer, so the caller learns the outcome.
				done.accept(new JsonObject());
				notice = tr("Server gerade nicht erreichbar.", "Server not reachable right now.");
			}
		}, "Ascend-Showcase");
		// Daemon, so a hanging request does not keep the JVM running at exit.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Refreshes the list and (while a showcase screen is open) the candidates, throttled.
	 */
	public static void refresh(boolean withCandidates) {
		// The window is 30 s with candidates and 10 min without. fetchedAt is shared, so a hubLine
		// refresh also delays the next candidate fetch for up to 30 s.
		if (!debugForce && System.currentTimeMillis() - fetchedAt < (withCandidates ? 30_000L : 600_000L))
			return;
		// Set before the requests, so failed requests also count toward the throttle.
		fetchedAt = System.currentTimeMillis();
		async("list", body(), r -> {
			// Replies without ok true, including the empty object sent after a failure, leave the
			// cache untouched.
			if (r.has("ok") && r.get("ok").getAsBoolean())
				applyList(r);
		});
		if (withCandidates)
			async("candidates", body(), r -> {
				if (r.has("ok") && r.get("ok").getAsBoolean())
					applyCandidates(r);
			});
	}

	private static void reload() {
		// Zero makes the elapsed time exceed both throttle windows.
		fetchedAt = 0;
		refresh(true);
	}

	private static Item item(JsonObject o) {
		Item i = new Item();
		// Missing fields get 0 or empty strings, so kindName and statusName never receive null.
		i.id = o.has("id") ? o.get("id").getAsInt() : 0;
		i.kind = o.has("kind") ? o.get("kind").getAsString() : "";
		i.ref = o.has("ref") ? o.get("ref").getAsString() : "";
		i.title = o.has("title") ? o.get("title").getAsString() : "";
		i.note = o.has("note") ? o.get("note").getAsString() : "";
		i.status = o.has("status") ? o.get("status").getAsString() : "";
		return i;
	}

	static void applyList(JsonObject r) {
		List<Item> l = new ArrayList<Item>();
		if (r.has("mine"))
			for (JsonElement e : r.getAsJsonArray("mine"))
				l.add(item(e.getAsJsonObject()));
		mine = l;
		month = r.has("month") ? r.get("month").getAsString() : "";
		max = r.has("max") ? r.get("max").getAsInt() : 3;
		known = true;
	}

	static void applyCandidates(JsonObject r) {
		List<Item> l = new ArrayList<Item>();
		if (r.has("items"))
			for (JsonElement e : r.getAsJsonArray("items"))
				l.add(item(e.getAsJsonObject()));
		candidates = l;
	}

	/**
	 * Unknown or empty codes fall back to the generic failure text.
	 */
	public static String error(String code) {
		if (code.equals("limit"))
			return tr("Diesen Monat hast du schon 3 Einreichungen. N\u00e4chsten Monat gern wieder!",
					"You already have 3 submissions this month. Come back next month!");
		if (code.equals("consent"))
			return tr("Ohne dein H\u00e4kchen zur Zustimmung geht es nicht.", "It needs your consent tick.");
		if (code.equals("names"))
			return tr("Bitte best\u00e4tige, dass Namen anderer Spieler im Clip ausgeblendet sind.",
					"Please confirm that other players' names are hidden in the clip.");
		if (code.equals("notyours"))
			return tr("Das geh\u00f6rt nicht dir oder ist nicht mehr verf\u00fcgbar.",
					"That isn't yours or isn't available any more.");
		if (code.equals("duplicate"))
			return tr("Das hast du schon eingereicht.", "You already submitted that.");
		if (code.equals("kindlimit"))
			return tr("Pro Monat nur eine Einreichung je Art (Clip, Theme, HUD).",
					"Only one submission per kind (clip, theme, HUD) per month.");
		if (code.equals("links"))
			return tr("Bitte ohne Links in der Notiz.", "Please no links in the note.");
		return tr("Das hat nicht geklappt.", "That didn't work.");
	}

	/** Submits consent for a candidate. done(true) on success, called on the client thread. */
	public static void submit(Item c, String note, boolean namesCleared, Consumer<Boolean> done) {
		JsonObject b = body();
		b.addProperty("kind", c.kind);
		b.addProperty("ref", c.ref);
		b.addProperty("note", note);
		b.addProperty("consent", true);
		b.addProperty("names", namesCleared);
		async("submit", b, r -> {
			// A network failure gives an empty reply, so ok is false and error("") picks the
			// generic text.
			boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
			notice = ok
					? tr("Danke! Morten schaut es sich an \u2013 die Zustimmung kannst du hier jederzeit zur\u00fcckziehen.",
							"Thanks! Morten will take a look \u2013 you can withdraw your consent here at any time.")
					: error(r.has("error") ? r.get("error").getAsString() : "");
			// The reload runs whatever the outcome, so the cached lists follow the server's state.
			reload();
			// done is queued with the client here instead of being called directly on the
			// background thread.
			Minecraft.func_71410_x().func_152344_a(() -> done.accept(ok));
		});
	}

	public static void withdraw(int id) {
		JsonObject b = body();
		b.addProperty("id", id);
		async("withdraw", b, r -> {
			notice = (r.has("ok") && r.get("ok").getAsBoolean())
					? tr("Zur\u00fcckgezogen \u2013 der Beitrag ist nicht mehr zu sehen.",
							"Withdrawn \u2013 the entry is no longer shown.")
					: error("");
			reload();
		});
	}

	/** Debug: loads the server's replies directly, bypassing the network. */
	public static void debugApply(String listJson, String candidatesJson) {
		// debugForce stays set, so later refresh calls run unthrottled and a successful server
		// reply overwrites the loaded data.
		debugForce = true;
		applyList(new JsonParser().parse(listJson).getAsJsonObject());
		applyCandidates(new JsonParser().parse(candidatesJson).getAsJsonObject());
	}
}
