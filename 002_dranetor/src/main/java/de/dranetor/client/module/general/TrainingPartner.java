/*
 * Runs a singleplayer sparring mode in which the player fights a fake-player bot on the integrated
 * server, with the bot's strength taken from the settings or from an adaptive level. start() leads
 * to begin(), which resets the score and resolves the bot's skin on a daemon thread. That thread
 * then schedules build() on the server thread, which builds the arena, spawns the bot and hands it
 * to prepareRound() to kit, place and give it a PartnerBrain. The Forge handlers onHurt and
 * onMelee referee hits and reach, and onTick watches for falls; both end in roundOver(), which
 * scores the round, records it in the history store and schedules the next prepareRound(). Run
 * state is static and read by both the client tick and the server thread, and stop() tears
 * everything down in a server task.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Trainingspartner: sparring against a bot whose strength you set yourself.
 */
public final class TrainingPartner extends Module {
	/** Preset names; the last one marks custom values. */
	static final String[] PRESETS = {"Anfänger", "Gelegenheitsspieler", "Durchschnitt",
			"Stark", "Profi", "Hacker", "Eigene"};

	/** Stats per preset, in the order of {@link #VALUES}. */
	static final double[][] PRESET_VALUES = {
			{2.8, 5.0, 2.0, 9.0, 15, 380, 20, 5, 5, 10, 10, 10, 10, 5},
			{3.0, 7.0, 2.0, 6.0, 22, 300, 35, 15, 10, 20, 25, 20, 25, 20},
			{3.0, 9.0, 2.0, 4.0, 35, 220, 55, 35, 20, 30, 45, 35, 50, 45},
			{3.0, 11, 2.5, 2.5, 55, 160, 70, 55, 30, 40, 65, 55, 70, 65},
			{3.0, 13, 3.0, 1.5, 80, 120, 85, 75, 35, 50, 85, 75, 85, 85},
			{4.2, 18, 1.0, 0.3, 180, 50, 100, 100, 0, 100, 100, 100, 100, 100}};
	/** Automatische Botstärke zwischen den Runden. */
	private static final BoolSetting ADAPTIVE = new BoolSetting("adaptive",
			"Automatische Botstärke", true);

	/** Kampfstil des Bots. */
	private static final ModeSetting STYLE = new ModeSetting("botStyle", "Gegnerstil",
			new String[] {"Ausgewogen", "Rush", "Konter", "Defensiv"}, "Ausgewogen");
	/**
	 * Changing it runs applyPreset, and its option index is the row of PRESET_VALUES; "Eigene" has
	 * index 6, one past the six rows, so it has no row.
	 */
	static final ModeSetting PRESET = new ModeSetting("preset", "Vorlage", PRESETS, "Durchschnitt");
	/**
	 * Each stat slider's position in VALUES is the PRESET_VALUES column it receives, so REACH
	 * takes column 0 of every row.
	 */
	static final SliderSetting REACH = new SliderSetting("reach", "Reichweite", 2.5, 6.0, 0.1, 3.0);
	static final SliderSetting CPS = new SliderSetting("cps", "Klicks pro Sekunde", 1, 20, 0.5, 9);
	static final SliderSetting CPS_VAR = new SliderSetting("cpsVar", "Klick-Streuung", 0, 5, 0.5, 2);
	static final SliderSetting AIM = new SliderSetting("aim", "Zielfehler", 0, 15, 0.1, 4);
	static final SliderSetting TURN = new SliderSetting("turn", "Drehtempo", 5, 180, 5, 35);
	/**
	 * The bot's reaction time in milliseconds, copied unchanged into the profile's reactMs.
	 */
	static final SliderSetting REACT = new SliderSetting("react", "Reaktionszeit", 0, 600, 10, 220);
	/**
	 * STRAFE and the percentage sliders below it are shown with pct() and truncated to int when
	 * copied into the profile.
	 */
	static final SliderSetting STRAFE = new SliderSetting("strafe", "Strafen", 0, 100, 5, 55);
	/** Strafe-Tempo: wie oft die Seite wechselt. Kleiner = hektischer. */
	static final SliderSetting STRAFE_SPEED = new SliderSetting("strafeSpeed", "Strafe-Tempo", 5, 40, 1, 17);
	/**
	 * W-Tap chance in percent; like the other technique sliders it fills one int field of the
	 * profile.
	 */
	static final SliderSetting WTAP = new SliderSetting("wtap", "W-Tap", 0, 100, 5, 35);
	static final SliderSetting BLOCKHIT = new SliderSetting("blockhit", "Blockhit", 0, 100, 5, 20);
	static final SliderSetting CRIT = new SliderSetting("crit", "Krit-Sprünge", 0, 100, 5, 25);
	static final SliderSetting COMBO = new SliderSetting("combo", "Combo halten", 0, 100, 5, 45);
	static final SliderSetting JUMPRESET = new SliderSetting("jumpReset", "Rücksto\u00df abfangen", 0, 100, 5, 30);
	static final SliderSetting CLUTCH = new SliderSetting("clutch", "Retten mit Block", 0, 100, 5, 50);
	static final SliderSetting TACTIC = new SliderSetting("tactic", "Taktische Bl\u00f6cke", 0, 100, 5, 45);
	/**
	 * A blank or whitespace-only name falls back to "Sparring" when begin() builds the bot's
	 * profile.
	 */
	static final TextSetting NAME = new TextSetting("name", "Name", "Sparring")
			.maxLength(16).placeholder("Sparring");
	/** Skin by Minecraft name: the bot's profile gets that player's textures. */
	static final TextSetting SKIN = new TextSetting("skin", "Skin von", "")
			.maxLength(16).placeholder("Minecraft-Name");
	/** Gear: you get the same set as the bot. */
	static final ModeSetting ARMOR = new ModeSetting("armor", "Rüstung",
			new String[] {"Keine", "Leder", "Kette", "Eisen", "Diamant"}, "Eisen");
	/**
	 * The option index picks the entry of the weapons array in kit(); index 0 ("Faust") maps to
	 * null, which leaves hotbar slot 0 empty.
	 */
	static final ModeSetting WEAPON = new ModeSetting("weapon", "Waffe",
			new String[] {"Faust", "Holzschwert", "Steinschwert", "Eisenschwert", "Diamantschwert"}, "Eisenschwert");
	/**
	 * Becomes the bot's max-health attribute and is part of progressKey(); the HUD label halves
	 * it, so 20 shows as 10 ♥.
	 */
	static final SliderSetting HEALTH = new SliderSetting("health", "Leben", 10, 100, 2, 20);
	/**
	 * The chosen option string ("1" to "3") is the key of the slot's object in
	 * trainingspartner.json.
	 */
	static final ModeSetting SLOT = new ModeSetting("slot", "Speicherplatz", new String[] {"1", "2", "3"}, "1");

	/** The stats that live as bars (everything the presets fill). */
	private static final SliderSetting[] VALUES = {REACH, CPS, CPS_VAR, AIM, TURN, REACT, STRAFE, WTAP, BLOCKHIT, CRIT, COMBO, JUMPRESET, CLUTCH, TACTIC};

	/** Shared profile the bot reads; syncProfile refills it in place. */
	private static final PartnerBrain.Profile PROFILE = new PartnerBrain.Profile();
	/** Guard: preset application rewrites the bars; must not flip "Eigene" on the way. */
	private static boolean applying;

	/** Half size of the floor: x = ±8, z = ±5. */
	static final int HALF_X = 8;
	/**
	 * With HALF_X = 8 and HALF_Z = 5 the floor spans -8..8 and -5..5, which gives 17 by 11 blocks
	 * around the center.
	 */
	static final int HALF_Z = 5;

	// Run state is shared between the client tick and the integrated server thread.
	private static volatile boolean running;
	/**
	 * The current bot, or null; stop() clears it on the server thread, so readers copy it into a
	 * local before they use it.
	 */
	private static volatile FakePlayer bot;
	/**
	 * Arena center: ay is the floor's block level, and fighters stand at ay + 1.
	 */
	private static volatile int ax, ay, az;
	/**
	 * UUID of the local player, used to look up the matching EntityPlayerMP on the server each
	 * time it is needed.
	 */
	private static volatile UUID player;
	/**
	 * Game mode from before build(), which stop() restores.
	 */
	private static WorldSettings.GameType previousMode;
	/**
	 * Player position from before build(); it is null until an arena exists, and stop() uses that
	 * to decide whether to clear and teleport back.
	 */
	private static volatile double[] backTo;
	/**
	 * Written by the skin thread in begin() before that thread schedules build(), which reads it.
	 */
	private static volatile GameProfile botProfile;
	/**
	 * you/them count won rounds, hits/taken count hits landed and received, combo counts
	 * consecutive player hits, and bestCombo is its maximum.
	 */
	private static volatile int you, them, hits, taken, combo, bestCombo;
	/** The next spawn is scheduled (after a kill or death) — prevents double scoring. */
	private static volatile boolean resetPending;
	/** The player has walked onto the floor — the kill zone wakes up. */
	private static volatile boolean arrived;
	/**
	 * Adaptive level of the current round, or null when the round uses manual slider values.
	 */
	private static volatile Integer roundLevel;
	/**
	 * Key the current round's result is recorded under; it stays null until a round has been
	 * prepared, and roundOver then skips recording.
	 */
	private static String roundKey;
	/**
	 * The bot's tick counter at round start, used by roundOver to work out the round's length.
	 */
	private static int roundStarted;
	/**
	 * Reused across sessions; begin() replaces it only when the history file path changes, and
	 * closes the old store first.
	 */
	private static ReplayPracticeHistory.Store progressStore;
	private static File progressFile;
	/**
	 * Label shown in the HUD and the settings panel; prepareRound sets it.
	 */
	private static volatile String difficultyStatus = "";

	/** Style selected for the next round (see {@link #prepareRound}). */
	public static PartnerBrain.Style botStyle() {
		// The order of STYLE's options must match the order of PartnerBrain.Style, because the
		// index maps directly onto it.
		return PartnerBrain.Style.values()[STYLE.index()];
	}

	public static String botStyleLabel() {
		// The English labels run parallel to STYLE.options, so the same index picks either
		// language.
		return (Lang.english() ? new String[] {"Balanced", "Rush", "Counter", "Defensive"} : STYLE.options)[STYLE.index()];
	}

	public static void cycleBotStyle() {
		// The modulo wraps around, so "Defensiv" (index 3) moves on to "Ausgewogen" (index 0).
		STYLE.set(STYLE.options[(STYLE.index() + 1) % STYLE.options.length]);
		ClientConfig.save();
	}

	public static boolean adaptive() { return ADAPTIVE.on(); }

	public static void toggleAdaptive() {
		ADAPTIVE.set(!ADAPTIVE.on());
		ClientConfig.save();
	}

	/** Fills the profile from the preset row of an adaptive level. */
	public static void adaptiveProfile(PartnerBrain.Profile out, int level) {
		// Example: level 3 reads row 4 ("Profi") and level 1 reads row 2 ("Durchschnitt").
		double[] v = PRESET_VALUES[level == 0 ? 0 : level + 1]; // Level 0 uses the first row; higher levels skip the second.
		// Reach is capped at 3.0 here, so a row's 4.2 becomes 3.0 in adaptive play.
		out.reach = Math.min(3.0, v[0]);
		out.cps = v[1]; out.cpsVar = v[2]; out.aimErr = v[3]; out.turn = v[4]; out.reactMs = v[5];
		out.strafe = (int) v[6]; out.wtap = (int) v[7]; out.blockhit = (int) v[8]; out.crit = (int) v[9];
		out.combo = (int) v[10]; out.jumpReset = (int) v[11]; out.clutch = (int) v[12]; out.tactic = (int) v[13];
		// The rows have no strafe-speed column, so adaptive rounds use 17, the slider's default.
		out.strafeSpeed = 17;
	}

	private static String progressKey() {
		// The key combines the player's UUID with armor, weapon and health, so each gear and
		// health combination keeps a separate history.
		return ReplayPracticeHistory.key(player.toString(), "sparring-v1:" + ARMOR.get() + ':' + WEAPON.get() + ':' + HEALTH.value(), 0L);
	}

	/** Stops the bot, loads the round history, then kits and places both fighters on the server thread. */
	private static void prepareRound(EntityPlayerMP sp, FakePlayer b) {
		// Clearing the brain halts the bot at once, and resetPending blocks further scoring until
		// the new round is in place.
		b.brain = null; b.actions.stopAll(); resetPending = true;
		PartnerBrain.Style style = botStyle();
		String key = progressKey();
		boolean auto = adaptive();
		// The history snapshot arrives asynchronously, so the actual setup is handed to the server
		// thread.
		progressStore.snapshot(key).thenAccept(h -> {
			MinecraftServer srv = server();
			if (srv == null) return;
			srv.func_152344_a(() -> {
				// Abandon the setup if sparring stopped, a different bot is running, the player is
				// flagged dead, or player and bot are in different worlds.
				if (!running || bot != b || sp.field_70128_L || sp.field_70170_p != b.field_70170_p) return;
				if (!key.equals(progressKey())) { prepareRound(sp, b); return; } // Settings changed while loading.
				// Both fighters get fresh kits, and the bot's max health is reapplied because
				// HEALTH may have changed.
				kit(sp); kit(b); b.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(HEALTH.value());
				// With adaptive strength on, the snapshot picks the level; otherwise roundLevel
				// stays null and the sliders rule.
				roundKey = key; roundLevel = auto ? h.nextBotLevel() : null;
				// When the snapshot is not durable, the label says the history lasts for this
				// session only.
				difficultyStatus = auto ? AdaptiveBotDifficulty.label(roundLevel, Lang.english()) + (h.durable ? "" : tr(" (nur Sitzung)", " (session only)")) : tr("Manuell", "Manual");
				// syncProfile must run after roundLevel is set so that PROFILE holds this round's
				// level row; roundStarted takes the bot's current tick.
				syncProfile(); place(sp, b); roundStarted = b.field_70173_aa; UUID id = player;
				// The bounds are x min/max, z min/max and the standing height; for ax = 100 the x
				// range is 92 to 109, since the floor's last block ends at +8 + 1. The player is
				// looked up by UUID on every supplier call.
				b.brain = new PartnerBrain(b, PROFILE, () -> srv.func_71203_ab().func_177451_a(id),
						new double[] {ax - HALF_X, ax + HALF_X + 1, az - HALF_Z, az + HALF_Z + 1, ay + 1}, false, style, new Random());
				// Cleared only after placement, so no hit or fall can score while positions are
				// reset.
				resetPending = false;
			});
		});
	}

	public TrainingPartner() {
		super("trainingspartner", "Trainingspartner",
				"Sparring gegen einen Bot, den du selbst einstellst – von Anfänger bis Hacker",
				Category.TRAINING);
	}

	@Override public String icon() { return "sword"; }
	/** Started and stopped by its buttons. */
	@Override public boolean isToggleable() { return false; }

	/** Setting and HUD texts follow the global language switch; presets and skin names stay. */
	private static String tr(String de, String en) { return Lang.english() ? en : de; }

	/** Percent value for a percentage label. */
	private static String pct(double v) {
		// Rounds to a whole number, so 55.0 shows as "55 %".
		return Math.round(v) + " %";
	}

	@Override
	public void init() {
		// The start button goes through start(), which runs begin() once TrainingCamp has a world
		// ready.
		add(new ButtonSetting("start", "Sparring starten", TrainingPartner::start)
				.desc("Öffnet die Trainingswelt, falls du auf einem Server bist"));
		add(new ButtonSetting("stop", "Sparring beenden", TrainingPartner::stop)
				.visibleIf(() -> running));
		// The lines are built by a supplier, so the counters are read fresh each time the panel
		// draws.
		add(new InfoSetting("score", "Stand", () -> Arrays.asList(
				"\u00a77" + tr("Du ", "You ") + "\u00a7g" + you + " \u00a78: \u00a7h" + them + " \u00a77" + tr("Partner", "partner"),
				"\u00a77" + tr("Treffer ", "Hits ") + "\u00a7f" + hits + " \u00a78\u00b7 \u00a77" + tr("kassiert ", "taken ") + "\u00a7f" + taken
						+ " \u00a78\u00b7 \u00a77" + tr("beste Combo ", "best combo ") + "\u00a7f" + bestCombo)).boxed()
				.visibleIf(() -> running));
		add(STYLE.desc("Rush drängt, Konter wartet auf eine Öffnung, Defensiv hält Abstand. Gilt ab der nächsten Runde."));

		add(ADAPTIVE.desc("Replay und Sparring: Stärke erst zwischen Versuchen anpassen; ausschalten für manuelle Werte"));
		add(new InfoSetting("adaptiveRule", "So passt sich die Stärke an", () -> Arrays.asList(
				tr("Drei Abschlüsse: zwei Erfolge erhöhen, zwei Niederlagen senken die Stufe.", "Three completions: two successes raise, two defeats lower the level."),
				tr("Bronze bis Diamant; Abbrüche zählen nicht. Start auf Silber.", "Bronze to Diamond; stops do not count. Start at Silver."))).visibleIf(ADAPTIVE::on));
		add(new InfoSetting("adaptiveStatus", "Aktuelle Botstärke",
				() -> Arrays.asList(difficultyStatus)).visibleIf(TrainingPartner::running));
		// Picking a preset rewrites all stat sliders through applyPreset.
		add(PRESET.onChange(TrainingPartner::applyPreset)
				.desc("Fertige Stärke – danach kannst du alles einzeln ändern"));

		add(new SectionSetting("secFight", "Kampfwerte"));
		add(REACH.format(v -> String.format(Locale.GERMANY, "%.1f Blöcke", v))
				.desc("Wie weit er trifft (normal 3,0)"));
		add(CPS.format(v -> String.format(Locale.GERMANY, "%.1f", v)));
		add(CPS_VAR.format(v -> String.format(Locale.GERMANY, "\u00b1 %.1f", v)).desc("Wie unregelmäßig er klickt"));
		add(AIM.format(v -> String.format(Locale.GERMANY, "%.1f°", v)).desc("Wie weit er neben dich zielt"));
		add(TURN.format(v -> Math.round(v) + "° / Tick").desc("Wie schnell er sich zu dir dreht"));
		add(REACT.format(v -> Math.round(v) + " ms").desc("Wie spät er sieht, wohin du dich bewegst"));

		add(new SectionSetting("secTech", "Techniken"));
		add(STRAFE.format(TrainingPartner::pct).desc("Seitlich laufen, während er kämpft"));
		// The sub-setting is shown only while STRAFE is above 0, because strafe speed has no
		// effect without strafing.
		add(STRAFE_SPEED.format(v -> Math.round(v) + (v < 1.5 ? " Tick" : " Ticks"))
				.desc("Wie oft er die Richtung wechselt – kleiner ist hektischer")
				.visibleIf(() -> STRAFE.value() > 0).sub());
		add(WTAP.format(TrainingPartner::pct).desc("Nach einem Treffer kurz W loslassen – mehr Rückstoß"));
		add(BLOCKHIT.format(TrainingPartner::pct).desc("Nach einem Treffer kurz blocken – halber Schaden"));
		add(CRIT.format(TrainingPartner::pct).desc("Vor dem Schlag springen"));
		add(COMBO.format(TrainingPartner::pct).desc("Nach einem Treffer dranbleiben"));
		add(JUMPRESET.format(TrainingPartner::pct).desc("Beim Getroffenwerden springen – weniger Rückstoß"));
		add(CLUTCH.format(TrainingPartner::pct).desc("\u00dcber der Kante einen Block unter sich setzen"));
		add(TACTIC.format(TrainingPartner::pct).desc("Im Kampf bauen: Block hinter sich an der Kante, Wand bei wenig Leben, gegen Combos hochbauen"));

		add(new SectionSetting("secLook", "Aussehen & Ausrüstung"));
		add(NAME);
		add(SKIN.desc("Skin eines Minecraft-Spielers (leer = Standard)"));
		add(ARMOR.desc("Du bekommst dieselbe Ausrüstung"));
		add(WEAPON);
		// Health is in half-hearts, so the label divides by two: 20 becomes "10 ♥".
		add(HEALTH.format(v -> Math.round(v / 2) + " \u2665"));

		add(new SectionSetting("secSave", "Speichern"));
		add(SLOT);
		add(new ButtonSetting("save", "Speichern", TrainingPartner::saveSlot)
				.desc("Alle Werte auf diesem Platz speichern"));
		add(new ButtonSetting("load", "Laden", TrainingPartner::loadSlot));

		// Moving any stat slider by hand switches the preset to "Eigene" through markCustom.
		for (SliderSetting s : VALUES) {
			s.onChange(TrainingPartner::markCustom);
		}

		// The first supplier gives the live lines; the second gives fixed sample lines for
		// previewing the HUD.
		addHud(new TextHud("trainingspartner", "Trainingspartner", 0.5f, 0.06f,
				TrainingPartner::hudLines,
				() -> Arrays.asList("\u00a7l\u00a76Sparring \u00a78\u00b7 \u00a77Durchschnitt",
						"\u00a7gDu 3 \u00a78: \u00a7h2 Partner", "\u00a77Treffer \u00a7f41 \u00a78\u00b7 \u00a77Combo \u00a7f6"),
				TrainingPartner::running, () -> -1, () -> true, () -> true));

		// Registers onHurt, onMelee and onTick with the event bus.
		SafeEvents.register(this);
	}

	//region Presets & slots

	private static void applyPreset() {
		int i = PRESET.index();
		// For "Eigene" the sliders keep their current values.
		if (i >= PRESET_VALUES.length) return; // "Eigene" keeps what is there
		applying = true;
		try {
			// setClamped keeps each preset value inside its slider's range.
			for (int k = 0; k < VALUES.length; k++) VALUES[k].setClamped(PRESET_VALUES[i][k]);
		} finally {
			// The finally block resets the guard even if a setter throws, so later manual changes
			// still mark custom.
			applying = false;
		}
		ClientConfig.save();
	}

	/** Slider moved by hand: the preset becomes "Eigene". */
	private static void markCustom() {
		// During a preset apply or slot load, slider changes come from code rather than from the
		// user.
		if (applying) return;
		if (PRESET.index() != PRESETS.length - 1) {
			// Setting PRESET fires applyPreset, which returns at once for "Eigene"; the guard also
			// stops the change from looping back here.
			applying = true;
			PRESET.set("Eigene");
			applying = false;
		}
	}

	private static File slotFile() {
		// The slot file lives in the client config directory.
		return new File(ClientConfig.dir(), "trainingspartner.json");
	}

	/**
	 * PRESET comes before the sliders, so on load the stored slider values are applied after the
	 * preset. STYLE, ADAPTIVE and SLOT are not part of a slot.
	 */
	private static Setting<?>[] stored() {
		return new Setting<?>[] {PRESET, REACH, CPS, CPS_VAR, AIM, TURN, REACT,
				STRAFE, WTAP, BLOCKHIT, CRIT, COMBO, JUMPRESET, CLUTCH, TACTIC, NAME, SKIN, ARMOR, WEAPON, HEALTH};
	}

	/** Set by slots() when the file exists but could not be read. */
	private static boolean slotsFailed;

	private static JsonObject slots() {
		// Reset on every call, so the flag describes only the latest read.
		slotsFailed = false;
		try {
			// An unreadable or missing file is treated as empty. An unreadable one is never
			// written over.
			if (slotFile().isFile()) return new JsonParser().parse(JsonFiles.read(slotFile())).getAsJsonObject();
		} catch (Exception e) {
			// The failure is remembered so that saveSlot refuses to write over the file.
			slotsFailed = true;
			BwLog.LOG.warn("trainingspartner.json unlesbar: " + e);
		}
		return new JsonObject();
	}

	private static void saveSlot() {
		JsonObject all = slots();
		// Writing now would replace the unreadable file's other slots with a file holding only
		// this one.
		if (slotsFailed) return;
		JsonObject s = new JsonObject();
		for (Setting<?> st : stored()) s.add(st.id, st.toJson());
		// Only the chosen slot's key is replaced; the other slots are written back unchanged.
		all.add(SLOT.get(), s);
		try {
			// The write is atomic, so a failure leaves the old file intact, and the error text
			// goes to chat.
			JsonFiles.writeAtomic(slotFile(), all.toString());
			chat("\u00a7g" + tr("Gespeichert auf Platz ", "Saved to slot ") + SLOT.get());
		} catch (Exception e) {
			chat("\u00a7h" + e.getMessage());
		}
	}

	private static void loadSlot() {
		JsonObject all = slots();
		// An unreadable file also arrives here as an empty object and is reported as an empty
		// slot.
		if (!all.has(SLOT.get())) {
			chat("\u00a77" + tr("Platz ", "Slot ") + SLOT.get() + tr(" ist leer.", " is empty."));
			return;
		}
		// The guard keeps loaded sliders from switching the preset to "Eigene".
		JsonObject s = all.getAsJsonObject(SLOT.get());
		applying = true;
		try {
			// Keys missing from the slot leave those settings as they are.
			for (Setting<?> st : stored()) if (s.has(st.id)) st.fromJson(s.get(st.id));
		} finally {
			applying = false;
		}
		// Saves the loaded values as the current client config.
		ClientConfig.save();
		chat("\u00a7g" + tr("Platz ", "Slot ") + SLOT.get() + tr(" geladen.", " loaded."));
	}

	//endregion

	//region Service

	/** One source of truth: sliders/presets while idle, adaptive level only while a round is running. */
	private static void syncProfile() {
		// While idle or in a manual round the sliders fill the profile; only a running adaptive
		// round uses its level row.
		if (!running || roundLevel == null) {
			fixedProfile(PROFILE);
			return;
		}
		adaptiveProfile(PROFILE, roundLevel);
	}

	public static PartnerBrain.Profile fixedProfile() {
		// Returns a new profile, so callers do not share PROFILE.
		PartnerBrain.Profile out = new PartnerBrain.Profile();
		fixedProfile(out);
		return out;
	}

	/** Fills the profile from the current slider values. */
	private static void fixedProfile(PartnerBrain.Profile out) {
		out.reach = REACH.value();
		out.cps = CPS.value();
		out.cpsVar = CPS_VAR.value();
		out.aimErr = AIM.value();
		out.turn = TURN.value();
		out.reactMs = REACT.value();
		out.strafe = (int) STRAFE.value();
		// Strafe speed is rounded, whereas the percentage fields are truncated by the int cast, so
		// 54.9 would become 54.
		out.strafeSpeed = (int) Math.round(STRAFE_SPEED.value());
		out.wtap = (int) WTAP.value();
		out.blockhit = (int) BLOCKHIT.value();
		out.crit = (int) CRIT.value();
		out.combo = (int) COMBO.value();
		out.jumpReset = (int) JUMPRESET.value();
		out.clutch = (int) CLUTCH.value();
		out.tactic = (int) TACTIC.value();
	}

	private static MinecraftServer server() {
		Minecraft mc = Minecraft.func_71410_x();
		// Only a singleplayer session has an integrated server; otherwise the result is null, and
		// callers treat null as "sparring impossible".
		return mc.func_71356_B() ? mc.func_71401_C() : null;
	}

	private static void chat(String m) {
		Minecraft mc = Minecraft.func_71410_x();
		// Without a player entity (no world loaded) the message is dropped.
		if (mc.field_71439_g != null) {
			mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a76[" + tr("Sparring", "Sparring") + "] \u00a7r" + m));
		}
	}

	public static boolean running() { return running; }

	public static void start() {
		TrainingCamp.inWorld(TrainingPartner::begin);
	}

	private static void begin() {
		HotbarMemory.module("sparring");
		Minecraft mc = Minecraft.func_71410_x();
		MinecraftServer srv = server();
		// Closes the open screen before anything else, including the case where no server is
		// available.
		mc.func_147108_a(null);
		if (srv == null || mc.field_71439_g == null) return;
		// Only one trainer runs at a time, and a running sparring session is stopped before its
		// state is reset.
		if (AiDuel.running()) AiDuel.stop();
		if (running) stop();
		roundLevel = null; roundKey = null;
		File file = new File(mc.field_71412_D, "config/ascend/bot-sparring-history.json").getAbsoluteFile();
		// The store is kept while the path stays the same, so pending history is not reopened; a
		// new path closes the old store first.
		if (!file.equals(progressFile)) {
			if (progressStore != null) progressStore.close();
			progressFile = file; progressStore = new ReplayPracticeHistory.Store(file);
		}
		// running is still false here, so PROFILE takes the slider values.
		syncProfile();
		player = mc.field_71439_g.func_110124_au();
		bestCombo = combo = taken = hits = them = you = 0;
		// Set before the thread starts; build() checks it, so a stop() in between means no arena
		// is built.
		running = true;
		// The skin lookup can block (profile service), so it runs off the tick thread;
		// the arena itself is built on the server thread.
		String skin = SKIN.get().trim();
		// The thread sets botProfile first and only then queues build(), so build() always sees
		// this run's profile.
		Thread t = new Thread(() -> {
			botProfile = profileWithSkin(NAME.get().trim().isEmpty() ? "Sparring" : NAME.get().trim(), skin);
			srv.func_152344_a(TrainingPartner::build);
		}, "Ascend-Sparring");
		// Daemon, so a hanging profile lookup does not keep the game process alive.
		t.setDaemon(true);
		t.start();
		chat("\u00a7f" + tr("Sparring gegen ", "Sparring against ") + "\u00a76" + PRESET.get()
				+ "\u00a7f. \u00a77" + tr("Stopp mit ", "Stop with ") + "\u00a7f"
				+ Keyboard.getKeyName(Math.max(1, TrainingDrills.STOP_KEY.key())));
	}

	/** Bot profile with the textures of the given player, if that player is found. */
	private static GameProfile profileWithSkin(String name, String skin) {
		GameProfile gp = FakePlayers.profile(name);
		// Only names of 1 to 16 letters, digits or underscores are looked up; anything else
		// returns the plain profile.
		if (skin.isEmpty() || !skin.matches("[A-Za-z0-9_]{1,16}")) return gp;
		try {
			MinecraftServer srv = server();
			// Resolves the name to a profile through the integrated server; with no server the bot
			// keeps its plain profile.
			GameProfile owner = srv == null ? null : srv.func_152358_ax().func_152655_a(skin);
			if (owner != null) {
				// Filling a profile may query the session server.
				owner = Minecraft.func_71410_x().func_152347_ac().fillProfileProperties(owner, true);
				// Copies each textures property of the found player onto the bot's profile.
				for (Property p : owner.getProperties().get("textures")) {
					gp.getProperties().put("textures", p);
				}
			}
		} catch (Exception e) {
			// A failed lookup is only logged, and the bot keeps its default look.
			BwLog.LOG.info("Skin für Trainingspartner nicht geladen: " + e);
		}
		return gp;
	}

	private static void build() {
		// Runs on the server thread.
		MinecraftServer srv = MinecraftServer.func_71276_C();
		EntityPlayerMP sp = srv == null ? null : srv.func_71203_ab().func_177451_a(player);
		// If the player is gone or sparring stopped meanwhile, nothing is built and backTo stays
		// null.
		if (sp == null || !running) return;
		WorldServer w = (WorldServer) sp.field_70170_p;
		// Game mode and position are saved before anything changes, so stop() can restore both.
		previousMode = sp.field_71134_c.func_73081_b();
		backTo = new double[] {sp.field_70165_t, sp.field_70163_u, sp.field_70161_v};
		// Arena in the duel zone near the player, at a free height.
		int[] at = TrainingWorld.zone(TrainingWorld.DUEL,
				(int) Math.floor(sp.field_70165_t), (int) Math.floor(sp.field_70161_v));
		ax = at[0]; az = at[1];
		// The search box is the floor plus a margin of 6, the same horizontal margin clearArena
		// empties.
		int y = TrainingDrills.freeHeight(w, ax - HALF_X - 6, az - HALF_Z - 6,
				ax + HALF_X + 6, az + HALF_Z + 6, 12, 8, (int) TrainingArena.HEIGHT.value());
		// When no free height is found (result 0 or below), the configured arena height is used,
		// capped at 200.
		ay = y > 0 ? y : Math.min(200, (int) TrainingArena.HEIGHT.value());
		// Clears the whole box before building, so leftover terrain cannot block the floor or
		// fighters.
		clearArena(w);
		// Checkered floor with a marked center line.
		for (int x = -HALF_X; x <= HALF_X; x++) for (int z = -HALF_Z; z <= HALF_Z; z++) {
			// The center line x = 0 uses metadata 1; elsewhere the parity of x + z alternates 0
			// and 8, so (1,0) gets 8 and (2,0) gets 0. The & 1 also works for negative
			// coordinates.
			w.func_180501_a(new BlockPos(ax + x, ay, az + z),
					Blocks.field_150406_ce.func_176203_a(x == 0 ? 1 : ((x + z) & 1) == 0 ? 0 : 8), 2);
		}
		List<BlockPos> floor = new ArrayList<BlockPos>();
		for (int x = -HALF_X; x <= HALF_X; x++) for (int z = -HALF_Z; z <= HALF_Z; z++) floor.add(new BlockPos(ax + x, ay, az + z));
		// Every floor position is passed to FloatingRock.under, which places its blocks through
		// the same setBlock call with flag 2.
		FloatingRock.under(floor, 9, (p, s) -> w.func_180501_a(p, s, 2));
		// The bot spawns on the right side of the floor, facing the player's side.
		sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
		kit(sp);
		// The bot stands at ax + 5.5 facing yaw 90, toward the player's start at ax - 4.5.
		bot = FakePlayers.spawn(w, botProfile, ax + 5 + 0.5, ay + 1, az + 0.5, 90f);
		kit(bot);
		bot.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(HEALTH.value());
		// prepareRound places both fighters and starts the first round.
		prepareRound(sp, bot);
	}

	private static void kit(EntityPlayer p) {
		// Clears the inventory first, so items from earlier play are not carried into the fight.
		p.field_71071_by.func_174888_l();
		Item[] weapons = {null, Items.field_151041_m, Items.field_151052_q, Items.field_151040_l, Items.field_151048_u};
		// The weapons array runs parallel to WEAPON's options.
		Item weapon = weapons[WEAPON.index()];
		if (weapon != null) p.field_71071_by.func_70299_a(0, new ItemStack(weapon));
		// Slot 1 gets a full stack of wool with metadata 11; place() later removes only wool
		// blocks, so building stays within wool.
		p.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 64, 11));
		Item[][] armor = { // boots, legs, chest, helmet
				null,
				{Items.field_151021_T, Items.field_151026_S, Items.field_151027_R, Items.field_151024_Q},
				{Items.field_151029_X, Items.field_151022_W, Items.field_151023_V, Items.field_151020_U},
				{Items.field_151167_ab, Items.field_151165_aa, Items.field_151030_Z, Items.field_151028_Y},
				{Items.field_151175_af, Items.field_151173_ae, Items.field_151163_ad, Items.field_151161_ac}};
		// Index 0 ("Keine") is null, which empties all four armor slots.
		Item[] set = armor[ARMOR.index()];
		// The armor inventory is filled boots first and helmet last, matching the order of each
		// set.
		for (int i = 0; i < 4; i++) p.field_71071_by.field_70460_b[i] = set == null ? null : new ItemStack(set[i]);
		// Selects hotbar slot 0, so the weapon is in hand.
		p.field_71071_by.field_70461_c = 0;
		// Pushes the inventory changes to the container so that the client sees the new kit.
		p.field_71069_bz.func_75142_b();
	}

	private static void place(EntityPlayerMP sp, FakePlayer b) {
		// Both start every round with full health and food, no fire, no fall distance and no motion.
		for (EntityPlayer p : new EntityPlayer[] {sp, b}) {
			p.func_70606_j(p.func_110138_aP());
			p.field_70172_ad = 0; p.field_70737_aN = 0; // damage immunity from the last exchange
			p.func_71024_bL().func_75122_a(20, 20f); p.func_70066_B(); p.field_70143_R = 0f;
			p.field_70179_y = 0; p.field_70181_x = 0; p.field_70159_w = 0;
		}
		// The kill zone disarms until the player has stood on the floor again; otherwise the
		// teleport could count as a fall.
		arrived = false;
		// The player starts 5 blocks west of center facing yaw -90, which is toward the bot, ten
		// blocks away.
		sp.field_71135_a.func_147364_a(ax - 5 + 0.5, ay + 1, az + 0.5, -90f, 5f);
		b.func_70634_a(ax + 5 + 0.5, ay + 1, az + 0.5);
		// Also faces the bot toward the player and stops any movement carried over from the last
		// round.
		b.actions.look(90f, 0f);
		b.actions.stopAll();
		// Remove wool placed during the last round.
		WorldServer w = (WorldServer) sp.field_70170_p;
		// Searches the floor area plus 4 blocks each way, from 3 below to 6 above floor level.
		for (int x = -(HALF_X + 4); x <= HALF_X + 4; x++) for (int z = -(HALF_Z + 4); z <= HALF_Z + 4; z++) {
			for (int y = -3; y <= 6; y++) {
				BlockPos q = new BlockPos(ax + x, ay + y, az + z);
				if (y == 0 && Math.abs(x) <= HALF_X && Math.abs(z) <= HALF_Z) continue; // the floor itself
				// Only wool is removed, so the floor and FloatingRock blocks stay.
				if (w.func_180495_p(q).func_177230_c() == Blocks.field_150325_L) w.func_175698_g(q);
			}
		}
	}

	private static void clearArena(WorldServer w) {
		// Empties every non-air block within x ±14, z ±11 and y -12 to +8 around the center.
		for (int x = -(HALF_X + 6); x <= HALF_X + 6; x++) for (int z = -(HALF_Z + 6); z <= HALF_Z + 6; z++) {
			for (int y = -(12); y <= 8; y++) {
				BlockPos p = new BlockPos(ax + x, ay + y, az + z);
				if (!w.func_175623_d(p)) w.func_175698_g(p);
			}
		}
	}

	public static void stop() {
		// A second call, or a call while idle, does nothing.
		if (!running) return;
		AcademyPractice.onTrainerStopped("sparring");
		// Cleared before the server task, so pending prepareRound tasks see running = false and
		// abandon their setup.
		running = false;
		MinecraftServer srv = server();
		// Without an integrated server only the flag is cleared, and no final score goes to chat.
		if (srv == null) return;
		UUID id = player;
		srv.func_152344_a(() -> {
			FakePlayer b = bot;
			// The field is cleared before removal, so event handlers stop treating the entity as
			// the bot.
			bot = null;
			if (b != null) FakePlayers.remove(b);
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
			// The arena stands in the world the partner was spawned in.
			WorldServer w = b != null ? (WorldServer) b.field_70170_p : srv.func_71218_a(0);
			// backTo is only set once build() has placed this round's arena.
			if (backTo != null) clearArena(w);
			if (sp != null) {
				if (previousMode != null) sp.func_71033_a(previousMode);
				// Takes away the sparring kit and restores full health, with no fall distance or
				// motion.
				sp.field_71071_by.func_174888_l(); sp.field_71069_bz.func_75142_b();
				sp.func_70606_j(sp.func_110138_aP());
				sp.field_70143_R = 0f;
				sp.field_70179_y = 0; sp.field_70181_x = 0; sp.field_70159_w = 0;
				// In the training world the player goes to its hub; elsewhere back to the saved
				// position, with pitch 10.
				if (TrainingWorld.isTrainingWorld(w)) TrainingWorld.hub(sp);
				else if (backTo != null) sp.field_71135_a.func_147364_a(backTo[0], backTo[1], backTo[2], sp.field_70177_z, 10f);
			}
			backTo = null; previousMode = null;
		});
		// Chats the final score; it runs right away on the calling thread, not in the server task.
		chat("\u00a77" + tr("Sparring beendet: ", "Sparring over: ") + "\u00a7g" + you + " \u00a78: \u00a7h" + them
				+ " \u00a78\u00b7 \u00a77" + tr("Treffer ", "hits ") + "\u00a7f" + hits
				+ " \u00a78\u00b7 \u00a77" + tr("beste Combo ", "best combo ") + "\u00a7f" + bestCombo);
	}

	//endregion

	//region Referee (server side: counting and rematch)

	@SubscribeEvent
	public void onHurt(LivingHurtEvent e) {
		// Copies the bot, which stop() can clear concurrently, into a local.
		FakePlayer b = bot;
		// Only server-side damage counts; client-world events are ignored.
		if (!running || b == null || e.entityLiving.field_70170_p.field_72995_K) return;
		boolean botHit = e.entityLiving == b;
		boolean playerHit = e.entityLiving.func_110124_au().equals(player);
		if (!botHit && !playerHit) return;
		// Reach check: melee hits from further than the attacker's reach (the bot's profile
		// reach, 3 blocks for the player) are cancelled.
		if (e.source.func_76364_f() instanceof EntityPlayerMP && e.source.func_76346_g() instanceof EntityPlayerMP
				&& !TrainingContact.reachable((EntityPlayerMP) e.source.func_76346_g(), e.entityLiving,
						e.source.func_76346_g() == b ? PROFILE.reach : 3.0)) {
			e.setCanceled(true);
			return;
		}
		// A hit only counts as the player's when the attacking entity's UUID is the player's.
		if (botHit && e.source.func_76346_g() != null && e.source.func_76346_g().func_110124_au().equals(player)) {
			// The combo grows first and bestCombo takes the new value, so going from combo 2 to 3
			// makes bestCombo at least 3.
			hits++; bestCombo = Math.max(bestCombo, ++combo);
		} else if (playerHit && e.source.func_76346_g() == b) {
			// Taking a hit from the bot breaks the player's combo.
			taken++; combo = 0;
		}
		// A lethal hit ends the round instead of killing.
		if (e.entityLiving.func_110143_aJ() - e.ammount <= 0) {
			e.setCanceled(true);
			if (!resetPending) roundOver(botHit); // the bot dying = your point
		}
	}

	@SubscribeEvent
	public void onMelee(AttackEntityEvent e) {
		// The same guards as onHurt: sparring running, a bot present, server side.
		if (!running || bot == null || e.entityPlayer.field_70170_p.field_72995_K) return;
		// Only attacks that target the bot or the player are checked.
		if (e.entityPlayer instanceof EntityPlayerMP && e.target != null && (e.target == bot
				|| e.target.func_110124_au().equals(player))) {
			// Cancelling here stops the swing before damage; onHurt repeats the check for damage
			// from other paths.
			if (!TrainingContact.reachable((EntityPlayerMP) e.entityPlayer, e.target,
					e.entityPlayer == bot ? PROFILE.reach : 3.0)) e.setCanceled(true);
		}
	}

	/** Server thread: counts the point, records the result and schedules the next round. */
	private static void roundOver(boolean youWon) {
		// Set again here, since onHurt calls this directly, and kept until prepareRound finishes.
		resetPending = true;
		if (youWon) you++; else them++;
		FakePlayer current = bot;
		if (current != null && roundKey != null) {
			// Ticks are converted to seconds and clamped to 0.05 to 20, so 500 ticks (25 s)
			// records 20 and 0 ticks records 0.05.
			float seconds = Math.max(0.05f, Math.min(20f, (current.field_70173_aa - roundStarted) / 20f));
			ReplayPracticeReview.Result result = new ReplayPracticeReview.Attempt().finish(
					ReplayPracticeReview.Baseline.unknown(), seconds,
					youWon ? ReplayPracticeReview.End.WIN : ReplayPracticeReview.End.DEATH);
			// The result is stored under this round's key and level, and the bot then stands idle
			// until the next round.
			progressStore.record(roundKey, result, roundLevel); current.brain = null; current.actions.stopAll();
		}
		combo = 0;
		// Titles are shown on the client thread; the first call, with no texts, sets the timing
		// (2, 30 and 8 ticks) before subtitle and title are set.
		Minecraft.func_71410_x().func_152344_a(() -> {
			Minecraft mc = Minecraft.func_71410_x();
			mc.field_71456_v.func_175178_a(null, null, 2, 30, 8);
			mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a7g" + you + " \u00a78: \u00a7h" + them), 2, 30, 8);
			mc.field_71456_v.func_175178_a(SignalText.nativeText(youWon
					? "\u00a7g" + tr("Runde gewonnen", "Round won") : "\u00a7h" + tr("Runde verloren", "Round lost")), null, 2, 30, 8);
		});
		// Back to start positions with fresh health in a later server task.
		MinecraftServer srv = MinecraftServer.func_71276_C();
		// If sparring stopped meanwhile, bot is null and no new round is prepared.
		srv.func_152344_a(() -> {
			EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(player);
			FakePlayer b = bot;
			if (sp != null && b != null) prepareRound(sp, b);
		});
	}

	//endregion

	//region Client tick

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Works only at the end of each client tick, while sparring runs.
		if (e.phase != TickEvent.Phase.END || !running) return;
		// Left the world or singleplayer: the sparring ends.
		if (mc.field_71439_g == null || !mc.func_71356_B()) {
			// Only the flag is cleared here; no server task runs.
			running = false;
			return;
		}
		// Every 10 ticks the profile is refreshed, so slider changes reach the bot mid-round in
		// manual mode.
		if (mc.field_71439_g.field_70173_aa % 10 == 0) syncProfile();
		int key = TrainingDrills.STOP_KEY.key();
		// The stop key counts only when no screen is open, so typing in a GUI does not end the
		// session.
		if (key > 0 && Keyboard.isKeyDown(key) && mc.field_71462_r == null) {
			stop();
			return;
		}
		// Kill zone: whoever falls 8 blocks below the floor loses the round.
		FakePlayer b = bot;
		// The kill zone only counts once you have stood on the floor.
		if (!arrived) {
			// The player has arrived when within 9 blocks of center on x, 6 on z, and 1.5 of
			// standing height; the tick returns here even when this becomes true.
			arrived = Math.abs(mc.field_71439_g.field_70165_t - (ax + 0.5)) < HALF_X + 1
					&& Math.abs(mc.field_71439_g.field_70161_v - (az + 0.5)) < HALF_Z + 1
					&& Math.abs(mc.field_71439_g.field_70163_u - (ay + 1)) < 1.5;
			return;
		}
		MinecraftServer srv = server();
		if (b != null && srv != null && !resetPending
				&& (mc.field_71439_g.field_70163_u < ay - 8 || b.field_70163_u < ay - 8)) {
			// If both fell in the same tick, a bot below the line counts as the player's win.
			boolean youWon = b.field_70163_u < ay - 8;
			// Set on the client thread before scheduling, so the following ticks do not queue the
			// same round end again.
			resetPending = true;
			srv.func_152344_a(() -> roundOver(youWon));
		}
	}

	//endregion

	private static List<String> hudLines() {
		// The HUD shows the current combo, while the settings panel shows bestCombo.
		return Arrays.asList(
				"\u00a7l\u00a76Sparring \u00a78\u00b7 \u00a77" + difficultyStatus,
				"\u00a7g" + tr("Du ", "You ") + you + " \u00a78: \u00a7h" + them + " " + tr("Partner", "Partner"),
				"\u00a77" + tr("Treffer ", "Hits ") + "\u00a7f" + hits + " \u00a78\u00b7 \u00a77" + tr("Combo ", "Combo ") + "\u00a7f" + combo
						+ " \u00a78\u00b7 \u00a77" + tr("kassiert ", "taken ") + "\u00a7f" + taken);
	}

	/** The current bot, or null. */
	public static FakePlayer debugBot() { return bot; }

	/** The bot's profile, freshly synced. */
	static PartnerBrain.Profile profile() {
		// Synced on every call, so the caller sees the current source of values.
		syncProfile(); return PROFILE;
	}

	/** Debug setup: fixed preset values, no adaptive strength, default name and skin. */
	public static void debugSetup(String preset) {
		// Turns adaptive off and applies the preset explicitly, because whether setting PRESET
		// fires its change handler is left to ModeSetting.
		ADAPTIVE.set(false); PRESET.set(preset); applyPreset(); SKIN.set(""); NAME.set("Sparring");
	}

	public static int debugTaken() { return taken; }

	/**
	 * Fixed German wording, whatever the language switch says.
	 */
	public static String debugScore() { return you + ":" + them + " Treffer " + hits + " kassiert " + taken + " Combo " + bestCombo; }
}
