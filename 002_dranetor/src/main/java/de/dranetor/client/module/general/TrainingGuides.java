/*
 * Holds a fixed catalogue of practice guides, each with a tutorial video, a start offset and
 * German and English text, and resolves practice or station keys to them. The static initializer
 * registers every guide through add, which appends it to the ordered list and maps each of its
 * space-separated keys to it. The initializer then calls aliases, which maps further keys onto the
 * guide that an existing key already points to. forKey normalizes a key and falls back to dropping
 * trailing digits, and forStation adds category defaults on top of forKey. The catalogue is filled
 * once during class initialization and only read afterwards.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state is static and is built once by the static initializer below; no method in the class
 * changes it after loading.
 */
public final class TrainingGuides {
    /**
     * A guide entry whose fields are all final. The text lives in two five-slot arrays in the
     * order title, cue, steps, retry, goal, as built by t, and each accessor picks the array by
     * language and reads a fixed slot.
     */
    public static final class Guide {
        /**
         * id names the guide in the add calls but is not itself entered into the key map.
         * practiceKey is derived from the keys string.
         */
        public final String id, videoId, videoTitle, author, practiceKey;
        /**
         * Start offset into the video in seconds; 0 means start at the beginning and suppresses
         * the time parameter in url.
         */
        public final int seconds;
        /**
         * Indexed 0 to 4 by the accessors, so each array must hold all five texts or the matching
         * accessor throws ArrayIndexOutOfBoundsException.
         */
        private final String[] de, en;

        /**
         * Private, yet callable from the enclosing class, so every Guide is created by add.
         */
        private Guide(String id, String videoId, String videoTitle, String author, int seconds,
                      String[] de, String[] en, String keys) {
            this.id = id; this.videoId = videoId; this.videoTitle = videoTitle; this.author = author;
            // practiceKey is the first space-separated key. For example, the bridge guide's
            // "straight diag back ..." gives "straight", and the combat guide's list gives
            // "kampf". The rest of the keys string is not kept.
            this.seconds = seconds; this.de = de; this.en = en; practiceKey = keys.split(" ")[0];
        }

        /**
         * true selects the en array, false selects de; slot 0 holds the title.
         */
        public String title(boolean english) { return (english ? en : de)[0]; }

        /**
         * Slots 1 to 4 follow the same pattern: a short cue, the full steps, a hint for retrying
         * after a failure, and the goal.
         */
        public String cue(boolean english) { return (english ? en : de)[1]; }

        public String steps(boolean english) { return (english ? en : de)[2]; }

        public String retry(boolean english) { return (english ? en : de)[3]; }

        public String goal(boolean english) { return (english ? en : de)[4]; }

        public String url() {
            // The time parameter is appended only for a non-zero offset. The ladder guide, with
            // 70, gets the video address plus "&t=70s", while the bridge guide, with 0, gets the
            // bare address.
            return "https://www.youtube.com/watch?v=" + videoId + (seconds == 0 ? "" : "&t=" + seconds + "s");
        }
    }

    /**
     * Lookup from key to guide. Several keys and aliases point to the same Guide instance, and
     * entries keep registration order.
     */
    private static final Map<String, Guide> BY_KEY = new LinkedHashMap<>();
    /**
     * Guides in registration order, one entry per add call; aliases adds nothing here.
     */
    private static final List<Guide> GUIDES = new ArrayList<>();
    /**
     * Read-only view over GUIDES returned by all(). It reflects GUIDES, but callers cannot modify
     * the list through it.
     */
    private static final List<Guide> VIEW = Collections.unmodifiableList(GUIDES);

    /**
     * Video ids and titles reused by several guides. Those guides differ only in start offset,
     * text and keys.
     */
    private static final String MOVEMENT = "PjCXobdssk4";
    private static final String MOVEMENT_TITLE = "The Complete Bedwars Movement Guide (2026)";
    private static final String MISTAKES = "1vPzqG_6Ztk";
    private static final String MISTAKES_TITLE = "These 30+ Mistakes Make You Lose Bedwars";
    private static final String PVP = "xMC12j8uiUU";
    private static final String PVP_TITLE = "How to get better at Minecraft PVP! (Quick & Easy)";

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private TrainingGuides() {}

    /**
     * Maps each extra key to whatever guide base already resolves to. base must therefore be
     * registered by an earlier add call, which is why the aliases calls come last in the static
     * block.
     */
    private static void aliases(String base, String keys) {
        // A non-null return from put means the alias collides with a key that is already
        // registered. This aborts class initialization in the same way as a duplicate key in add.
        for (String key : keys.split(" ")) if (BY_KEY.put(key, BY_KEY.get(base)) != null)
            throw new IllegalStateException("Duplicate training guide: " + key);
    }

    static { add("bridge", "bjEbISHRilU", "How to Speed Bridge in Minecraft Bedwars (tutorial/tips)",
        "Crispy Thyme", 0,
        t("Bridging & Reparatur", "Kante sichern, dann Tempo.",
          "Am Blockrand ducken, an die Seitenfläche setzen und erst auf dem gesicherten Block weiterlaufen. Bei Kurven vorher neu ausrichten.",
          "Einen Block früher ducken; erst sicher, dann schneller.",
          "Drei sichere Überquerungen, danach die Zeit verbessern."),
        t("Bridging & repair", "Secure the edge, then add speed.",
          "Sneak at the edge, place against the side face and move onto the secured block. Line up again before each turn.",
          "Sneak one block earlier; build consistency before speed.",
          "Complete three safe crossings, then improve your time."),
        "straight diag back stairbridge bridgerepair cornerbuild pressurerepair bridgecheck");
    // tower and movement share the same video and the same 24-second offset; only their text and
    // keys differ.
    add("tower", MOVEMENT, MOVEMENT_TITLE, "Crispy Thyme", 24,
        t("Turm & Höhe", "Mittig bleiben, Sprung und Block takten.",
          "Nach unten zielen, mittig abspringen und den Block unter dir setzen. Vor dem nächsten Sprung die Landung sichern.",
          "Ohne Seitwärtsbewegung neu anfangen und den Rhythmus halten.",
          "Drei Türme ohne Sturz mit gleicher Höhe bauen."),
        t("Tower & height", "Stay centred; time jump and placement.",
          "Aim down, jump from the centre and place beneath you. Secure your landing before the next jump.",
          "Restart without sideways movement and keep a steady rhythm.",
          "Build three towers of the same height without falling."),
        "tower");
    add("movement", MOVEMENT, MOVEMENT_TITLE, "Crispy Thyme", 24,
        t("Parkour & Laufwege", "Landung planen, dann springen.",
          "Vor jedem Sprung die nächste Landefläche ansehen. Kontrollpunkte der Reihe nach anlaufen; an engen Stellen kurz Tempo herausnehmen.",
          "Den nächsten Sprung einzeln und mit ruhigerem Anlauf üben.",
          "Drei fehlerfreie Strecken vor dem Zeitversuch."),
        t("Parkour & routes", "Plan the landing before jumping.",
          "Look at your next landing before each jump. Visit checkpoints in order; slow down briefly in narrow sections.",
          "Practise the next jump on its own with a calmer approach.",
          "Complete three clean courses before a timed attempt."),
        "parkour slalom descent parcours returnsprint");
    // ladderup is the base key for an aliases call later on, so this guide also answers those
    // alias keys.
    add("ladder", MOVEMENT, MOVEMENT_TITLE, "Crispy Thyme", 70,
        t("Leitern", "Auf die Wandfläche zielen.",
          "Die feste Wand anvisieren, Leitern daran platzieren und kontrolliert hochklettern. Oben erst auf die sichere Fläche steigen.",
          "Näher an die Wand; die freie Blockseite statt Luft anvisieren.",
          "Drei Aufstiege ohne Sturz abschließen."),
        t("Ladders", "Aim at the wall face.",
          "Aim at the solid wall, attach ladders and climb under control. Step onto the safe top surface before moving on.",
          "Move closer and aim at an exposed block face rather than air.",
          "Finish three climbs without falling."),
        "ladderup ladderclutch");
    // clutch is this guide's key, the CLUTCH default in forStation and the base for many aliases.
    // Renaming it affects all three.
    add("clutch", MOVEMENT, MOVEMENT_TITLE, "Crispy Thyme", 366,
        t("Block-Clutches", "Blockfläche suchen, Landung sichern.",
          "Blöcke bereithalten, beim Stoß zur erreichbaren Blockseite drehen und dort eine Landefläche setzen. Erst nach der Landung weiterbauen.",
          "Früher zur Blockseite drehen und die Maus ruhiger führen.",
          "Drei Rettungen kontrolliert landen; erst dann weiterbauen."),
        t("Block clutches", "Find a block face; secure the landing.",
          "Keep blocks ready, turn towards a reachable block face when pushed and place a landing. Continue building after landing.",
          "Turn towards the block face earlier and steady your aim.",
          "Land three controlled saves before extending the clutch."),
        "clutch multiclutch");
    add("mlg", "nUn75fmLx1Y", "EPIC 64 Blocks Water Bucket MLG Challenge! | Minecraft tutorial", "WIX.ZONE_", 0,
        t("Wasser-MLG", "Eimer wählen, Boden anvisieren.",
          "Den Eimer früh wählen. Die Landestelle beim Fallen im Blick halten und Wasser erst setzen, wenn der Boden in Reichweite ist.",
          "Eimer früher wählen; die Landestelle bis zum Aufsetzen verfolgen.",
          "Drei sichere Landungen auf gleicher Höhe, dann höher üben."),
        t("Water MLG", "Select the bucket and track the ground.",
          "Select the bucket early. Track your landing while falling and place water once the ground is within reach.",
          "Select the bucket earlier and track your landing all the way down.",
          "Land three saves at the same height before going higher."),
        "mlg");
    // The offset is 573 seconds into the shared video, so url appends "&t=573s".
    add("pearl", MOVEMENT, MOVEMENT_TITLE, "Crispy Thyme", 573,
        t("Perlen", "Landefläche vor dem Wurf wählen.",
          "Eine breite, freie Landefläche wählen. Den Wurf an Entfernung und Höhe anpassen und das Ergebnis vor dem nächsten Wurf prüfen.",
          "Wurfhöhe in kleinen Schritten ändern; gleiches Ziel behalten.",
          "Drei Würfe auf die Zielmitte bei gleichem Abstand."),
        t("Pearls", "Choose the landing before throwing.",
          "Choose a broad, clear landing. Adjust the throw for distance and height; inspect the result before throwing again.",
          "Change the angle in small steps while keeping the same target.",
          "Land three throws in the centre at the same distance."),
        "pearl");
    // Shares its video with the hotbar guide, which starts at 70 seconds instead of 440.
    add("bow", PVP, PVP_TITLE, "Huhnicorn Tutorials", 440,
        t("Bogen", "Vorhalten statt hinterherziehen.",
          "Den Bogen kontrolliert spannen, die Bewegung des Ziels beobachten und etwas vorauszielen. Nach Fehlschüssen nur eine Korrektur ändern.",
          "Seitliche Bewegung und Entfernung vor dem nächsten Schuss lesen.",
          "Trefferquote vor Schusszahl verbessern."),
        t("Bow", "Lead the target instead of chasing it.",
          "Draw under control, read the target movement and aim ahead. Change only one correction after a miss.",
          "Read sideways movement and distance before the next shot.",
          "Improve accuracy before increasing shot count."),
        "bow");
    // kampf comes first, so it becomes practiceKey. It is also the KAMPF category fallback and the
    // base for an aliases call.
    add("combat", "xzGe70bVI4Y", "HOW TO START COMBOS! Comboing Tutorial + How to Get Better at PvP!", "Intel Edits", 0,
        t("Kampf & Combos", "Zielen, Abstand halten, Sprint zurücksetzen.",
          "Den Gegner im Fadenkreuz halten. Nach einem Treffer W kurz lösen und wieder vorwärtsgehen; seitlich ausweichen, ohne ins Ziel hineinzulaufen.",
          "Erst das Ziel ruhig verfolgen, dann W-Taps ergänzen.",
          "Drei kontrollierte Trefferfolgen statt nur mehr Klicks."),
        t("Combat & combos", "Aim, keep spacing and reset sprint.",
          "Keep the opponent in your crosshair. Briefly release W after a hit, then move forward again; strafe without running into the target.",
          "Track the target steadily before adding W-taps.",
          "Build three controlled hit sequences instead of chasing clicks."),
        "kampf kampfl kampfs kiduell sumo boxing combo fight duell");
    // ziele is the base key for the arenaaim alias.
    add("aim", "8aPI5Mb9uD8", "HOW TO STRAFE! Strafing Tutorial + Improving Your Aim!", "Intel Edits", 262,
        t("Zielen & Strafing", "Erst ausrichten, dann klicken.",
          "Das Ziel mit kleinen Mauskorrekturen verfolgen. Beim Seitwärtslaufen weiter zielen; nur klicken, wenn das Fadenkreuz auf dem Ziel liegt.",
          "Mausbewegung verkleinern; nach einem Fehlschuss neu ausrichten.",
          "Trefferquote und ruhige Zielverfolgung zuerst."),
        t("Aim & strafing", "Line up before clicking.",
          "Track with small mouse corrections. Keep aiming while strafing; click when the crosshair is on the target.",
          "Use smaller corrections and line up again after a miss.",
          "Prioritise accuracy and steady tracking."),
        "ziele aim tracking strafe");
    add("kb", "59zrvydQgAg", "How to Jump Reset Perfectly (+ Hit Select)", "Crispy Thyme", 0,
        t("Knockback & Jump-Reset", "Auf den Treffer reagieren.",
          "Den Gegner beobachten und den Sprung mit dem eintreffenden Treffer abstimmen. Zwischen den Treffern Boden und sichere Ausweichrichtung beachten.",
          "Früh-/Spät-Anzeige lesen und den Sprung einzeln korrigieren.",
          "Den Anteil sauber getroffener Resets erhöhen."),
        t("Knockback & jump reset", "React to the incoming hit.",
          "Watch the opponent and time the jump with the incoming hit. Check your footing and safe escape direction between hits.",
          "Read the early/late feedback and adjust one jump at a time.",
          "Increase the proportion of well-timed resets."),
        "kb kbtrainer jumpreset");
    add("hotbar", PVP, PVP_TITLE, "Huhnicorn Tutorials", 70,
        t("Hotbar & Werkzeuge", "Feste Slots, passende Taste.",
          "Schwert, Blöcke und Werkzeuge auf festen Plätzen halten. Die passende Slot-Taste direkt drücken und vor der Aktion den Gegenstand prüfen.",
          "Den richtigen Slot einmal bewusst wählen; erst dann beschleunigen.",
          "Zehn richtige Wechsel am Stück vor dem Tempoversuch."),
        t("Hotbar & tools", "Use fixed slots and direct keys.",
          "Keep sword, blocks and tools in consistent slots. Press the matching slot key directly and check the item before acting.",
          "Choose the correct slot deliberately before adding speed.",
          "Make ten correct switches in a row before a speed attempt."),
        "wechsel toolrun");
    // The key blockin belongs to this guide and not to the next guide, whose id is blockin.
    // forKey("blockin") therefore returns this entry.
    add("building", MISTAKES, MISTAKES_TITLE, "Crispy Thyme", 0,
        t("Verteidigung & Präzision", "Lücken schließen, Wege frei halten.",
          "Zuerst offene Bettseiten sichern. Markierte Felder mit dem richtigen Material füllen und keine unnötigen Schichten oder Hindernisse bauen.",
          "Die nächste offene Stelle statt bereits gesetzter Blöcke anvisieren.",
          "Drei vollständige Aufbauten ohne falsches Material."),
        t("Defence & precision", "Close gaps and keep routes clear.",
          "Secure exposed bed faces first. Fill marked spaces with the correct material; avoid unnecessary layers and obstacles.",
          "Aim at the next open space rather than an existing block.",
          "Finish three complete builds without the wrong material."),
        "blockin blockinv precision reactbuild defend verteidigung bedrescue rush");
    // This guide's own id is not among its keys, so it is reached only through keys such as
    // selfblock or bedbreak.
    add("blockin", "JZzUbsTjdJY", "Block-In Tutorial in Bedwars (Best Block-In Tricks)", "Crispy Thyme", 0,
        t("Block-in & Bettangriff", "Deckung setzen, Werkzeug wählen.",
          "Vor dem Abbau Deckung gegen den Gegner schaffen. Für jede Schicht das passende Werkzeug wählen und einen Fluchtweg offenlassen.",
          "Erst eine offene Angriffsseite schließen, dann weiter abbauen.",
          "Drei Angriffe mit Deckung und passendem Werkzeug."),
        t("Block-in & bed attacks", "Place cover, then choose the tool.",
          "Create cover from the opponent before mining. Choose the correct tool for each layer and keep an escape route open.",
          "Cover an exposed attack direction before continuing to mine.",
          "Complete three attacks using cover and the correct tools."),
        "selfblock blockinbed blockinj bedbreak trap attackchain scarceattack");
    add("tnt", "AWdNMcVnPe8", "How to TNT JUMP in BedWars | Hypixel 2018", "Wifies", 0,
        t("TNT-Sprung", "Explosion hinter dir, Landung vor dir.",
          "Das Ziel vor dem Zünden wählen. TNT hinter der Absprungrichtung halten und den Sprung kurz vor der Explosion abstimmen.",
          "Bei gleichem Abstand nur den Absprungzeitpunkt ändern.",
          "Drei sichere Landungen bei gleichem Abstand."),
        t("TNT jump", "Blast behind you, landing ahead.",
          "Choose the landing before ignition. Keep TNT behind your jump direction and time the jump shortly before the explosion.",
          "Keep the distance fixed and adjust only the jump timing.",
          "Make three safe landings at the same distance."),
        "tnt");
    // fireball is the base key for the fireballclutch alias.
    add("fireball", "EneUFYOUpo0", "Fireballs Are Completely Broken (PRO GUIDE)", "Crispy Thyme", 0,
        t("Feuerball-Sprung", "Absprung und Einschlag abstimmen.",
          "Eine freie Landung wählen. Den Feuerball auf den Boden hinter der Flugrichtung richten und Einschlag und Absprung koordinieren.",
          "Den Einschlagpunkt näher an den Absprung legen und einzeln testen.",
          "Drei sichere Landungen vor größerer Distanz."),
        t("Fireball jump", "Coordinate take-off and impact.",
          "Choose a clear landing. Aim at the ground behind your flight direction and coordinate impact with take-off.",
          "Move the impact closer to take-off and test one adjustment.",
          "Land three saves before increasing the distance."),
        "fireball surprisefireball");
    // gamesense comes first, so it is this guide's practiceKey. It is also the fallback for the
    // last category checked in forStation.
    add("tactics", MISTAKES, MISTAKES_TITLE, "Crispy Thyme", 0,
        t("Gamesense & Überleben", "Bett, Gegner, Rückweg prüfen.",
          "Vor dem Angriff Bettstatus, Gegner und Rückweg prüfen. Bei Unterzahl Gegner trennen; ohne Bett sichere Ressourcen und Deckung bevorzugen.",
          "Vor dem nächsten Versuch einen sicheren Rückweg benennen.",
          "Nach jedem Versuch eine Entscheidung begründen und eine ändern."),
        t("Game sense & survival", "Check beds, opponents and escape routes.",
          "Check bed status, opponents and your return route before attacking. Separate opponents when outnumbered; favour safe resources and cover without a bed.",
          "Identify a safe escape route before the next attempt.",
          "Explain one decision after each attempt and change one thing."),
        "gamesense highground bedtrade twovone readopponent lastlife lootescape sim roguecards");
    add("shop", MISTAKES, MISTAKES_TITLE, "Crispy Thyme", 0,
        t("Einkauf & Ressourcen", "Planen, kaufen, Rückweg sichern.",
          "Vor dem Shop eine kurze Einkaufsliste bilden: Blöcke, benötigtes Werkzeug und Rettungsmittel. Gegnerwege prüfen und übrige Ressourcen sichern.",
          "Die Einkaufsliste verkürzen und zuerst die Pflichtgegenstände kaufen.",
          "Drei vollständige Einkäufe ohne fehlende Pflichtgegenstände."),
        t("Shopping & resources", "Plan, buy and secure the return.",
          "Plan a short shopping list: blocks, required tools and a rescue item. Check enemy routes and secure spare resources.",
          "Shorten the list and buy required items first.",
          "Finish three shopping runs without missing required items."),
        "shopsprint rushshop");
    // Runs after every add call, so each base key already has its guide; ladderup resolves to the
    // ladder guide.
    aliases("ladderup", "bladderclutch dbladder ladderblockclutch");
    // Eleven extra keys for the clutch guide. Numbered variants such as speedclutch2 still reach
    // it, because forKey strips trailing digits.
    aliases("clutch",
        "clutchmix arenaclutch speedclutch hitclutch highclutch wallclutch sideclutch kbclutch kbwall doubleclutch extension");
    aliases("mlg", "waterclutch");
    aliases("pearl", "pearlclutch pearlwallclutch");
    // kampf resolves to the combat guide, so sparring and the two short keys land there as well.
    aliases("kampf", "sparring fm of");
    aliases("ziele", "arenaaim");
    aliases("fireball", "fireballclutch"); }

    /**
     * Packs the five texts in the slot order that Guide's accessors read: 0 title, 1 cue, 2 steps,
     * 3 retry, 4 goal.
     */
    private static String[] t(String title, String cue, String steps, String retry, String goal) {
        return new String[] { title, cue, steps, retry, goal };
    }

    /**
     * Creates the guide, appends it to the list and then claims every key. The first duplicate key
     * throws IllegalStateException. Inside the static initializer this surfaces as
     * ExceptionInInitializerError, and the class cannot be used afterwards.
     */
    private static void add(String id, String video, String title, String author, int seconds,
                            String[] de, String[] en, String keys) {
        Guide guide = new Guide(id, video, title, author, seconds, de, en, keys);
        // Appended before the keys are registered, so GUIDES keeps one entry per guide no matter
        // how many keys it has.
        GUIDES.add(guide);
        // put overwrites the earlier mapping first, and only then does the check throw.
        // Initialization fails in that case, so the overwritten map is never used.
        for (String key : keys.split(" ")) if (BY_KEY.put(key, guide) != null)
            throw new IllegalStateException("Duplicate training guide: " + key);
    }

    /**
     * Returns the same view object on every call, in registration order.
     */
    public static List<Guide> all() { return VIEW; }

    /**
     * Resolution order: null gives null; the key is lower-cased; one leading "lab-" is dropped; an
     * exact lookup is tried; on a miss, the lookup is retried without trailing digits.
     */
    public static Guide forKey(String key) {
        if (key == null) return null;
        // Locale.ROOT keeps the lower-casing independent of the default locale, so keys match the
        // lower-case map entries on every system.
        String normalized = key.toLowerCase(Locale.ROOT);
        // Checked after lower-casing, so "LAB-" and "Lab-" are stripped as well. Only one prefix
        // is removed.
        if (normalized.startsWith("lab-")) normalized = normalized.substring(4);
        // Exact matches win, so trailing digits are stripped only when the full key is unknown.
        Guide guide = BY_KEY.get(normalized);
        if (guide != null) return guide;
        // Fall back to the key without trailing digits, e.g. "clutch2" -> "clutch"
        int end = normalized.length();
        while (end > 0 && Character.isDigit(normalized.charAt(end - 1))) end--;
        // Trace: "Lab-Clutch2" becomes "lab-clutch2", then "clutch2", misses, is trimmed to
        // "clutch" and returns the clutch guide. A stem that is still unknown returns null.
        return BY_KEY.get(normalized.substring(0, end));
    }

    /**
     * Package-private. A key that resolves always wins over the category; the category chooses a
     * default key only when forKey finds nothing.
     */
    static Guide forStation(String key, String category) {
        Guide guide = forKey(key);
        if (guide != null) return guide;
        // Categories are compared exactly and case-sensitively. A null category matches none of
        // them, so an unresolved key with a null category yields null.
        if ("KAMPF".equals(category)) return forKey("kampf");
        if ("CLUTCH".equals(category)) return forKey("clutch");
        // BRIDGE maps through straight, the bridge guide's first key, because the id bridge is not
        // a registered key.
        if ("BRIDGE".equals(category)) return forKey("straight");
        if ("BEDWARS".equals(category)) return forKey("gamesense");
        // Reached when the key does not resolve and the category is none of the four handled
        // above.
        return null;
    }
}
