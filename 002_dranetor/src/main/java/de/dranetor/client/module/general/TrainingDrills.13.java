package de.dranetor.client.module.general;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;

/**
 * Drill state lives in static fields, so only one drill can run at a time and every caller shares
 * it.
 */
public final class TrainingDrills extends Module {
    private static final TrainingAttemptStats ATTEMPTS = new TrainingAttemptStats();
    private static long techniqueRetryUntil;
    private static final TrainingProgression PROGRESSION = new TrainingProgression();
    static final SliderSetting LAYERS = new SliderSetting("layers", "Schichten", 1.0, 3.0, 1.0, 2.0);
    private static volatile BedDefenses.Variant variant = BedDefenses.get(1);
    private static volatile boolean manualPause;
    private static int lookTicks;
    private static int forwardTicks;
    static final ModeSetting TIER = new ModeSetting("toolTier", "Werkzeug-Stufe",
            new String[]{"Holz", "Eisen", "Gold", "Diamant"}, "Eisen");
    static final ModeSetting HASTE = new ModeSetting("haste", "Eile (Maniac Miner)",
            new String[]{"Aus", "Eile I", "Eile II"}, "Aus");
    static final KeySetting PAUSE_KEY = new KeySetting("pauseKey2", "Pause-Taste", 24);
    static final KeySetting STOP_KEY = new KeySetting("stopKey", "Beenden-Taste", 14);
    private static volatile Map<BlockPos, BedDefenses.Mat> required = Collections.emptyMap();
    private static volatile BedDefenses.Variant biVariant = BedDefenses.get(1);
    static final ModeSetting SB_MODE = new ModeSetting("selfMode", "Block-in",
            new String[]{"Am gegnerischen Bett", "Nur einbauen"}, "Am gegnerischen Bett");
    private static volatile boolean blockedIn;
    private static volatile Drill drill = Drill.NONE;
    private static volatile boolean preparingRound;
    private static volatile String status = "";
    private static int y0 = 100;
    private static volatile long startedAt;
    private static volatile long endsAt;
    private static volatile int score;
    private static volatile int tries;
    private static volatile int shots;
    private static volatile List<BlockPos> targets = Collections.emptyList();
    private static volatile int cur;

    /**
     * Builds the drill overlay from top to bottom. It returns an empty list while no drill is
     * active, so nothing is drawn.
     */
    private static List<String> hudLines() {
        if (drill == Drill.NONE) return Collections.emptyList();
        long now = System.currentTimeMillis();
        // The lookup is done once and reused by the timer and record lines below. It is null while
        // this drill and length have no record.
        Double best = bests().get(bestKey());
        List<String> out = new ArrayList<String>();
        String warm = WarmUp.hudLine();
        if (warm != null) out.add(warm);
        out.add("\u00a7l" + Lang.t(drill.title));
        // While the round is still being built, only the warm-up line, the title and this notice
        // appear. Timer, counters and tips wait until building ends.
        if (preparingRound) {
            out.add(Lang.tr("\u00A77\u00DCbung wird aufgebaut \u2026", "\u00A77Preparing the drill \u2026"));
            return out;
        }
        if (manualPause)
            out.add("\u00a7e\u23f8 Pausiert \u2013 " + keyLabel(PAUSE_KEY) + " zum Weitermachen");
        else out.add("\u00a78" + keyLabel(PAUSE_KEY) + " Pause \u00b7 " + keyLabel(STOP_KEY)
            + Lang.tr(" Beenden", " Quit"));
        if (timed()) {
            // A startedAt of 0 means the clock has not started yet, so the time shows 0.0 instead
            // of the time since the epoch.
            double sec = startedAt == 0 ? 0 : (now - startedAt) / 1000.0;
            // The locale sets the decimal mark, so 7.5 seconds shows as "7,5 s" in German and "7.5
            // s" in English.
            Locale locale = Lang.english() ? Locale.ENGLISH : Locale.GERMANY;
            out.add(String.format(locale, Lang.tr("\u00A77Zeit \u00A7f%.1f s", "\u00A77Time \u00A7f%.1f s"), sec)
                + (best == null || SkillAssessment.building() ? "" : String.format(locale,
                    Lang.tr(" \u00A78(Bestzeit %.1f s)", " \u00A78(Best %.1f s)"), best)));
        }
        Minecraft mc = Minecraft.func_71410_x();
        switch (drill) {
            case STRAIGHT -> {
                out.add("\u00a78" + cur + Lang.tr(" Bl\u00F6cke \u00B7 zur Goldplattform",
                        " blocks \u00B7 reach the gold platform"));
                if (!SkillAssessment.building()) out.addAll(DrillGhosts.hudLines("straight" + cur));
            }
            case DIAGONAL -> {
                out.add("\u00a78" + cur + Lang.tr(" Bl\u00F6cke \u00B7 schr\u00E4g zur goldenen Plattform",
                        " blocks \u00B7 diagonally to the gold platform"));
                if (!SkillAssessment.building()) out.addAll(DrillGhosts.hudLines("diag" + cur));
            }
            case BACKBRIDGE -> {
                // counts as backwards while at most 30% of the observed ticks were spent moving forward
                if (startedAt > 0 && lookTicks > 20) {
                    // For example, after 50 observed ticks, up to 15 forward ticks still count as
                    // backwards.
                    boolean back = forwardTicks <= lookTicks * 0.3;
                    out.add(back ? "\u00A7g\u2714 R\u00FCckw\u00E4rts" : "\u00A7h\u2718 Vorw\u00E4rts \u2013 R\u00FCcken zum Ziel!");
                } else out.add("\u00a78" + cur + " Bl\u00F6cke \u00B7 R\u00FCcken zum Ziel, an der Kante ducken");
                out.addAll(DrillGhosts.hudLines("back" + cur));
            }
            case STAIRBRIDGE -> {
                out.add(Lang.tr("\u00A77Strecke: \u00A7f", "\u00A77Distance: \u00A7f") + cur
                        + Lang.tr(" \u00A77\u00B7 Zielh\u00F6he: \u00A7f+", " \u00A77\u00B7 Target height: \u00A7f+") + (cur / 2));
                out.add(Lang.tr("\u00A78Baue nach oben bis auf die Goldplattform",
                        "\u00A78Build up onto the gold platform"));
            }
            case PARKOUR -> out.add("\u00a78Ziel: der Goldblock");
            case TOWER -> {
                // Height is counted from the block above y0 and never drops below 0. With y0 100
                // and the player at 105.4, it shows 4.
                out.add("\u00a77H\u00f6he: \u00a7f" + (mc.field_71439_g == null ? 0
                        : Math.max(0, (int) Math.floor(mc.field_71439_g.field_70163_u - y0 - 1))) + " / " + cur);
                out.addAll(DrillGhosts.hudLines("tower" + cur));
            }
            case LADDER -> {
                // The truncating cast gives the same result as floor in the tower case, because
                // negative heights are clamped to 0 either way.
                out.add(Lang.tr("\u00A77H\u00F6he: \u00A7f", "\u00A77Height: \u00A7f")
                        + (mc.field_71439_g == null ? 0
                        : Math.max(0, (int) (mc.field_71439_g.field_70163_u - y0 - 1))) + " / " + cur);
                out.add(Lang.tr("\u00A78Leitern setzen, klettern, oben auf Gold steigen",
                        "\u00A78Place ladders, climb, step onto gold at the top"));
            }
            case PEARL -> out.add("\u00a77Punkte: \u00a7f" + score + " \u00a77\u00b7 Perle \u00a7f"
                + Math.min(10, shots + 1) + "/10"
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case BOW -> out.add("\u00a77Treffer: \u00a7f" + score + " \u00a77von \u00a7f" + shots
                + " \u00a77\u00b7 noch \u00a7f" + Math.max(0, (endsAt - now) / 1000) + " s"
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case MLG -> out.add("\u00a77Gerettet: \u00a7f" + score + " \u00a77von \u00a7f" + tries
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case TNT, FIREBALL -> out.add("\u00a77Geschafft: \u00a7f" + score + " \u00a77von \u00a7f" + tries
                + (best != null ? " \u00a78(Rekord " + Math.round(best) + ")" : ""));
            case BLOCKIN -> {
                // With no required layout, the drill counts placed blocks against the target list.
                // Otherwise the player rebuilds a defense variant block for block.
                if (required.isEmpty())
                    out.add("\u00a77Schichten: \u00a7f" + (int) LAYERS.value() + " \u00a78\u00b7 "
                            + (mc.field_71441_e == null ? 0 : filled(mc.field_71441_e)) + "/"
                            + targets.size() + " Bl\u00f6cke");
                else {
                    out.add(Lang.tr("\u00A77Nachbauen \u00A7f", "\u00A77Rebuild \u00A7f") + biVariant.name());
                    out.add(Lang.tr("\u00A77Richtig \u00A7f", "\u00A77Correct \u00A7f")
                            + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/" + required.size()
                            + Lang.tr(" \u00A78\u00B7 Vorschau zeigt Platz und Material",
                                    " \u00A78\u00B7 Follow the block guides"));
                }
            }
            case BEDBREAK -> {
                out.add("\u00a77Verteidigung \u00a7f" + variant.name());
                out.add("\u00a78Werkzeuge: " + TIER.get() + (HASTE.index() > 0 ? " \u00b7 " + HASTE.get() : ""));
                // Before the first block is mined, the sorting hint replaces the timer notice
                // while tools are missing from the hotbar. Without a player, the check is skipped.
                if (startedAt == 0 && mc.field_71439_g != null && !toolsInHotbar(mc))
                    out.add("\u00a7eErst sortieren: Werkzeuge mit E in die Hotbar legen");
                else out.add(startedAt == 0 ? "\u00a78Zeit l\u00e4uft ab dem ersten abgebauten Block"
                        : "\u00a78Ziel: das Bett");
            }
            case TRAP -> {
                out.add(startedAt == 0 ? "\u00a78Zeit l\u00e4uft ab dem ersten Block" : "\u00a78Raus aus der Falle!");
                out.add("\u00a78Werkzeuge: " + TIER.get() + (HASTE.index() > 0 ? " \u00b7 " + HASTE.get() : ""));
            }
            case PRECISION -> {
                out.add(Lang.tr("\u00A77Wollfelder: \u00A7f", "\u00A77Wool targets: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/9");
                out.add(Lang.tr("\u00A78F\u00FClle die markierten Felder \u2013 falsche Bl\u00F6cke z\u00E4hlen nicht",
                        "\u00A78Fill the marked targets \u2013 wrong blocks do not count"));
            }
            case REACTION -> {
                out.add(Lang.tr("\u00A77Reaktionsziele: \u00A7f", "\u00A77Reaction targets: \u00A7f") + score + "/12");
                out.add(Lang.tr("\u00A78Nur das markierte Feld \u2013 danach springt das Ziel weiter",
                        "\u00A78Place at the marked field \u2013 then the target moves"));
            }
            case REPAIR -> {
                out.add(Lang.tr("\u00A77L\u00FCcken geschlossen: \u00A7f", "\u00A77Gaps repaired: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : correct(mc.field_71441_e)) + "/6");
                out.add(Lang.tr("\u00A78Alle L\u00FCcken mit Wolle f\u00FCllen, dann bis auf Gold laufen",
                        "\u00A78Fill every gap with wool, then reach gold"));
            }
            case TOOLRUN -> {
                out.add(Lang.tr("\u00A77Bl\u00F6cke abgebaut: \u00A7f", "\u00A77Blocks mined: \u00A7f")
                        + (mc.field_71441_e == null ? 0 : targets.size() - filled(mc.field_71441_e)) + "/12");
                out.add(Lang.tr("\u00A78Wolle: Schere \u00B7 Holz: Axt \u00B7 Endstein: Spitzhacke",
                        "\u00A78Wool: shears \u00B7 Wood: axe \u00B7 End stone: pickaxe"));
            }
            case SELFBLOCK -> {
                if (SB_MODE.index() == 0) {
                    // The enclosure is counted only when a player exists. Otherwise it shows 0.
                    int z = mc.field_71439_g == null ? 0 : enclosed(mc);
                    // The player counts as standing on the defense once their feet are at least
                    // 1.9 blocks above y0.
                    boolean up = mc.field_71439_g != null && mc.field_71439_g.field_70163_u >= y0 + 1.9;
                    out.add("\u00a77Verteidigung \u00a7f" + variant.name());
                    out.add((up ? "\u00a7g\u2714" : "\u00a7e1.") + " \u00a77Auf die Verteidigung  "
                            + (blockedIn ? "\u00a7g\u2714" : "\u00a7e2.") + " \u00a77Einbauen \u00a7f"
                            + z + "/9  \u00a7e3. \u00a77Bett abbauen");
                } else out.add("\u00a77Zu: \u00a7f" + (mc.field_71439_g == null ? 0 : enclosed(mc)) + "/9 \u00a78(4 Seiten \u00b7 2 hoch \u00b7 Dach)");
            }
            case SLALOM -> {
                out.add(Lang.tr("\u00A77Kontrollpunkte: \u00A7f", "\u00A77Checkpoints: \u00A7f") + score + "/6");
                out.add(Lang.tr("\u00A78Blaue Felder der Reihe nach, zuletzt Gold",
                        "\u00A78Visit blue fields in order, then gold"));
                out.add(Lang.tr("\u00A78Die Markierung zeigt dein n\u00E4chstes Feld",
                        "\u00A78The marker shows your next checkpoint"));
            }
            case DESCENT -> {
                out.add(Lang.tr("\u00A77Kontrollpunkte: \u00A7f", "\u00A77Checkpoints: \u00A7f") + score + "/6");
                out.add(Lang.tr("\u00A78Blaue Felder der Reihe nach, zuletzt Gold",
                        "\u00A78Visit blue fields in order, then gold"));
                out.add(Lang.tr("\u00A78Die Markierung zeigt dein n\u00E4chstes Feld",
                        "\u00A78The marker shows your next checkpoint"));
            }
            default -> { }
        }
        // The medal line uses the same key as the record lookup, so it matches the record shown
        // above.
        String ml = medalLine(bestKey());
        if (ml != null) out.add(ml);
        // The status line appears only when it is non-empty.
        if (!status.isEmpty()) out.add(SignalText.markSignals(status));
        if (TrainingGuideSupport.HINTS.on() && !SkillAssessment.building()) {
            // The level is shown counting from 1.
            if (learning()) out.add(Lang.tr("\u00A77Lernstufe \u00A7f",
                    "\u00A77Practice stage \u00A7f") + (PROGRESSION.level() + 1));
            // Until techniqueRetryUntil passes, the retry advice replaces the normal cue for this
            // drill.
            String tip = now < techniqueRetryUntil
                    ? TrainingGuideSupport.retry(drill.key) : TrainingGuideSupport.cue(drill.key);
            // Long tips are split into lines no wider than 280, and each line is shown in white.
            if (tip != null) for (String line : mc.field_71466_p.func_78271_c(tip, 280)) out.add("\u00a7f" + line);
            // The success statistics appear only after at least one attempt.
            if (ATTEMPTS.attempts() > 0) out.add(Lang.tr("\u00A77Geschafft: \u00A7f",
                    "\u00A77Completed: \u00A7f") + ATTEMPTS.successes() + "/"
                    + ATTEMPTS.attempts() + Lang.tr(" \u00A77\u00B7 Sichere Folge: \u00A7f",
                    " \u00A77\u00B7 Clean streak: \u00A7f") + ATTEMPTS.streak());
        }
        return out;
    }

    /** Debug aid: medal tiers for a few sample values plus the current HUD lines. */
    public static String debugMedals() {
        // Sample values show medal thresholds for a few drill keys without having to play a round.
        return "diag30 7.0=" + medal("diag30", 7) + " 10=" + medal("diag30", 10)
            + " 20=" + medal("diag30", 20)
            + " | pearl 25=" + medal("pearl22", 25)
            + " | back25 8=" + medal("back25", 8)
            + " | HUD " + String.join(" / ", hudLines());
    }
}
