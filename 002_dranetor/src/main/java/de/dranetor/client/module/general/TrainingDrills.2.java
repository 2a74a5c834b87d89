package de.dranetor.client.module.general;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.Arrays;
import java.util.Locale;

public final class TrainingDrills extends Module {

    static final BoolSetting LEARNING = new BoolSetting("learningSteps", "Schrittweise schwieriger", true);

    /**
     * Hidden store capped at 400 characters. It draws no control but is still passed to add() with
     * the other stores below.
     */
    static final TextSetting BESTS = (TextSetting) new TextSetting("bests", "Bestwerte", "").maxLength(400).hidden();
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1, 3, 1, 2);
    /**
     * Value 0 means a random defense each round; 1 to 100 pick one named variant through
     * BedDefenses.get. The label treats anything below 0.5 as 0. BI_VARIANT further down uses the
     * same convention.
     */
    static final SliderSetting VARIANT = new SliderSetting("bedVariant", "Verteidigung", 0, 100, 1, 0);
    static final ModeSetting TOOLS = new ModeSetting("bedTools", "Werkzeuge",
            new String[] { "Mein Layout", "Jedes Mal selbst sortieren" }, "Mein Layout");
    /**
     * Hidden store for the remembered tool layout, capped at 80 characters. An empty string means
     * no layout is remembered. The reset button writes "" and is only visible while a layout
     * exists.
     */
    static final TextSetting LAYOUT = (TextSetting) new TextSetting("bedLayout", "Werkzeug-Layout", "")
            .maxLength(80).hidden();
    static final SliderSetting TOWER_H = new SliderSetting("towerH", "Höhe", 10, 40, 5, 20);
    static final SliderSetting DIAG_LEN = new SliderSetting("diagLen", "Länge", 10, 60, 5, 30);
    static final SliderSetting BACK_LEN = new SliderSetting("backLen", "Länge", 10, 60, 5, 25);
    static final SliderSetting STRAIGHT_LEN = new SliderSetting("straightLen", "Länge", 10, 60, 5, 25);
    /**
     * The label derives the climb from the distance as round(v / 2), so 16 blocks shows "8 höher"
     * and 32 shows "16 höher". Starting at 12 with a step of 4, every value is even, so the
     * halving never rounds.
     */
    static final SliderSetting STAIR_LEN = new SliderSetting("stairLen", "Treppen-Strecke", 12, 32, 4, 16);
    static final SliderSetting LADDER_H = new SliderSetting("ladderH", "Wandhöhe", 8, 24, 4, 12);
    static final TextSetting MEDALS = (TextSetting) new TextSetting("medals", "Medaillen", "").maxLength(400).hidden();
    static final TextSetting WARM_HIST = (TextSetting) new TextSetting("warmHist", "Aufwärm-Verlauf", "")
            .maxLength(600).hidden();
    static final SliderSetting MLG_H = new SliderSetting("mlgH", "Fallhöhe bis", 12, 40, 2, 26);
    static final BoolSetting MLG_SLOT = new BoolSetting("mlgSlot", "Eimer in zufälligem Slot", true);
    static final SliderSetting PEARL_D = new SliderSetting("pearlD", "Entfernung", 12, 40, 2, 22);
    static final SliderSetting BOW_D = new SliderSetting("bowD", "Ziel-Abstand bis", 10, 35, 5, 25);
    static final SliderSetting BOW_T = new SliderSetting("bowT", "Dauer", 20, 90, 5, 45);
    static final SliderSetting PARKOUR_N = new SliderSetting("parkourN", "Sprünge", 8, 30, 1, 15);
    static final SliderSetting TNT_D = new SliderSetting("tntD", "Abstand", 5, 12, 1, 7);
    static final SliderSetting FB_D = new SliderSetting("fbD", "Abstand", 5, 16, 1, 9);
    static final BoolSetting VARY = new BoolSetting("vary", "Mehr Abwechslung", true);
    static final SliderSetting TRAP_SIZE = new SliderSetting("trapSize", "Größe", 1, 3, 1, 2);
    static final BoolSetting EXTRA = new BoolSetting("extraSettings", "Mehr Einstellungen zeigen", false);
    static final ModeSetting CMB_LEVEL = new ModeSetting("combatLevel", "Schwierigkeit",
            new String[] { "Leicht", "Mittel", "Schwer" }, "Mittel");
    static final SliderSetting CMB_DURATION = new SliderSetting("combatDuration", "Dauer", 20, 180, 10, 60);
    static final ModeSetting CMB_ARMOR = new ModeSetting("combatArmor", "Rüstung des Gegners",
            new String[] { "Keine", "Leder", "Eisen" }, "Eisen");
    static final SliderSetting AIM_TARGETS = new SliderSetting("aimTargets", "Ziele", 10, 40, 2, 20);
    /**
     * Stored in milliseconds and shown in seconds. For example, 2500 is shown as "2,50 s", because
     * Locale.GERMANY uses a comma as the decimal separator, matching the HUD sample text.
     */
    static final SliderSetting AIM_LIFETIME = new SliderSetting("aimLifetime", "Lebenszeit", 1000, 4000, 250, 2500);
    static final SliderSetting AIM_DIST = new SliderSetting("aimDist", "Zielabstand", 1.5, 4, 0.5, 2);
    static final SliderSetting AIM_CONE = new SliderSetting("aimCone", "Streuwinkel", 60, 180, 10, 140);
    static final BoolSetting AIM_GHOST = new BoolSetting("aimGhost", "Geist (Tempo-Vergleich)", true);
    private static volatile int round;

    @Override
    public void init() {
        add(LEARNING.desc("Drei saubere Versuche erhöhen die Strecke; zwei Fehler verkürzen sie wieder.",
                "Nur mit Mehr Abwechslung. Feste Strecken, Aufwärmen, Skill-Test und Duelle bleiben unverändert."));
        // The lines come from a supplier, so bestsText() is read each time the box is built rather
        // than once in init.
        add(new InfoSetting("how", "So geht's",
                () -> Arrays.asList(
                        "§7Erstelle eine Einzelspieler-Welt (am besten flach) und starte eine Übung.",
                        "§7Alles wird hoch über dir gebaut (Höhe: Trainings-Arena). Auf Servern gesperrt.",
                        "§7Bestwerte: " + bestsText())).boxed());
        add(VARY.desc("Jede Runde anders: Richtung, Abstände, Höhen, Farben, Ausrüstung",
                "Aus: immer gleicher Aufbau (für Bestzeiten)"));
        add(STOP_KEY.desc("Übung sofort beenden (auch im Esc-Menü: Übung beenden)"));
        add(PAUSE_KEY.desc("Übung anhalten und weitermachen (du schwebst, die Zeit steht)",
                "Im Esc-Menü steht die Zeit automatisch"));
        add(TIER.desc("Wie im Hypixel-Shop: Holz = Holz-Spitzhacke + Holz-Axt (Effizienz I)",
                "Eisen = Eisen-Spitzhacke (Eff. II) + Stein-Axt (Eff. I) · Gold = Gold-Spitzhacke (Eff. III, Schärfe II) + Eisen-Axt (Eff. II)",
                "Diamant = Diamant-Spitzhacke + Diamant-Axt (Eff. III) – für Bett abbauen und Fallen-Ausbruch"));
        add(HASTE.desc("Team-Upgrade Maniac Miner: schneller abbauen"));

        add(new SectionSetting("sec_warmup", "Aufwärmen"));
        add(new ButtonSetting("warmup", "Aufwärmen starten (5 Übungen, ~5 Min.)", WarmUp::start)
                .desc("Diagonal-Bridge, Rückwärts-Bridge, Turm, Bett abbauen und 20 s Bogen – je ein Versuch, immer gleich eingestellt",
                        "Am Ende deine Tagesform im Vergleich zu den letzten Malen, dann mit einem Klick zu Hypixel"));
        add(WARM_HIST);

        section("blockin", Drill.BLOCKIN, "Bett einbauen – Zeit läuft ab dem ersten Block");
        add(BI_MODE.desc("Nachbauen: eine der 100 Verteidigungen, mit Vorschau, nur das richtige Material zählt",
                "Frei: Bett mit beliebigen Blöcken zudecken"));
        // This slider is only visible in mode index 0 and LAYERS only in index 1, so a given mode
        // never shows both.
        add(BI_VARIANT.format(v -> v < 0.5 ? "Zufällig (100 Varianten)"
                : BedDefenses.get((int) Math.round(v)).name()).visibleIf(() -> BI_MODE.index() == 0));
        // Values below 1.5 take the singular, so 1 reads "1 Schicht" and 2 or 3 read "Schichten".
        add(LAYERS.format(v -> Math.round(v) + (v < 1.5 ? " Schicht" : " Schichten"))
                .desc("Wie viele Schichten fertig sein müssen").visibleIf(() -> BI_MODE.index() == 1));
        section("bedbreak", Drill.BEDBREAK,
                "Verteidigtes Bett abbauen – vorher Werkzeuge in die Hotbar sortieren (E)");
        add(VARIANT.format(v -> v < 0.5 ? "Zufällig (100 Varianten)" : BedDefenses.get((int) Math.round(v)).name())
                .desc("1–4 Schichten aus Wolle, Holz, Endstein, Ton, Glas und Obsidian",
                        "Ganz links: jede Runde eine andere"));
        add(TOOLS.desc("Mein Layout: Werkzeuge kommen in die Plätze, in die du sie sortiert hast",
                "Selbst sortieren: jede Runde liegen sie verstreut im Inventar"));
        // Clearing to "" also hides this button again, through its own visibleIf.
        add(new ButtonSetting("bedLayoutReset", "Gemerktes Layout löschen", () -> LAYOUT.set(""))
                .visibleIf(() -> !LAYOUT.get().isEmpty()));
        add(LAYOUT);

        section("tower", Drill.TOWER, "Nach oben bauen bis zum Goldblock");
        add(TOWER_H.format(v -> Math.round(v) + " Blöcke"));

        section("diag", Drill.DIAGONAL, "Schräg zur goldenen Plattform bridgen");
        add(DIAG_LEN.format(v -> Math.round(v) + " Blöcke"));
        section("back", Drill.BACKBRIDGE,
                "Gerade zur goldenen Plattform – rückwärts bauen wie auf Hypixel: Blick zurück, an der Kante ducken");
        add(BACK_LEN.format(v -> Math.round(v) + " Blöcke"));

        section("mlg", Drill.MLG, "Aus wechselnder Höhe fallen und mit dem Wassereimer landen");
        add(MLG_H.format(v -> Math.round(v) + " Blöcke"));
        add(MLG_SLOT.desc("Wie im Spiel: erst den Eimer finden"));

        section("pearl", Drill.PEARL, "10 Perlen: Mitte 3 Punkte, innerer Ring 2, äußerer 1");
        add(PEARL_D.format(v -> Math.round(v) + " Blöcke"));

        // The 10 to 35 blocks in this text match the range of BOW_D. Changing the slider bounds
        // leaves this text stale.
        section("bow", Drill.BOW, "Ziele in 10 bis 35 Blöcken – jeder Treffer setzt das Ziel neu");
        add(BOW_D.format(v -> Math.round(v) + " Blöcke"));
        add(BOW_T.format(v -> Math.round(v) + " s"));

        section("parkour", Drill.PARKOUR, "Zufällige Sprung-Strecke bis zum Goldblock");
        add(PARKOUR_N.format(v -> Math.round(v) + " Sprünge"));

        section("selfblock", Drill.SELFBLOCK,
                "Block-in wie auf Hypixel: auf die Bettverteidigung, oben einbauen, dann zum Bett durchbauen");
        add(SB_MODE.desc("Am Bett: 1. auf die Verteidigung, 2. rundum einbauen (4 Seiten, 2 hoch, Dach), 3. Bett abbauen",
                "Nur einbauen: so schnell wie möglich rundum einbauen"));
        add(SB_PUSH.desc("Solange du nicht eingebaut bist, schlagen dich Verteidiger weg")
                .visibleIf(() -> SB_MODE.index() == 0));
        add(SB_JUMP.desc("Sprungkraft II wie beim Invis: du springst höher und fällst schneller – eigene Bestwerte",
                "Profi-Ziel aus dem Skill-Video: Bett in 2,5 s").visibleIf(() -> SB_MODE.index() == 0));

        section("trap", Drill.TRAP, "Du bist eingebaut – mit Schere, Spitzhacke und Axt raus");
        add(TRAP_SIZE.format(v -> Math.round(v) + (v < 1.5 ? " Block" : " Blöcke"))
                .desc("Wie groß der Käfig um dich herum ist – bei „Mehr Abwechslung“ schwankt er leicht darum"));

        section("tnt", Drill.TNT, "TNT setzen, Rückstoß nutzen, auf der zweiten Plattform landen");
        add(TNT_D.format(v -> Math.round(v) + " Blöcke"));

        section("fireball", Drill.FIREBALL,
                "Feuerball vor die Füße werfen (Rechtsklick nach unten), mit dem Rückstoß wie auf Hypixel zur Insel fliegen");
        add(FB_D.format(v -> Math.round(v) + " Blöcke"));

        section("straight", Drill.STRAIGHT,
                "Gerade Bridge vorwärts zur goldenen Plattform – so schnell wie möglich, ohne abzustürzen");
        add(STRAIGHT_LEN.format(v -> Math.round(v) + " Blöcke"));

        section("stairbridge", Drill.STAIRBRIDGE,
                "Baue eine Treppen-Brücke zur höheren Goldplattform – Zeit ab dem ersten Wollblock");
        // Unlike most labels here, this one goes through Lang.tr. The block count and the height
        // each get their own translated suffix.
        add(STAIR_LEN.format(v -> Math.round(v) + Lang.tr(" Blöcke · ", " blocks · ")
                + Math.round(v / 2.0) + Lang.tr(" höher", " up")));

        section("ladderup", Drill.LADDER,
                "Leitern an die Wand setzen und bis auf die Goldplattform klettern – ohne Baublöcke");
        add(LADDER_H.format(v -> Math.round(v) + Lang.tr(" Blöcke", " blocks")));

        section("precision", Drill.PRECISION,
                "Fülle die neun markierten Felder an der Wand mit Wolle – Zeit ab dem ersten richtigen Block");

        section("bridgerepair", Drill.REPAIR,
                "Schließe sechs Lücken in der Brücke und erreiche Gold – übersprungene Lücken zählen nicht");

        section("toolrun", Drill.TOOLRUN,
                "Sechs Sperren aus Wolle, Holz und Endstein abbauen und Gold erreichen – Schere, Axt und Spitzhacke wechseln");

        section("reactbuild", Drill.REACTION,
                "Zwölf Wollziele erscheinen nacheinander an der Wand – platziere gezielt und reagiere auf das nächste Feld");

        section("slalom", Drill.SLALOM,
                "Sprinte durch sechs abwechselnde Mauerdurchgänge – alle Kontrollpunkte der Reihe nach");

        section("descent", Drill.DESCENT,
                "Lande nacheinander auf sechs tieferen Plattformen – kontrolliert absteigen statt ins Void fallen");

        // Visible only while drill is not Drill.NONE.
        add(new ButtonSetting("stop", "Übung beenden", TrainingDrills::stop)
                .visibleIf(() -> drill != Drill.NONE));

        add(new SectionSetting("sec_extraDrills", "Weitere Übungen"));
        add(EXTRA.desc("Zeigt zusätzliche Feinregler bei Kampf-Training, Ziel-Trainer, Schnellwechsel und Bett-Verteidigung"));

        // Each extra section takes its own start action. The combat and slot drills are toggled
        // with a null argument, while aim and defend use method references.
        sectionExtra("kampf", "Kampf-Training",
                "60 s gegen einen Trainingsgegner, der zurückschlägt – Punkte aus Treffern, Combo und kassierten Treffern",
                () -> CombatDrill.toggle(null));
        add(CMB_LEVEL.desc("Wie oft und wie schnell der Gegner angreift"));
        add(CMB_DURATION.format(v -> Math.round(v) + " s"));
        // Gated on EXTRA, like the other fine-tuning sliders in these extra sections.
        add(CMB_ARMOR.desc("Nur Aussehen und Schadensreduktion des Gegners").visibleIf(EXTRA::on));

        sectionExtra("ziele", "Ziel-Trainer",
                "Ziele erscheinen nacheinander rund um dich – je schneller getroffen, desto mehr Punkte", AimDrill::toggle);
        add(AIM_TARGETS.format(v -> Math.round(v) + " Ziele"));
        // Shown with two decimals, so the 250 ms step stays exact: 1250 shows as "1,25 s".
        add(AIM_LIFETIME.format(v -> String.format(Locale.GERMANY, "%.2f s", v / 1000.0))
                .desc("Wie lange ein Ziel stehen bleibt, bevor es als verpasst zählt"));
        add(AIM_DIST.format(v -> String.format(Locale.GERMANY, "%.1f Blöcke", v))
                .desc("Wie weit die Ziele im Schnitt entfernt erscheinen").visibleIf(EXTRA::on));
        add(AIM_CONE.format(v -> Math.round(v) + "°")
                .desc("Wie weit Ziele von deiner Blickrichtung abweichen können (auch hinter dir)")
                .visibleIf(EXTRA::on));
        add(AIM_GHOST.desc("Zeigt je Ziel, ob du schneller oder langsamer als dein eigener Geist bist"));
        // Nested under the ghost toggle and only visible while AIM_GHOST is on.
        add(AIM_GHOST_SRC.desc("Welcher eigene Lauf als Geist zählt").visibleIf(AIM_GHOST::on).sub());

        sectionExtra("wechsel", "Schnellwechsel",
                "Aufforderungen zeigen ein Item – wähl so schnell wie möglich den passenden Hotbar-Slot", () -> SlotDrill.toggle(null));
        add(SLOT_PROMPTS.format(v -> Math.round(v) + " Aufforderungen"));
        add(SLOT_FIXED.desc("Deine eigene Hotbar statt gemischter Gegenstände (mindestens drei Arten nötig)"));
        add(SLOT_SHUFFLE.visibleIf(() -> !SLOT_FIXED.on()));
        // Stored in milliseconds and shown with one decimal: 1500 shows as "1,5 s".
        add(SLOT_PENALTY.format(v -> String.format(Locale.GERMANY, "%.1f s", v / 1000.0))
                .desc("Zeitstrafe für einen falsch gewählten Slot").visibleIf(EXTRA::on));
        // Unlike the penalty, this delay stays in milliseconds on its label.
        add(SLOT_DELAY.format(v -> Math.round(v) + " ms")
                .desc("So lange darfst du einen falschen Slot halten, bevor er als Fehler zählt (Durchscrollen bleibt erlaubt)")
                .visibleIf(EXTRA::on));

        sectionExtra("verteidigung", "Bett-Verteidigung",
                "Erst bauen, dann gegen anwachsende Angreifer das Bett halten – Punkte aus gehaltener Zeit und Siegen",
                DefendDrill::toggle);
        add(DEF_BUILD.format(v -> Math.round(v) + " s"));
        add(DEF_TIME.format(v -> Math.round(v) + " s"));
        add(DEF_MAX.format(v -> Math.round(v) + (v < 1.5 ? " Angreifer" : " Angreifer")));
        add(DEF_START.format(v -> Math.round(v) + (v < 1.5 ? " Angreifer" : " Angreifer"))
                .desc("Wie viele zu Beginn der Verteidigung gleichzeitig kommen").visibleIf(EXTRA::on));
        add(DEF_INTERVAL.format(v -> Math.round(v) + " s")
                .desc("Wie oft ein weiterer Angreifer nachkommt (bis zum Höchstwert)").visibleIf(EXTRA::on));

        add(BESTS);
        add(MEDALS);
        // The guide's settings are appended after the hidden stores, so they come last in the list
        // apart from the tabbed entry below.
        for (Setting<?> setting : TrainingGuideSupport.settings()) {
            add(setting);
        }

        add(AIM_MOVING.tab("Ziel-Trainer"));
        // The second supplier returns fixed sample lines that do not depend on a running drill.
        // The third supplier ties the HUD to drill not being Drill.NONE.
        addHud(new TextHud("drills", "Trainings-Übungen", 0.5f, 0.3f, TrainingDrills::hudLines,
                () -> Arrays.asList("§lBett einbauen", "§7Zeit: §f6,8 s §8(Bestzeit 5,9 s)",
                        "§7Schichten: §f2 §8· 23/31 Blöcke"),
                () -> drill != Drill.NONE, () -> -1, () -> true, () -> true));

        // Registration comes last in init, after every setting and the HUD are added. Each drill
        // class registers its own handlers in turn.
        SafeEvents.register(this);
        DrillGhosts.register();
        CombatDrill.register();
        AimDrill.register();
        SlotDrill.register();
        DefendDrill.register();
    }
}
