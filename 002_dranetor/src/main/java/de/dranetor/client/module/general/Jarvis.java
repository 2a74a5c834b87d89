/*
 * Registers a Bed Wars voice-assistant module: a large settings menu, two HUD banners and Forge
 * event handlers that turn chat lines, health changes and new match-history entries into spoken
 * and logged announcements. Every announcement and answer goes through say or sayPart. These write
 * to the shared LOG list and to lastLine/lastAt, which the console and AnnounceHud read, and then
 * hand the text to speakOut for a neural or Windows voice. Questions from the console, voice or
 * chat go through ask, which tries a fixed chain of handlers before falling back to a local AI.
 * The client tick drives push-to-talk recording, wake-word polling, one-time downloads and
 * per-world round state. Event handlers only run after init has registered them through
 * SafeEvents.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.feature.TabHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Jarvis \u2013 der KI-Assistent. Nimmt Sprachbefehle entgegen und antwortet
 *  per Stimme und als Text in der Konsole.
 *
 *  Ansagen (konfigurierbar): Bettbruch, Falle, Team-Eliminierung, Generatoren und Final Kills.
 *  Im Spiel per Caps Lock (halten & sprechen) ansprechen, per Chat-Befehl oder \u00fcber die Jarvis-Konsole.
 */
public final class Jarvis extends Module {

	// ---- Einstellungen ----

	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
	/**
	 * Index 0 makes sir() return "Sir", index 1 returns the account name, and index 2 returns an
	 * empty string, in which case withSir returns the text unchanged.
	 */
	static final ModeSetting ADDRESS = new ModeSetting("address", "Anrede",
			new String[]{"Sir", "Name", "Keine"}, "Sir");

	static final BoolSetting VOICE = new BoolSetting("voice", "Stimme", true);
	/**
	 * Read by english(): index 0 forces German, index 1 forces English, and index 2 defers to the
	 * client language or to an English neural voice.
	 */
	static final ModeSetting LANG = new ModeSetting("jarvisLang", "Sprache",
			new String[]{"Deutsch", "Englisch", "Wie Client"}, "Deutsch");
	/**
	 * Only consulted when no neural voice is selected; index 0 makes speakOut pass true to
	 * JarvisVoice.speak.
	 */
	static final ModeSetting GENDER = new ModeSetting("gender", "Stimme",
			new String[]{"M\u00e4nnlich", "Weiblich"}, "M\u00e4nnlich");
	/**
	 * changeVolume clamps to the same 10 to 100 range, so voice commands cannot push the value
	 * outside this slider.
	 */
	static final SliderSetting VOLUME = new SliderSetting("volume", "Lautst\u00e4rke", 10, 100, 5, 80);
	/**
	 * Cast to int and passed unchanged to both the neural and the Windows speech call.
	 */
	static final SliderSetting RATE = new SliderSetting("rate", "Sprechtempo", -5, 5, 1, 1);

	// Ansagen
	static final BoolSetting GREET = new BoolSetting("greet", "Begr\u00fc\u00dfung", true);
	/**
	 * Checked in tickRest, which speaks JarvisBrain.briefing() once per world on the 100th in-game
	 * tick.
	 */
	static final BoolSetting BRIEFING = new BoolSetting("briefing", "Briefing zum Rundenstart", true);
	/**
	 * When on, each new entry appended to NewHelp.history() is spoken as a debriefing.
	 */
	static final BoolSetting DEBRIEF = new BoolSetting("debrief", "Debriefing nach der Runde", true);
	/**
	 * Evaluated only inside the one-time greeting, so the weekly report can come at most once per
	 * session.
	 */
	static final BoolSetting WEEKLY = new BoolSetting("weekly", "Wochenbericht beim Start", true);
	/**
	 * Stores the JarvisWeekly.weekKey() of the last spoken report; the report is skipped while the
	 * current key equals this value.
	 */
	static final TextSetting WEEKLY_LAST =
			(TextSetting) new TextSetting(
					"weeklyLast", "Letzter Wochenbericht", "").maxLength(12).hidden();
	/**
	 * onChat checks each of these CALL_ flags before its matching branch, so turning one off only
	 * silences that kind of message.
	 */
	static final BoolSetting CALL_BED = new BoolSetting("callBed", "Betten", true);
	static final BoolSetting CALL_TRAP = new BoolSetting("callTrap", "Fallen", true);
	static final BoolSetting CALL_GEN = new BoolSetting("callGen", "Generatoren & Events", true);
	static final BoolSetting CALL_TEAMS = new BoolSetting("callTeams", "Teams eliminiert", true);
	/**
	 * tickRest uses this to warn when health drops to 6 or below, with a 20-second cooldown.
	 */
	static final BoolSetting CALL_HEALTH = new BoolSetting("callHealth", "Wenig Leben", true);
	static final BoolSetting CALL_KILLS = new BoolSetting("callKills", "Deine Final Kills", true);
	static final BoolSetting OPPORTUNITY = new BoolSetting("opportunity", "Gelegenheiten (Team tot, Bett frei)", true);
	static final BoolSetting GEAR = new BoolSetting("gear", "Gegner-Ausr\u00fcstung", true);
	static final BoolSetting COUNTDOWN = new BoolSetting("countdown", "Event-Countdowns", true);
	static final BoolSetting RESOURCES = new BoolSetting("resources", "Kauf-Tipps", true);
	static final BoolSetting LOBBY = new BoolSetting("lobby", "Lobby-Analyse vor Rundenstart", true);
	static final BoolSetting TILT = new BoolSetting("tilt", "Tilt-Schutz", true);
	static final BoolSetting READ_TEAM = new BoolSetting("readTeam", "Team-Chat vorlesen", false);

	// Spracherkennung \u2013 Whisper (lokal, sehr genau) oder die Windows-Dienste (eingebaut, ungenau)
	static final BoolSetting EARS = new BoolSetting("ears", "Sprachbefehle", true);
	/**
	 * Index 0 selects the Whisper path in tickRest, listen and talkKeyInScreen once
	 * JarvisSetup.earsReady() is true; any other index uses JarvisEars.
	 */
	static final ModeSetting EAR_ENGINE = new ModeSetting("earEngine", "Erkennung",
			new String[]{"Whisper (genau)", "Windows"}, "Whisper (genau)");
	static final ModeSetting EAR_MODEL = new ModeSetting("earModel", "Whisper-Modell",
			new String[]{"Genau (466 MB)", "Schnell (148 MB)"}, "Genau (466 MB)");
	// Welche Stimme spricht
	static final ModeSetting VOICE_ENGINE = new ModeSetting("voiceName", "Stimme",
			JarvisVoices.labels(), "Thorsten + Jarvis-Effekt");
	/**
	 * Passed as the last argument to JarvisNeuralVoice.speak, so it only affects neural voices.
	 */
	static final BoolSetting DEEP = new BoolSetting("deep", "Etwas tiefer (mehr Jarvis)", true);
	/**
	 * ask routes to JarvisMind only when this is on and JarvisMind.online() is true; tickRest also
	 * calls online() every 40 player ticks while this is on.
	 */
	static final BoolSetting AI = new BoolSetting("ai", "Echte KI (Ollama)", true);
	static final BoolSetting AI_ACTIONS = new BoolSetting("aiActions", "KI darf Befehle ausf\u00fchren", true);
	static final BoolSetting AI_TIPS = new BoolSetting("aiTips", "Lagebeurteilung durch die KI", true);
	static final ModeSetting TIP_FREQ = new ModeSetting("tipFreq", "Wie oft",
			new String[]{"Selten", "Normal", "Oft"}, "Normal");
	static final BoolSetting LEARN = new BoolSetting("learn", "Aus deinen Runden lernen", true);
	/**
	 * Allows speakOut to fetch a missing neural voice and tickRest to fetch the Whisper files
	 * without a button press.
	 */
	static final BoolSetting AUTO_DL = new BoolSetting("autoDl", "Fehlende Bausteine automatisch laden", true);
	/**
	 * With Whisper it feeds JarvisWake.tick; with the Windows engine it feeds JarvisEars.setWake;
	 * a talk-key press only produces a reminder while this is on.
	 */
	static final BoolSetting WAKE = new BoolSetting("wake", "Weckwort \"Jarvis\" (h\u00f6rt immer zu)", false);
	/** Taste f\u00fcr Sprachbefehle \u2013 vom Spieler frei zuweisbar (Einstellungen \u2192 Steuerung). */
	public static final KeyBinding TALK = new KeyBinding("Jarvis zuh\u00f6ren (Sprachbefehl)", Keyboard.KEY_CAPITAL, "Ascend");

	/** Taktische Einsch\u00e4tzung (Zeitfenster, gef\u00e4hrlichster Gegner). */
	static final JarvisTactics TACTICS = new JarvisTactics();

	/** Taste zum \u00d6ffnen der Jarvis-Konsole \u2013 in der Minecraft-Steuerung \u00e4nderbar. */
	public static final KeyBinding KEY = new KeyBinding("Jarvis \u00f6ffnen", Keyboard.KEY_GRAVE, "Ascend");

	// ---- Gespr\u00e4chsprotokoll (f\u00fcr die Konsole) ----
	/** {sender, text} \u2013 sender: "user" oder "jarvis". */
	public static final java.util.List<String[]> LOG = java.util.Collections.synchronizedList(new java.util.ArrayList<String[]>());
	/**
	 * Volatile because the HUD and console read these while AI callbacks may write them; lastAt
	 * drives the five-second banner display.
	 */
	static volatile String lastLine = "";
	static volatile long lastAt;
	/**
	 * Set just before an AiCoach request and cleared in both of its callbacks, so isThinking()
	 * tracks one pending request.
	 */
	static volatile boolean thinking;

	/**
	 * Picks one of the final-kill quips in onChat.
	 */
	private static final Random RAND = new Random();
	/**
	 * Together with lastSpokenText, this forms the repeat filter in say.
	 */
	private static long lastSpoken;
	private static String lastSpokenText = "";
	/**
	 * Compared by reference each tick; a different world object resets the per-round fields below.
	 */
	private Object world;
	/**
	 * Counts ticks in a running game only until the briefing fires, because the increment sits
	 * behind the !briefed check.
	 */
	private int inGameTicks;
	private boolean briefed;
	private boolean greeted;
	/**
	 * A value of -1 means the history size has not been sampled yet, so rounds already stored when
	 * the client starts do not trigger a debrief.
	 */
	private int historySeen = -1;
	/**
	 * Starts at 20 so a first sample at 6 or below still counts as a drop from above 6.
	 */
	private float lastHealth = 20;
	private long lastHealthWarn;
	/**
	 * Static, so the "downloading speech recognition" notice and its download start come only once
	 * per session.
	 */
	private static boolean earsHintSaid;
	/**
	 * Ensures the talk-key migration in tickRest is attempted once per session.
	 */
	private static boolean keyMigrated;

	/**
	 * Registers the module id, display name, description and the KI category with Module.
	 */
	public Jarvis() {
		super("jarvis", "Jarvis (KI-Modus)", "KI-Assistent mit Sprachbefehlen, Stimme und Ansagen", Category.KI);
	}

	@Override
	public String icon() { return "robot"; }

	/**
	 * Builds the whole settings menu. Sub-options are attached with sub() and shown through
	 * visibleIf suppliers that read parent toggles or engine indices. The method ends by
	 * registering this instance and a new Mark85 for events, so chat, tick and key handlers only
	 * fire after init.
	 */
	@Override
	public void init() {
		// Backs the module's enabled state with the hidden ON setting, which every event handler
		// checks first.
		bindEnabled(ON::get, ON::set);
		add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
				"\u00a77Taste \u00a7f^ \u00a77\u00f6ffnet die Konsole, \u00a7fCaps Lock \u00a77= Sprachbefehl (beides in Minecraft \u2192 Steuerung \u00e4nderbar).",
				"\u00a77Frag z.B.: \u00a7f\"wer ist gef\u00e4hrlich\"\u00a77, \u00a7f\"wie viele finals heute\"\u00a77,",
				"\u00a7f\"schalte zoom aus\"\u00a77, \u00a7f\"wann kommt diamant 2\"\u00a77, \u00a7f\"\u00f6ffne rundenzentrale\"",
				"\u00a78Mit lokaler KI (KI-Coach \u2192 Echte KI) beantwortet Jarvis auch freie Fragen.",
				"\u00a77Taste geht nicht? Im Chat \u00a7f/jarvis \u00a77\u00f6ffnet die Konsole, \u00a7f/jarvis <frage> \u00a77fragt direkt.")).boxed());
		add(new ButtonSetting("console", "Konsole \u00f6ffnen", () -> MenuOpener.openNextTick(new JarvisScreen())));
		add(ADDRESS.desc("Wie Jarvis dich anspricht"));

		add(new SectionSetting("secAi", "Gehirn (echte KI)"));
		add(AI.desc("Echte KI auf deinem PC beantwortet freie Fragen (Ollama, offline)"));
		add(AI_ACTIONS.desc("KI darf passende Befehle ausl\u00f6sen").visibleIf(AI::on).sub());
		// The supplier rebuilds its lines each time it runs, so it shows the current
		// JarvisMind.status; an empty status is shown as an ellipsis.
		add(new InfoSetting("aiStatus", "KI-Status", () -> Arrays.asList(
				"\u00a77Ollama: " + (JarvisMind.status.isEmpty() ? "\u00a77\u2026" : JarvisMind.status),
				"\u00a78Modell und Adresse: unter KI-Coach (Standard llama3.1)",
				"\u00a78Ollama fehlt? Kostenlos: ollama.com/download")).visibleIf(AI::on).sub());
		add(new ButtonSetting("aiPull", "KI-Modell laden", JarvisMind::pull).visibleIf(AI::on).sub());
		add(AI_TIPS.desc("Tipps aus deiner echten Lage (Inventar, Gegner, Betten, Tod)",
				"Nie mitten im Kampf. Ersetzt die festen Kauf-Tipps."));
		add(TIP_FREQ.desc("Selten 90 s \u00b7 Normal 50 s \u00b7 Oft 30 s").visibleIf(AI_TIPS::on).sub());
		add(new InfoSetting("tipStatus", "Lagebeurteilung", () -> Arrays.asList(
				"\u00a77Status: " + (JarvisAdvisor.status.isEmpty() ? "\u00a78wartet auf eine Runde" : JarvisAdvisor.status),
				JarvisAdvisor.lastTip.isEmpty() ? "\u00a78Noch kein Hinweis" : "\u00a77Zuletzt: \u00a7f" + JarvisAdvisor.lastTip)).visibleIf(AI_TIPS::on).sub());

		add(new SectionSetting("secLearn", "Ged\u00e4chtnis"));
		add(LEARN.desc("Lernt aus jeder Runde deine St\u00e4rken und Schw\u00e4chen"));
		// The first line shows either JarvisMemory.status or the round count. When lessons() adds
		// nothing, the list still has one entry, so the "nothing learned yet" hint is appended.
		add(new InfoSetting("memory", "Gelernt", () -> {
			java.util.List<String> out = new java.util.ArrayList<>();
			out.add("\u00a77" + (JarvisMemory.status.isEmpty() ? JarvisMemory.rounds() + tr(" Runden gelernt", " rounds learned") : JarvisMemory.status));
			for (String l : JarvisMemory.lessons()) out.add("\u00a7f\u2022 " + l);
			if (out.size() == 1) out.add("\u00a78" + tr("Noch nichts \u2013 spiel ein paar Runden (KI-Coach muss an sein).",
					"Nothing yet \u2013 play a few rounds (AI coach must be on)."));
			return out;
		}).boxed().visibleIf(LEARN::on));
		add(new ButtonSetting("forget", "Ged\u00e4chtnis l\u00f6schen", JarvisMemory::forget).visibleIf(LEARN::on).sub());
		add(new InfoSetting("learnHint", "Bewertungen", () -> Collections.singletonList(
				"\u00a78Siegchance, Kampfchance und Runden-Bewertung lernen im Modul \"Lernende KI\" (Kategorie KI)."))
				.visibleIf(LEARN::on));
		// Wissensdatenbank: belegte Zusammenh\u00e4nge aus der Spielhistorie + Coach-Wissen aus dem Netz
		CoachWissen.init();
		add(new SectionSetting("secKnow", "Wissensdatenbank"));
		add(new InfoSetting("knowledge", "Gelernt aus deinen Runden",
				JarvisKnowledge::display).boxed()
				.desc("Lernt, was bei dir wirklich zum Sieg f\u00fchrt",
						"Nutzt nur belegte Muster"));
		// confirm() sits on this delete button but not on the memory "forget" button above.
		add(new ButtonSetting("knowForget", "Wissensdatenbank l\u00f6schen",
				JarvisKnowledge::forget).confirm().sub());
		add(new InfoSetting("coachWissen", "Coach-Wissen aus dem Internet",
				() -> Collections.singletonList("\u00a77" + CoachWissen.status())).boxed()
				.desc("Aktuelle Preise, Upgrades, Fallen und Modi aus dem Hypixel-Wiki \u2013 w\u00f6chentlich neu, damit die Tipps stimmen"));
		add(new ButtonSetting("coachWissenRefresh", "Coach-Wissen jetzt aktualisieren", () -> CoachWissen.refresh(null)).sub());

		add(new SectionSetting("secVoice", "Stimme"));
		add(LANG.desc("In welcher Sprache Jarvis dich versteht und antwortet",
				"\"Wie Client\" = Client-Sprache"));
		add(VOICE.desc("Liest Ansagen und Antworten vor"));
		add(VOICE_ENGINE.desc("Neural-Stimmen, offline (je ~60\u2013115 MB beim ersten Gebrauch):",
				"Karlsson, Pavoque, Thorsten: deutsch \u00b7 \"+ Jarvis-Effekt\" = mit Hall",
				"Alan, Spike: britisch (Jarvis spricht Englisch) \u00b7 Windows = eingebaut").visibleIf(VOICE::on).sub());
		// Preview button. It clears any mute first. If a neural voice is selected but not
		// downloaded yet, it starts the download and announces that instead of speaking the
		// sample. When the selection is null (a Windows voice), it speaks the sample directly.
		add(new ButtonSetting("preview", "Probeh\u00f6ren", () -> {
			muteFor(0);   // Probeh\u00f6ren nie stumm, auch wenn gerade eine Ansage lief
			String t = english() ? "Good evening, Sir. All systems are online." : "Guten Abend, Sir. Alle Systeme sind online.";
			JarvisVoices.Voice v = JarvisVoices.selected(VOICE_ENGINE.index());
			if (v != null && !JarvisSetup.voiceReady(v)) {
				JarvisSetup.downloadVoice(v);
				say(tr("Ich lade die Stimme ", "Downloading the voice ") + v.label + tr(" \u2013 einen Moment.", " \u2013 one moment."));
				return;
			}
			say(t);
		}).visibleIf(VOICE::on).sub());
		// These two visibility rules are opposites: DEEP shows only with a neural voice and GENDER
		// only without one, matching which speech call in speakOut uses each setting.
		add(DEEP.desc("Etwas tiefere Tonlage (bei Stimmen ohne Effekt)")
				.visibleIf(() -> VOICE.on() && JarvisVoices.selected(VOICE_ENGINE.index()) != null).sub());
		add(GENDER.visibleIf(() -> VOICE.on() && JarvisVoices.selected(VOICE_ENGINE.index()) == null).sub());
		add(VOLUME.suffix("%").visibleIf(VOICE::on).sub());
		add(RATE.desc("0 = normal").visibleIf(VOICE::on).sub());

		add(new SectionSetting("secAnn", "Ansagen"));
		add(GREET.desc("\"Willkommen zur\u00fcck, Sir.\" beim Betreten von Hypixel"));
		add(WEEKLY.desc("W\u00f6chentlich: Vergleich zur Vorwoche, h\u00e4ufigste Fehler, Gelerntes",
				"Jederzeit per Sprachbefehl \"Wochenbericht\""));
		add(WEEKLY_LAST);   // internes Merkfeld
		add(BRIEFING.desc("Zum Rundenstart: gef\u00e4hrlichste Gegner, Cheater-Eintr\u00e4ge, deine Nemesis"));
		add(DEBRIEF.desc("Nach der Runde: Note und der wichtigste Tipp (braucht den KI-Coach)"));
		add(CALL_BED.desc("Dein Bett f\u00e4llt / ein anderes Bett f\u00e4llt"));
		add(CALL_TRAP.desc("Deine Falle wurde ausgel\u00f6st"));
		add(CALL_GEN.desc("Diamant- und Smaragd-Upgrades, Betten weg, Sudden Death"));
		add(CALL_TEAMS.desc("Ein Team ist komplett raus"));
		add(CALL_HEALTH.desc("Leben unter 3 Herzen (h\u00f6chstens alle 20 Sekunden)"));
		add(CALL_KILLS.desc("Kurze Best\u00e4tigung bei deinen Final Kills"));

		add(new SectionSetting("secTactics", "Taktik"));
		add(OPPORTUNITY.desc("Ganzes Gegner-Team tot \u2192 \"Bett ungesch\u00fctzt\"; starker Gegner tot \u2192 Zeitfenster"));
		add(GEAR.desc("Gegner-R\u00fcstung und gef\u00e4hrliche Items in ihrer Hand"));
		add(COUNTDOWN.desc("Diamant/Smaragd-Upgrades, Betten weg, Sudden Death \u2013 60 und 30 Sekunden vorher"));
		add(RESOURCES.desc("Sagt, wenn du genug f\u00fcr die n\u00e4chste R\u00fcstung oder Team-Upgrades hast"));
		add(LOBBY.desc("In der Wartelobby: wie schwer die Runde wird (starke Gegner, Cheater)"));
		add(TILT.desc("Nach 3 Toden in 3 Minuten ein ruhiger Hinweis"));
		add(READ_TEAM.desc("Liest Nachrichten deiner Mitspieler im Team-Chat vor"));

		add(new SectionSetting("secEars", "Sprachbefehle"));
		add(EARS.desc("Caps Lock halten, sprechen, loslassen"));
		// Mikrofon an/aus + testen \u2013 der Spieler w\u00e4hlt ein verf\u00fcgbares Ger\u00e4t (per Klick im Wechsel)
		add(new ButtonSetting("micPick", "Mikrofon", JarvisMic::next)
				.label(() -> "Mikrofon: " + JarvisMic.label())
				.desc("Klick wechselt: Windows-Standard \u2192 Ger\u00e4te \u2192 Kein Mikrofon",
						"Ohne Mikrofon h\u00f6rt Jarvis nie zu."));
		// Hidden while JarvisMic.CHOICE holds "-", so the button only appears when a device or the
		// default is chosen.
		add(new ButtonSetting("micOff", "Kein Mikrofon benutzen", JarvisMic::off)
				.visibleIf(() -> !JarvisMic.CHOICE.get().equals("-")).sub());
		add(new ButtonSetting("micTest", "Mikrofon testen (2 Sekunden sprechen)", JarvisMic::test)
				.visibleIf(JarvisMic::chosen).sub());
		// Lists the last microphone test result plus a warning when a non-default device is
		// combined with the Windows engine. The visibleIf condition repeats both list conditions,
		// so the box only shows when at least one line exists.
		add(new InfoSetting("micInfo", "Mikrofon", () -> {
			java.util.List<String> l = new java.util.ArrayList<>();
			if (!JarvisMic.testResult.isEmpty()) l.add(JarvisMic.testResult);
			if (JarvisMic.chosen() && !JarvisMic.isDefault() && EAR_ENGINE.index() == 1)
				l.add("\u00a7eDie Windows-Erkennung nutzt immer das Windows-Standard-Mikrofon \u2013 f\u00fcr dein Ger\u00e4t \"Whisper\" w\u00e4hlen.");
			return l;
		}).visibleIf(() -> JarvisMic.chosen() && (!JarvisMic.testResult.isEmpty()
				|| (!JarvisMic.isDefault() && EAR_ENGINE.index() == 1))).sub());
		// Added as a setting so the selected microphone is held by this module alongside the other
		// settings.
		add(JarvisMic.CHOICE);
		// MARK 85 \u2013 nur sichtbar, wenn freigeschaltet
		add(JarvisUltra.UNLOCKED);
		// The MARK 85 section header and every Mark85 option below use the same
		// JarvisUltra.UNLOCKED check.
		add(new SectionSetting("secMark85", "MARK 85").visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.HUD.desc("Leben, R\u00fcstung und Hunger als B\u00f6gen ums Fadenkreuz",
				"(ersetzt Herzen, Hunger- und XP-Leiste)").visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.THREAT.desc("Markiert Gegner: zielt auf dich, Fernkampf-Item, schwach, br\u00fcckt")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.INCOMING.desc("Warnt vor Feuerb\u00e4llen und Pfeilen, die dich treffen")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.TNT.desc("Countdown \u00fcber gez\u00fcndetem TNT, Warnung wenn du zu nah stehst")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.HITS.desc("Kombo, deine Reichweite und wer dich von wo trifft")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.FALL.desc("Alarm beim Sturz ins Leere \u2013 mit Slot deiner Perle oder Bl\u00f6cke")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(Mark85.KILLFX.desc("Gro\u00dfes ELIMINIERT / FINAL KILL mit Killserie")
				.visibleIf(JarvisUltra.UNLOCKED::on));
		add(EAR_ENGINE.desc("Whisper: sehr genau (offline, einmalig ~155 MB)",
				"Windows: eingebaute Erkennung (ungenauer)").visibleIf(EARS::on).sub());
		add(EAR_MODEL.desc("Genau: versteht Deutsch mit Spielger\u00e4uschen viel besser",
				"Bis es geladen ist, l\u00e4uft das schnelle Modell")
				.visibleIf(() -> EARS.on() && EAR_ENGINE.index() == 0).sub());
		add(WAKE.desc("Sag \"Jarvis \u2026\" ohne Taste \u2013 das Mikrofon h\u00f6rt mit, nur auf deinem PC")
				.visibleIf(EARS::on).sub());

		add(new SectionSetting("secParts", "Bausteine"));
		// Three status lines. The first shows whether the selected voice is downloaded, the
		// download progress, or a hint that it loads on first use. The second does the same for
		// the Whisper files.
		add(new InfoSetting("parts", "Status", () -> Arrays.asList(
				"\u00a77" + tr("Stimme ", "Voice ") + VOICE_ENGINE.get() + ": " + (JarvisSetup.voiceReady(JarvisVoices.selected(VOICE_ENGINE.index()))
						? "\u00a7g" + tr("bereit", "ready")
						: (JarvisSetup.voiceStatus.isEmpty() ? "\u00a78" + tr("wird beim ersten Sprechen geladen", "downloads on first use") : JarvisSetup.voiceStatus)),
				"\u00a77Whisper: " + (JarvisSetup.earsReady()
						? "\u00a7g" + tr("installiert", "installed")
						: (JarvisSetup.earsStatus.isEmpty() ? "\u00a78" + tr("nicht geladen", "not loaded") : JarvisSetup.earsStatus)),
				"\u00a78Piper & Thorsten (MIT/CC0), whisper.cpp (MIT) \u2013 alles l\u00e4uft auf deinem PC")).boxed());
		add(AUTO_DL.desc("L\u00e4dt Stimme und Whisper beim ersten Gebrauch herunter"));
		// Downloads the selected voice (the selection may be null for Windows voices) and the
		// Whisper files, one after the other.
		add(new ButtonSetting("dl", "Jetzt alles laden", () -> {
			JarvisSetup.downloadVoice(JarvisVoices.selected(VOICE_ENGINE.index()));
			JarvisSetup.downloadEars();
		}));

		addHud(new AnnounceHud());
		// MARK 85 banner: the live lines come from JarvisUltra.hudLines. The fixed list is sample
		// text for the editor. It is drawn only when JarvisUltra is on and has at least one line.
		addHud(new TextHud("mark85", "MARK 85: Kampf-HUD", 0.01f, 0.64f,
				JarvisUltra::hudLines,
				() -> Arrays.asList("\u00a7h\u00a7lMARK 85",
						"\u00a77Bereitschaft \u00a7g\u25ae\u25ae\u25ae\u25ae\u25ae\u25ae\u25ae\u00a78\u25ae\u25ae\u25ae \u00a7f72%",
						"\u00a77Killserie \u00a7f2 \u00a78(beste 4)", "\u00a77Rache-Ziel \u00a7hxNinja \u00a7gin Sicht 18m",
						"\u00a77Duell \u00a7f1 : 2"),
				() -> JarvisUltra.on() && !JarvisUltra.hudLines().isEmpty(),
				() -> -1,
				() -> true, () -> true));
		// Both handlers are registered last, after every setting exists.
		SafeEvents.register(this);
		SafeEvents.register(new Mark85());
	}

	/** Englisch? Erzwungene Sprache, sonst die Einstellung; bei "Wie Client" Client-Sprache oder englische Stimme. */
	static boolean english() {
		// A forced language wins over everything. Otherwise LANG decides, and "Wie Client" is
		// English if the client is English or an English neural voice is active. Example: LANG at
		// index 2, a German client and an English voice with VOICE on gives true.
		Boolean forced = Lang.forced();
		if (forced != null) return forced;
		if (LANG.index() == 0) return false;
		if (LANG.index() == 1) return true;
		JarvisVoices.Voice v = JarvisVoices.selected(VOICE_ENGINE.index());
		return Lang.english()
				|| (VOICE.on() && v != null && v.english);
	}

	/** Deutscher oder englischer Text \u2013 je nach {@link #english()}. */
	static String tr(String german, String en) {
		// Each call evaluates english() again, so switching language or voice affects the next
		// message without a restart.
		return english() ? en : german;
	}

	/**
	 * Maps a one-letter team code to a colour name through its position in "RBGYAWPS". Example:
	 * 'B' is index 1 and gives "Blau", or "Blue" in English.
	 */
	static String colorName(char letter) {
		String[] german = {"Rot", "Blau", "Gr\u00fcn", "Gelb", "T\u00fcrkis", "Wei\u00df", "Pink", "Grau"};
		String[] en = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
		int i = "RBGYAWPS".indexOf(letter);
		// Unknown letters are returned as the letter itself.
		return i < 0 ? String.valueOf(letter) : (english() ? en[i] : german[i]);
	}

	// ---- Anrede / Stimme ----

	public static String sir() {
		// Returns "" for no address, which callers test with isEmpty() to leave out the comma.
		if (ADDRESS.index() == 2) return "";
		if (ADDRESS.index() == 1) {
			Minecraft mc = Minecraft.func_71410_x();
			// Falls back to "" when mc.func_110432_I() is null, so the caller then treats it like
			// no address.
			return mc.func_110432_I() != null ? mc.func_110432_I().func_111285_a() : "";
		}
		return "Sir";
	}

	/**
	 * With front=true, the address goes first and the first letter is lower-cased: "Unser Bett …"
	 * becomes "Sir, unser Bett …". Otherwise one trailing '.' or '!' is removed and the address is
	 * appended: "… a retreat." becomes "… a retreat, Sir.". Needs non-empty text when front is
	 * true, because charAt(0) is read.
	 */
	private static String withSir(String text, boolean front) {
		String address = sir();
		if (address.isEmpty()) return text;
		return front ? address + ", " + Character.toLowerCase(text.charAt(0)) + text.substring(1)
				: text.replaceAll("[.!]$", "") + ", " + address + ".";
	}

	/**
	 * Default overload that always attempts speech; speakOut still applies the VOICE, ON and mute
	 * checks.
	 */
	public static void say(String text) { say(text, true); }
	/** Stimme f\u00fcr ms Millisekunden stumm schalten; 0 oder weniger hebt das auf */
	static void muteFor(long ms) { muteUntil = ms <= 0 ? 0 : System.currentTimeMillis() + ms; }

	/** Lautst\u00e4rke um d \u00e4ndern (10\u2013100) und speichern */
	static void changeVolume(int d) {
		// Clamps after adding. Example: 95 + 10 gives 100, and 15 - 10 gives 10. Saves the config
		// right away so the change persists.
		VOLUME.set((double) Math.max(10, Math.min(100, (int) VOLUME.value() + d)));
		ClientConfig.save();
	}
	/** Stimme an/aus und speichern */
	static void setVoice(boolean on) {
		VOICE.set(on);
		ClientConfig.save();
	}
	/**
	 * 0 means not muted. speakOut compares the current time against this value, so a past
	 * timestamp also counts as unmuted.
	 */
	private static long muteUntil;

	/** H\u00f6rt Jarvis gerade zu? */
	public static boolean isListening() {
		// True during any of three states: Windows listening, Whisper recording, or the wake word
		// waiting for its command.
		return JarvisEars.listening || JarvisWhisper.recording || JarvisWake.awaitingCommand();
	}
	/** Wandelt Whisper gerade Sprache in Text um? */
	public static boolean isTranscribing() { return JarvisWhisper.transcribing; }

	/** Sprachtaste in einem offenen Bildschirm: mit Whisper aufnehmen, sonst einmal zuh\u00f6ren */
	public static void talkKeyInScreen() {
		// Sets talkFromScreen so tickRest treats the held key as push-to-talk inside JarvisScreen;
		// tickRest clears it when the recording stops.
		if (EAR_ENGINE.index() == 0 && JarvisSetup.earsReady()) {
			talkFromScreen = true;
			JarvisWhisper.start();
		} else {
			listen();
		}
	}
	static boolean talkFromScreen;

	/** Einmal zuh\u00f6ren \u2013 je nach Engine Whisper (5 Sekunden aufnehmen) oder Windows (eingebaut) */
	public static void listen() {
		// Does nothing when voice commands are off, even if called from the console.
		if (!EARS.on()) return;
		if (EAR_ENGINE.index() == 0 && JarvisSetup.earsReady()) {
			JarvisWhisper.start();
			// A separate thread waits 5 seconds and then hands JarvisWhisper.stop to
			// mc.func_152344_a. An interrupted sleep still leads to the stop.
			new Thread(() -> { try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
				Minecraft.func_71410_x().func_152344_a(JarvisWhisper::stop); }, "BwClient-JarvisMicTimer").start();
		} else {
			JarvisEars.listenOnce();
		}
	}
	/** Wartet Jarvis gerade auf eine Antwort der KI? */
	public static boolean isThinking() { return thinking; }
	/** Stimme aktiv und verf\u00fcgbar? */
	public static boolean voiceOn() { return VOICE.on() && JarvisVoice.available(); }
	/** Zuletzt gesagter Text */
	public static String lastLineText() { return lastLine; }
	/** Zeitpunkt der letzten Ansage */
	public static long lastAnnouncement() { return lastAt; }

	/**
	 * Single entry point for announcements. Identical text within 4000 ms is dropped completely,
	 * without logging or speech. Example: the same bed message at 0 ms and 3000 ms is said once,
	 * but a third at 4500 ms is said again. LOG is trimmed from the front to 80 entries.
	 */
	public static void say(String text, boolean voice) {
		if (text == null || text.isEmpty()) return;
		long now = System.currentTimeMillis();
		if (text.equals(lastSpokenText) && now - lastSpoken < 4000) return;
		BwLog.LOG.info("Jarvis sagt: " + text);
		lastSpokenText = text;
		lastSpoken = now;
		LOG.add(new String[]{"jarvis", text});
		while (LOG.size() > 80) LOG.remove(0);
		lastLine = text;
		lastAt = now;
		if (voice) speakOut(text);
	}

	private static void speakOut(String text) {
		// Speech also stops when the module is off or a mute is still running, even though say has
		// already logged the text.
		if (!VOICE.on() || !ON.on() || System.currentTimeMillis() < muteUntil) return;
		// Removes each section-sign formatting code with its following character, turns the middle
		// dot and en dash into commas, and drops one symbol character before trimming.
		String clean = text.replaceAll("\u00a7.", "").replace("\u00b7", ",").replace("\u2013", ",").replace("\u2764", "").trim();
		// gew\u00e4hlte Neural-Stimme; ist sie noch nicht geladen \u2192 nachladen, zun\u00e4chst Windows
		JarvisVoices.Voice v = JarvisVoices.selected(VOICE_ENGINE.index());
		// A neural voice is tried first. If its speak call returns false, the voice is downloaded
		// if allowed and missing, and the Windows voice speaks this line instead. With a neural
		// voice selected, the fallback passes true whatever GENDER is set to.
		if (v != null) {
			if (JarvisNeuralVoice.speak(clean, v, (int) VOLUME.value(), (int) RATE.value(), DEEP.on())) return;
			if (AUTO_DL.on() && !JarvisSetup.voiceReady(v)) JarvisSetup.downloadVoice(v);
		}
		JarvisVoice.speak(clean, v != null || GENDER.index() == 0, (int) VOLUME.value(), (int) RATE.value());
	}

	/** F\u00fcr gestreamte KI-Antworten: h\u00e4ngt den Satz an die aktuelle Antwort, statt eine neue anzulegen */
	static void sayPart(String sentence, boolean first) {
		// For streamed answers, later sentences are appended to the last LOG entry when that entry
		// came from Jarvis. Example: "Good evening." followed by "All clear." gives one entry,
		// "Good evening. All clear.". Unlike say, it skips the repeat filter, so each sentence is
		// spoken.
		if (!first && !LOG.isEmpty() && "jarvis".equals(LOG.get(LOG.size() - 1)[0])) {
			String[] last = LOG.get(LOG.size() - 1);
			last[1] = last[1] + " " + sentence;
		} else {
			LOG.add(new String[]{"jarvis", sentence});
		}
		lastLine = sentence;
		lastAt = System.currentTimeMillis();
		speakOut(sentence);
	}

	/** Spieler-Frage loggen und Jarvis antworten lassen (Konsole, Sprachbefehl oder /jarvis) */
	public static void ask(String input) {
		// Null or blank input is ignored before anything is logged.
		String q = input == null ? "" : input.trim();
		if (q.isEmpty()) return;
		// The question is logged before the handlers run, so it appears above whichever reply
		// comes back.
		LOG.add(new String[]{"user", q});
		BwLog.LOG.info("Jarvis Frage: " + q);
		// Jarvis2 zuerst: null = nicht zust\u00e4ndig, leer = erledigt ohne Antwort
		String jarvis2Reply = Jarvis2.command(q);
		if (jarvis2Reply != null) {
			if (!jarvis2Reply.isEmpty()) say(jarvis2Reply);
			return;
		}
		// MARK 85 / Wardrobe / Party gehen vor allem anderen
		if (JarvisUltra.command(q) || Wardrobe.command(q) || PartyCenter.command(q)) return;
		// Statistik-Seite
		String stats = StatsPage.command(q);
		if (stats != null) { say(stats); return; }
		// erst die lokale Antwortlogik, dann die KI
		String a = JarvisBrain.answer(q);
		if (a != null) { say(a); return; }
		// JarvisMind.ask replies on its own, presumably through sayPart for streamed sentences, so
		// nothing is said here.
		if (AI.on() && JarvisMind.online()) {
			JarvisMind.ask(q);   // echte KI
		} else if (AiCoach.localAiEnabled()) {
			thinking = true;   // Denk-Symbol bis zur Antwort
			// The prompt adds the address only when sir() is non-empty and includes
			// JarvisBrain.context(). Both callbacks clear thinking, and the success path removes
			// "**" markers before speaking.
			AiCoach.askOnce("You are JARVIS, a witty, loyal, concise AI butler (like in Iron Man) helping the user in Hypixel Bed Wars. "
							+ "Answer in at most 2 short sentences" + (sir().isEmpty() ? "" : ", address the user as " + sir())
							+ ". Never suggest cheating or automated inputs.\n\nGame context:\n" + JarvisBrain.context()
							+ "\n\nUser: " + q,
					ans -> { thinking = false; say(ans.replace("**", "").trim()); },
					err -> { thinking = false; say(tr("Meine Verbindung zur lokalen KI ist gest\u00f6rt. L\u00e4uft Ollama?", "My link to the local AI is down. Is Ollama running?")); });
		} else {
			// Final fallback; the hint about starting Ollama is added only to the German text and
			// only when AI is on.
			say(withSir(tr("Das habe ich leider nicht verstanden. Sag \"hilfe\" f\u00fcr alles, was ich kann."
					+ (AI.on() ? " F\u00fcr freie Fragen starte Ollama." : ""),
					"I didn't catch that. Say \"help\" for everything I can do."), false));
		}
	}

	// ---- Chat-Ereignisse ----

	private static final Pattern BED_OTHER =
			Pattern.compile("BED DESTRUCTION > (\\w+) Bed (?:was )?(?:destroyed|ripped|dismantled|shattered|squashed|iced|bombed|bed #\\d+|\\w+)");
	/**
	 * Group 1 captures the English team colour word, which color() translates.
	 */
	private static final Pattern TEAM_OUT = Pattern.compile("TEAM ELIMINATED > (\\w+) Team has been eliminated");
	/**
	 * Parallel to COLORS_DE: the same index gives the same team in both languages.
	 */
	private static final String[] COLORS_EN = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
	private static final String[] COLORS_DE = {"Rot", "Blau", "Grün", "Gelb", "Türkis", "Weiß", "Pink", "Grau"};
	/**
	 * Static guard so the Whisper upgrade download in tickRest starts at most once per session.
	 */
	private static boolean upgradeStarted;

	/**
	 * Case-insensitive lookup; a word that is not in the table is returned unchanged.
	 */
	static String color(String en) {
		for (int i = 0; i < COLORS_EN.length; i++) if (COLORS_EN[i].equalsIgnoreCase(en)) return english() ? COLORS_EN[i] : COLORS_DE[i];
		return en;
	}

	@SubscribeEvent
	public void onChat(ClientChatReceivedEvent e) {
		// Messages with e.type 2 are skipped, as is everything while the module is off.
		if (!ON.on() || e.type == 2) return;
		// Matching uses the text with formatting codes stripped, while TACTICS still receives the
		// unstripped text.
		String m = e.message.func_150260_c().replaceAll("\u00a7.", "").trim();
		Minecraft mc = Minecraft.func_71410_x();
		// "?" stands in when there is no player, so the name checks below cannot match.
		String me = mc.field_71439_g != null ? mc.field_71439_g.func_70005_c_() : "?";
		TACTICS.onChat(e.message.func_150260_c());
		// Lagebeurteilung nur in einer laufenden Bedwars-Runde
		if (Bedwars.inGame(mc)) JarvisAdvisor.onChat(m, me);

		// Every bed-destruction line returns here, even when no pattern matches, so it never
		// reaches the team, trap or generator branches.
		if (CALL_BED.on() && m.startsWith("BED DESTRUCTION >")) {
			if (m.contains("Your Bed")) {
				say(withSir(tr("Unser Bett wurde zerst\u00f6rt. Jetzt z\u00e4hlt jedes Leben.",
						"Our bed has been destroyed. Every life counts now."), true));
			} else {
				Matcher b = BED_OTHER.matcher(m);
				if (b.find()) {
					// Counts as your own break when the line ends with your name plus "!" or
					// contains " by " and your name. For example, "… destroyed by Steve!" with me
					// = "Steve" matches both.
					boolean mine = m.endsWith(me + "!") || m.contains(" by " + me);
					say(mine ? withSir(tr("Bett von Team ", "Team ") + color(b.group(1)) + tr(" zerst\u00f6rt. Saubere Arbeit.", "'s bed destroyed. Well done."), false)
							: tr("Team ", "Team ") + color(b.group(1)) + tr(" hat kein Bett mehr.", " lost their bed."));
				}
			}
			return;
		}

		// Each matched branch returns, so one chat line produces at most one announcement.
		if (CALL_TEAMS.on()) {
			Matcher t = TEAM_OUT.matcher(m);
			if (t.find()) { say(tr("Team ", "Team ") + color(t.group(1)) + tr(" ist eliminiert.", " has been eliminated.")); return; }
		}
		if (CALL_TRAP.on() && (m.contains("Trap was set off") || m.contains("Falle wurde ausgel\u00f6st"))) {
			say(withSir(tr("Achtung! Jemand hat unsere Falle ausgel\u00f6st. Eindringling in der Basis.",
					"Alert! Our trap was triggered. Intruder at base."), true)); return;
		}
		if (CALL_GEN.on()) {
			if (m.contains("Diamond Generators have been upgraded to Tier"))
				{ say(tr("Diamant-Generatoren jetzt Stufe ", "Diamond generators upgraded to tier ") + roman(m) + "."); return; }
			if (m.contains("Emerald Generators have been upgraded to Tier"))
				{ say(tr("Smaragd-Generatoren jetzt Stufe ", "Emerald generators upgraded to tier ") + roman(m) + "."); return; }
			if (m.contains("All beds have been destroyed") || m.contains("Alle Betten wurden zerst\u00f6rt"))
				{ say(tr("Alle Betten sind weg. Ab jetzt ist jeder Tod endg\u00fcltig.",
						"All beds are gone. Every death is final now.")); return; }
			if (m.contains("SUDDEN DEATH") || m.contains("Sudden Death"))
				{ say(tr("Sudden Death. Die Drachen kommen.", "Sudden death. The dragons are coming.")); return; }
		}
		// Only final kills credited to the player are confirmed; the quip is picked at random from
		// four lines.
		if (CALL_KILLS.on() && m.contains("FINAL KILL!") && (m.contains(" by " + me) || m.contains(me + ".") || m.endsWith(me + "! FINAL KILL!"))) {
			String[] quips = {tr("Final Kill best\u00e4tigt.", "Final kill confirmed."), tr("Ziel ausgeschaltet.", "Target neutralised."),
					tr("Einer weniger.", "One less."), tr("Beeindruckend.", "Impressive.")};
			say(quips[RAND.nextInt(quips.length)]);
		}
	}

	/**
	 * "Tier III" is checked before "Tier II" because the longer text contains the shorter one.
	 * Example: "… upgraded to Tier III" gives "3", and a line with neither gives "1".
	 */
	private static String roman(String m) {
		return m.contains("Tier III") ? "3" : m.contains("Tier II") ? "2" : "1";
	}

	// ---- Tick: Trigger ----

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Runs once per tick in the END phase only, so key state and triggers are evaluated once.
		if (e.phase != TickEvent.Phase.END) return;
		// Opens the console through the key binding only when no screen is open and the module is
		// on.
		if (KEY.func_151468_f() && mc.field_71462_r == null && ON.on()) mc.func_147108_a(new JarvisScreen());
		tickRest(e);
	}

	@SubscribeEvent
	public void onKey(InputEvent.KeyInputEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Handles only key-down events with a player present and no screen open.
		if (!ON.on() || mc.field_71462_r != null || mc.field_71439_g == null || !Keyboard.getEventKeyState()) return;
		int k = Keyboard.getEventKey();
		char ch = Keyboard.getEventCharacter();
		// bei Standardbelegung auch ^ und ` auf anderen Tastaturlayouts annehmen
		boolean standard = KEY.func_151463_i() == Keyboard.KEY_GRAVE;
		if ((k != 0 && k == KEY.func_151463_i())
				|| (standard && (k == Keyboard.KEY_CIRCUMFLEX || k == Keyboard.KEY_GRAVE || ch == '^' || ch == '`'))) {
			mc.func_147108_a(new JarvisScreen());
		}
	}

	private void tickRest(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// Sprachtaste einmalig von 45 (X) auf Caps Lock umlegen
		if (!keyMigrated && mc.field_71474_y != null) {
			keyMigrated = true;
			if (TALK.func_151463_i() == 45) {
				TALK.func_151462_b(Keyboard.KEY_CAPITAL);
				KeyBinding.func_74508_b();
				mc.field_71474_y.func_74303_b();
			}
		}
		boolean whisper = EAR_ENGINE.index() == 0;
		if (whisper && ON.on() && EARS.on()) {
			// Whisper: Taste halten = aufnehmen, loslassen = verstehen (negative Codes = Maustasten)
			int code = TALK.func_151463_i();
			// Positive codes are keyboard keys and negative codes are mouse buttons offset by 100.
			// Example: -100 checks button 0 and -99 checks button 1. Code 0 is never held.
			boolean down = code > 0 ? Keyboard.isKeyDown(code) : code < 0 && Mouse.isButtonDown(code + 100);
			// Held counts only with no screen open, or inside JarvisScreen after talkKeyInScreen
			// set talkFromScreen.
			boolean held = down
					&& (mc.field_71462_r == null || (mc.field_71462_r instanceof JarvisScreen && talkFromScreen));
			// A new recording starts only when Whisper is neither recording nor still transcribing
			// the last one.
			if (held && !JarvisWhisper.recording && !JarvisWhisper.transcribing) {
				if (JarvisSetup.earsReady()) {
					JarvisWhisper.start();
				} else if (!earsHintSaid || TALK.func_151468_f()) {
					if (!earsHintSaid && AUTO_DL.on()) {
						JarvisSetup.downloadEars();
						say(tr("Ich lade gerade meine Spracherkennung herunter (ca. 500 MB). Bis dahin nutze ich die Windows-Erkennung.",
								"Downloading my speech recognition (about 500 MB). Until then I'll use Windows recognition."), true);
					}
					earsHintSaid = true;
					JarvisEars.listenOnce();
				}
			} else if (!held && JarvisWhisper.recording) {
				JarvisWhisper.stop();
				talkFromScreen = false;
			}
			TALK.func_151468_f();   // aufgelaufene Tastendr\u00fccke verwerfen
		} else if (TALK.func_151468_f() && ON.on() && EARS.on()
				&& (mc.field_71462_r == null || mc.field_71462_r instanceof JarvisScreen)) {
			// With the wake word on, a key press only reminds the player; the engine is already
			// listening.
			if (WAKE.on()) {
				say(tr("Ich h\u00f6re schon zu \u2013 sag einfach \"Jarvis\" und deinen Befehl.",
						"I'm already listening \u2013 just say \"Jarvis\" and your command."), false);
			} else {
				JarvisEars.listenOnce();
			}
		}
		// Wake-word listening needs Whisper ready and a player that has existed for more than 300
		// ticks; the boolean is passed every tick.
		JarvisWake.tick(whisper && ON.on() && EARS.on() && WAKE.on() && JarvisSetup.earsReady()
				&& mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 300);
		// These checks run only every 40 ticks of the player's age, to limit setup and status
		// polling.
		if (mc.field_71439_g != null && mc.field_71439_g.field_70173_aa % 40 == 0) {
			JarvisEars.setWake(ON.on() && EARS.on() && WAKE.on() && EAR_ENGINE.index() == 1);
			// Starts the pending Whisper upgrade once, and only when no other download of the
			// recognition files is running.
			if (whisper && ON.on() && EARS.on() && AUTO_DL.on() && JarvisSetup.upgradePending()
					&& !JarvisSetup.earsBusy() && !upgradeStarted) {
				upgradeStarted = true;
				JarvisSetup.downloadEars();
			}
			if (AI.on()) JarvisMind.online();
		}
		// The round logic below needs the module on and both a player and a world.
		if (!ON.on() || mc.field_71439_g == null || mc.field_71441_e == null) return;
		TACTICS.tick(mc);
		JarvisAdvisor.tick(mc);
		JarvisUltra.tick(mc);
		// neue Welt: Rundenzustand zur\u00fccksetzen
		if (mc.field_71441_e != world) {
			world = mc.field_71441_e;
			inGameTicks = 0;
			briefed = false;
			JarvisMind.forget();
		}
		// Hypixel is detected by "hypixel" appearing in the lower-cased server address;
		// mc.func_147104_D() may be null, for example in single player.
		boolean hypixel = mc.func_147104_D() != null
				&& mc.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
		// The greeting waits until the player is more than 60 ticks old and applies on Hypixel or
		// when mc.func_71387_A() is true.
		if (GREET.on() && !greeted && mc.field_71439_g.field_70173_aa > 60 && (hypixel || mc.func_71387_A())) {
			greeted = true;
			// Hour of the day picks the phrase. Example: 10 gives "Good morning", 14 gives
			// "Welcome back", and 20 gives "Good evening".
			int hour = Integer.parseInt(new SimpleDateFormat("H").format(new Date()));
			String daytime = hour < 11 ? tr("Guten Morgen", "Good morning")
					: hour < 18 ? tr("Willkommen zur\u00fcck", "Welcome back") : tr("Guten Abend", "Good evening");
			say(daytime + (sir().isEmpty() ? "" : ", " + sir()) + ". " + tr("Alle Systeme bereit.", "All systems online."));
			// The weekly report needs at least 3 rounds this week and a week key different from
			// the stored one; the key is saved before the report is spoken.
			if (WEEKLY.on() && !JarvisWeekly.weekKey().equals(WEEKLY_LAST.get())
					&& JarvisWeekly.roundsThisWeek() >= 3) {
				WEEKLY_LAST.set(JarvisWeekly.weekKey());
				JarvisWeekly.report(true);
			}
		}
		boolean in = Bedwars.inGame(mc);
		// Because of short-circuit evaluation, the counter only advances while in a game, with
		// briefing on and not yet briefed; it fires on exactly the 100th such tick.
		if (in && BRIEFING.on() && !briefed && ++inGameTicks == 100) {
			briefed = true;
			String b = JarvisBrain.briefing();
			if (b != null) say(b);
		}
		if (in && CALL_HEALTH.on()) {
			float hp = mc.field_71439_g.func_110143_aJ();
			long now = System.currentTimeMillis();
			// Warns only when health crosses from above 6 to 6 or below, and at most once per 20
			// seconds. Example: 8 to 5 warns, but 5 to 4 does not. A health of 0 never warns.
			if (hp > 0 && hp <= 6 && lastHealth > 6 && now - lastHealthWarn > 20000) {
				lastHealthWarn = now;
				say(withSir(tr("Lebenszeichen kritisch. R\u00fcckzug empfohlen.",
						"Vitals critical. I suggest a retreat."), false));
			}
			lastHealth = hp;
		}
		// neue Runde in der Historie \u2192 Debriefing
		List<JsonObject> history = NewHelp.history();
		// The first sample only records the size. Later growth triggers a debrief of the newest
		// entry, so if several rounds arrive between ticks only the last is discussed.
		if (historySeen < 0) {
			historySeen = history.size();
		} else if (history.size() > historySeen) {
			historySeen = history.size();
			if (DEBRIEF.on()) say(JarvisBrain.debrief(history.get(history.size() - 1)));
		}
	}

	/**
	 * Announcement banner that shows the last spoken line for five seconds, or a listening notice
	 * while JarvisEars is active.
	 */
	private static final class AnnounceHud extends HudElement {
		AnnounceHud() { super("jarvis_hud", "Jarvis: Ansagen", 0.98f, 0.12f, 0, 0); }
		/**
		 * Hidden while any screen is open; visible while listening or for 5000 ms after a
		 * non-empty line.
		 */
		@Override public boolean shouldRender() {
			return ON.on() && Minecraft.func_71410_x().field_71462_r == null
					&& (JarvisEars.listening || (System.currentTimeMillis() - lastAt < 5000 && !lastLine.isEmpty()));
		}
		@Override public boolean isEditable() { return ON.on(); }
		@Override public boolean hasBackground() { return true; }
		/**
		 * Preview mode always shows a fixed sample line; live mode shows the listening notice
		 * before the last line.
		 */
		private static String text(boolean preview) {
			if (!preview && JarvisEars.listening) return "\u00a7b" + tr("Ich h\u00f6re zu \u2026", "Listening \u2026");
			return preview ? tr("Team Rot hat kein Bett mehr.", "Team Red lost their bed.") : lastLine;
		}
		@Override public int width(boolean preview) {
			// Width is the text width plus 34, capped at 260; longer text is trimmed when drawn.
			return Math.min(260, Render.width(text(preview)) + 34);
		}
		@Override public int height(boolean preview) { return 20; }
		@Override public void render(float x, float y, boolean preview) {
			// Alpha rises over the first 200 ms and falls between 4400 and 5000 ms. Example: age
			// 100 gives 0.5, and age 4700 gives 0.5. Preview and listening use a fixed age of 1000
			// for full opacity.
			long age = preview || JarvisEars.listening ? 1000 : System.currentTimeMillis() - lastAt;
			float a = age < 200 ? age / 200f : age > 4400 ? (5000 - age) / 600f : 1f;
			float old = Render.alpha;
			// The clamp keeps the multiplier between 0 and 1 past 5000 ms. The finally block
			// restores the shared Render.alpha even if drawing throws.
			Render.alpha = old * Math.max(0, Math.min(1, a));
			try {
				int w = width(preview);
				// MARK 85 f\u00e4rbt das Banner rot, sonst blau
				boolean ultra = JarvisUltra.on();
				panel(x, y, w, 20, 10, bg(ultra ? 0xff1a0606 : 0xff06121c, 220));
				Render.rounded(x, y, 1.5f, 20, 0.75f, ultra ? 0xffef4444 : 0xff38bdf8);
				// Time is wrapped every hour (3,600,000 ms) and passed in seconds; listening
				// passes the larger of the two values.
				JarvisScreen.reactor(x + 11, y + 10, 6.5f, (System.currentTimeMillis() % 3_600_000L) / 1000f,
						JarvisEars.listening ? 2.2f : 0.8f);
				Render.text(Render.trim(text(preview), w - 30),
						x + 22, y + 6, ultra ? 0xfffff1e6 : 0xffe0f2fe, false);
			} finally { Render.alpha = old; }
		}
	}

	/**
	 * F\u00e4hrt Jarvis einmal durch \u2013 stellt einige typische Fragen, ohne Stimme.
	 */
	public static void debugDemo() {
		// Changes ON and VOICE in memory without saving, clears the console log and runs sample
		// questions through ask.
		ON.set(true);
		VOICE.set(false); // stumm, Antworten nur im Protokoll
		LOG.clear();
		say("Guten Abend, Sir. Alle Systeme bereit.", false);
		ask("wer ist gef\u00e4hrlich?");
		ask("wer ist Technoblade");
		ask("schalte zoom aus");
		ask("status");
		ask("was hast du \u00fcber mich gelernt?");
		JarvisMind.checkNow();   // Ollama-Verbindung neu pr\u00fcfen
		ask("ich werde st\u00e4ndig gecombot, was soll ich machen?");
	}

	/**
	 * Returns "" when there is no player, unlike onChat, which uses "?".
	 */
	static String playerName() {
		Minecraft mc = Minecraft.func_71410_x();
		return mc.field_71439_g != null ? mc.field_71439_g.func_70005_c_() : "";
	}

	/**
	 * Lists tab entries except the player, entries with a null id and those TabHandler flags as
	 * NPCs; it is empty without a connection.
	 */
	static List<NetworkPlayerInfo> tab() {
		Minecraft mc = Minecraft.func_71410_x();
		List<NetworkPlayerInfo> out = new ArrayList<>();
		if (mc.func_147114_u() == null) return out;
		for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
			UUID id = i.func_178845_a().getId();
			if (id == null || mc.field_71439_g == null || id.equals(mc.field_71439_g.func_110124_au())) continue;
			if (TabHandler.isNpc(id, i.func_178845_a().getName())) continue;
			out.add(i);
		}
		return out;
	}

	/**
	 * Delegates to TabHandler for the stats shown for this id.
	 */
	static PlayerStats stats(UUID id) {
		return TabHandler.get().shownStats(id);
	}

	static List<Module> modules() {
		return ModuleManager.all();
	}

}
