/*
 * Builds the catalogue of training stations for a practice world, places them on islands around a
 * central hall, and runs the in-world hologram board through which the player changes station
 * settings and starts drills. The static initializer registers every station through add() and
 * then calls layout(), which numbers the stations, gives them ring positions and fills JUMP_PADS.
 * Each frame onRender finds the station under the player, turns its lines into a Layout, draws the
 * board and records which clickable line the view ray hits. onMouse then acts on that line through
 * the shared CLICKABLE list, and START is handed to onTick through pendingStart. onTick also
 * drives travel: gate and return pads, jump-pad arc flights and the deferred drill start, with
 * teleports run on the integrated server thread through arrive().
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.WarmupScreen;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The training island: one island per category around the hall, each with its stations
 * placed in rings around the island centre. Standing on a station shows a hologram board
 * with its settings, its best value and medal, navigation to the neighbouring stations
 * and START.
 */
@SuppressWarnings("deprecation")
public final class TrainingPlatforms {

    /** One training island per category, spaced apart around the hall. */
    enum Cat {
        /**
         * HALL has direction (0,0), so cx() and cz() are 0. layout() places its stations with a
         * separate small-ring branch, and neither layout() nor buildTravelPads gives it rings or
         * pads.
         */
        HALL("Halle", "Hall", 0, 0, 3, "§b"),
        /**
         * KAMPF lies one island distance along +x: cx() is 168 and cz() is 0, so directory()
         * returns (162, 101, 2).
         */
        KAMPF("Kampf", "Combat", 1, 0, 14, "§c"),
        /**
         * CLUTCH lies along -z: its centre is (0, -168) and directory() gives x = 0 - 0 - (-1)*2 =
         * 2 and z = -168 + 6 + 0 = -162.
         */
        CLUTCH("Clutch & MLG", "Clutch & MLG", 0, -1, 1, "§6"),
        /**
         * BRIDGE sits at (-168, 0), so its ring entry angle in layout() is atan2(0, 1) = 0, which
         * points along +x back to the hall.
         */
        BRIDGE("Bridging & Bewegung", "Bridging & movement", -1, 0, 5, "§a"),
        /**
         * BEDWARS sits at (0, 168). Its directory() is (0 - 0 - 2, 101, 168 - 6 + 0) = (-2, 101,
         * 162).
         */
        BEDWARS("Bedwars", "Bed Wars", 0, 1, 10, "§d");

        /**
         * German and English titles; title() picks one on each call through Lang.english(), so a
         * language switch shows up at once.
         */
        final String de, en;
        final String markerColor;
        /** Unit direction of this island from the hall; color is the clay meta of its pads. */
        final int dx, dz, color;

        Cat(String de, String en, int dx, int dz, int color, String markerColor) {
            this.de = de;
            this.en = en;
            this.dx = dx;
            this.dz = dz;
            this.color = color;
            this.markerColor = markerColor;
        }

        String title() { return Lang.english() ? en : de; }

        /** Centre coordinates of this island's platform. */
        int cx() { return dx * ISLAND_D; }

        int cz() { return dz * ISLAND_D; }

        /** Position of this island's directory block. */
        BlockPos directory() {
            // Six blocks back from the centre towards the hall, two blocks to the side and one
            // above the deck. This is the ring-layout position; openDirectory compares clicks
            // against the active variant's directory(c) instead.
            return new BlockPos(cx() - dx * 6 - dz * 2, Y + 1,
                                cz() - dz * 6 + dx * 2);
        }
    }

    /** Deck height of the platforms. */
    static final int Y = 100;
    /** Centre distance between the hall and each island. */
    static final int ISLAND_D = 168;
    static final int ISLAND_R = 38;

    /** {fromX, fromZ, toX, toZ}: jump pads between the hall and each island, one each way. */
    static final List<int[]> JUMP_PADS = new ArrayList<>();

    /**
     * One immutable snapshot of a board line. Line suppliers build a new Row every frame, so the
     * board always shows the current setting state without any caching.
     */
    static final class Row {
        /** INFO = plain line · MODE = cycles a mode on click · BOOL = tile with on/off ·
         *  SLIDER = value with a progress bar · BUTTON = centered button. */
        static final int INFO = 0, MODE = 1, BOOL = 2, SLIDER = 3, BUTTON = 4;

        /**
         * The label is drawn on the left and the value is right-aligned. A null value is drawn as
         * an empty string.
         */
        final String label;
        final String value;
        final int kind;
        /** -1 none; 0 = off (BOOL) / min (SLIDER); 1 = on (BOOL) / max (SLIDER). */
        final double frac;

        Row(String label, String value, int kind, double frac) {
            this.label = label;
            this.value = value;
            this.kind = kind;
            this.frac = frac;
        }
    }

    /**
     * Pairs a row supplier with a click handler. In layout(), a station line whose click is null
     * is shown as plain info text whatever its kind. START is the only null-click line that still
     * gets a box, because layout() adds it separately and onMouse recognises it by identity.
     */
    static final class Line {
        final Supplier<Row> row;   // returning null = omitted this time
        final IntConsumer click;   // click direction, null = not clickable

        Line(Supplier<Row> row, IntConsumer click) {
            this.row = row;
            this.click = click;
        }
    }

    /**
     * One station. key is what byKey() matches, and best is the record key; when best is null, the
     * board shows no record line. x, z and number stay zero until layout() runs after all stations
     * have been registered.
     */
    static final class Ex {
        final Cat cat;
        final String key;
        final String name, desc, best;
        final ItemStack icon;
        final Runnable start;
        final List<Line> lines = new ArrayList<>();
        /** Navigation buttons to the previous and next station of the same category. */
        final Line previous, next;
        /**
         * Ring coordinates computed by layout(). outward() reads them, while teleports and the
         * board take block positions from the active variant's station().
         */
        int x, z;
        /**
         * The 1-based position of this station within its category, in registration order.
         * nextStation() wraps around using it.
         */
        int number;

        Ex(Cat cat, String key, String name, String desc, String best,
           ItemStack icon, Runnable start) {
            this.cat = cat;
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.best = best;
            this.icon = icon;
            // Per-station guide: start the drill, then announce the guide.
            final TrainingGuides.Guide guide = TrainingGuides.forStation(key, cat.name());
            // Wraps the given action so the guide announcement runs after the drill's own start
            // action returns. onTick and debugStart both run this wrapper, never the raw action.
            this.start = () -> {
                Runnable begin = start;
                begin.run();
                TrainingGuideSupport.announce(guide);
            };
            // Technique & video is a plain button that opens the practice screen.
            if (guide != null)
                lines.add(new Line(() -> new Row(tr("Technik & Video",
                                "Technique & video"), null, Row.BUTTON, -1), dir ->
                        TrainingGuideSupport.open(guide.practiceKey, Minecraft.func_71410_x().field_71462_r)));
            // Previous and next are kept out of lines so layout() can place them on their own row
            // below the settings and buttons. Their clicks call nextStation with -1 and +1,
            // whichever mouse button was used.
            previous = new Line(() -> new Row(tr("‹ Vorherige Station",
                            "‹ Previous station"), null, Row.BUTTON, -1), dir ->
                    nextStation(this, -1));
            next = new Line(() -> new Row(tr("Nächste Station ›", "Next station ›"),
                    null, Row.BUTTON, -1), dir -> nextStation(this, 1));
        }

        /**
         * Appends the lines in argument order, which is the order they appear on the board. Null
         * entries are skipped. Returns this so the call can be chained after add().
         */
        Ex with(Line... ls) {
            for (Line l : ls) if (l != null) lines.add(l);
            return this;
        }
    }

    /**
     * Every station in registration order. stations(), byKey() and padUnder() scan it linearly and
     * take the first match, so an earlier station wins wherever two pads overlap.
     */
    private static final List<Ex> ALL = new ArrayList<>();

    /**
     * Compared against System.currentTimeMillis(); 0 means no suppression. travelTo and the
     * instant jump-pad teleport set it to now + 1500, and travelToStation sets it to now + 1000.
     * It is reset to 0 when the training world is left and by debugTravelTrigger.
     */
    private static long travelUntil; // ms: suppresses re-entry right after arriving / back-jump

    /**
     * shown and hovered are written by onRender and read by onMouse. Both are reset at the start
     * of every render, so a click can only act on the board drawn in the latest frame.
     */
    private static Ex shown;          // station whose hologram is live this frame
    private static int hovered = -1;  // index of the hovered clickable line, -1 = none
    /** Clickable line i ↔ hologram hit box i: navigation and START come last. */
    private static final List<Line> CLICKABLE = new ArrayList<>();
    /**
     * One shared Line that onMouse compares by identity. Its click is null because starting goes
     * through pendingStart and onTick rather than a direct call.
     */
    private static final Line START = new Line(
            () -> new Row(tr("STARTEN", "START"), null, Row.BUTTON, -1), null);

    // Station list: every training drill, grouped by island.
    static {
        // Ids of the modules whose settings and buttons the stations below reach through set() and
        // press().
        String td = "trainingdrills", ta = "trainingarena", tc = "trainingcamp";
        // Spreads the IslandTactics modes over the islands: HIGHGROUND, OUTNUMBERED and READ go to
        // KAMPF, FIREBALL to CLUTCH, REPAIR to BRIDGE, and every other mode to BEDWARS. They pass
        // a null record key, so no best-value line is shown.
        for (IslandTactics.Mode mode : IslandTactics.Mode.values()) {
            Cat cat = mode == IslandTactics.Mode.HIGHGROUND || mode == IslandTactics.Mode.OUTNUMBERED
                    || mode == IslandTactics.Mode.READ ? Cat.KAMPF
                    : mode == IslandTactics.Mode.FIREBALL ? Cat.CLUTCH
                    : mode == IslandTactics.Mode.REPAIR ? Cat.BRIDGE : Cat.BEDWARS;
            add(cat, mode.key, mode.germanTitle(), mode.germanInstruction(), null,
                    it(Items.field_151040_l), () -> IslandTactics.start(mode, null));
        }
        // This and the next three calls register the four HALL stations, which layout() puts on
        // the four diagonals around the spawn.
        add(Cat.HALL, "menu", "Inselfokus", "Drei passende Übungen und Zugang zum ganzen Trainingsmenü", null,
                it(Items.field_151111_aL), () -> TrainingWorld.openIslandFocus(null));
        // Starting sends a chat line when the first steps are already complete, and otherwise
        // starts the next step. The info line shows either a done mark or progress such as 3/7.
        add(Cat.HALL, "erste", "Erste Schritte", "Die wichtigsten Grundlagen Schritt für Schritt", null,
                it(Items.field_151156_bN), () -> {
                    if (FirstSteps.complete())
                        Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component(
                                "§8» §g[Insel] §7" + tr("Erste Schritte hast du schon geschafft.",
                                        "You already finished the first steps.")));
                    else FirstSteps.startNext();
                }).with(info(() -> FirstSteps.complete() ? "§g✔ " + tr("Geschafft", "Done")
                        : "§e" + FirstSteps.count() + "/" + FirstSteps.total() + tr(" geschafft", " done")));
        // The start action opens the warm-up screen directly instead of starting a drill.
        add(Cat.HALL, "aufwaermen", "Aufwärmen", "Bridge, Clutch, Zielen und Kampf · 3 oder 5 Minuten", null,
                it(Items.field_151065_br), () -> Minecraft.func_71410_x().func_147108_a(new WarmupScreen(null)));
        // Starting presses the "editor" button of the trainingcamp module. press() does nothing
        // when that module or setting cannot be found.
        add(Cat.HALL, "editor", "Insel-Editor", "Baue deine eigene Insel für den Simulator", null,
                bl(Blocks.field_150349_c, 0), press(tc, "editor")).with(set(tc, "islandSlot"), set(tc, "islandUse"));
        // Each fight mode gets the key "fm" plus its ordinal and the record key "kampfmodus" plus
        // its ordinal. STICK gets its own icon. Every one of them shows the short partner setting
        // list.
        for (FightModes.Mode m : FightModes.Mode.values())
            add(Cat.KAMPF, "fm" + m.ordinal(), m.name, m.desc, "kampfmodus" + m.ordinal(),
                    it(m == FightModes.Mode.STICK ? Items.field_151055_y : Items.field_151040_l),
                    () -> FightModes.start(m)).with(partnerShort());
        // Objective fights take record keys offset by five: ordinal 0 reads "kampfmodus5" and
        // ordinal 2 reads "kampfmodus7". The icon is picked per mode, with a fallback for any mode
        // not listed.
        for (ObjectiveFights.Mode m : ObjectiveFights.Mode.values()) {
            ItemStack icon = m == ObjectiveFights.Mode.BOW ? it(Items.field_151031_f)
                    : m == ObjectiveFights.Mode.PEARL ? it(Items.field_151079_bi)
                    : m == ObjectiveFights.Mode.RESOURCE ? it(Items.field_151042_j)
                    : m == ObjectiveFights.Mode.EMERALD ? it(Items.field_151166_bC)
                    : m == ObjectiveFights.Mode.BLOCK ? bl(Blocks.field_150325_L, 11) : it(Items.field_151104_aV);
            add(Cat.KAMPF, "of" + m.ordinal(), m.name, m.desc, "kampfmodus" + (5 + m.ordinal()), icon,
                    () -> ObjectiveFights.start(m)).with(partnerShort());
        }
        String p = "trainingspartner";
        // The sparring board lists twenty partner settings. When more than nine of the resolved
        // rows are non-button settings, layout() splits them into two columns.
        add(Cat.KAMPF, "sparring", "Sparring", "Freier Kampf gegen deinen einstellbaren Trainingspartner", null,
                it(Items.field_151010_B), TrainingPartner::start)
                .with(set(p, "preset"), set(p, "reach"), set(p, "cps"), set(p, "cpsVar"), set(p, "aim"),
                      set(p, "turn"), set(p, "react"), set(p, "strafe"), set(p, "wtap"), set(p, "blockhit"),
                      set(p, "crit"), set(p, "combo"), set(p, "jumpReset"), set(p, "clutch"), set(p, "armor"),
                      set(p, "weapon"), set(p, "health"), set(p, "slot"), set(p, "save"), set(p, "load"));
        // The info line stays hidden until at least one match has been played. Losses are computed
        // as matches minus wins, so 12 matches and 7 wins show 7/5.
        add(Cat.KAMPF, "kiduell", "KI-Duell", "Ein Gegner, der aus deinen Kämpfen lernt", null,
                it(Items.field_151048_u), AiDuel::start)
                .with(info(() -> AiDuel.num("matches") == 0 ? null
                        : "§7" + tr("Wertung ", "Rating ") + "§f" + AiDuel.rating() + " §8· §g"
                        + AiDuel.num("wins") + "§7/§h" + (AiDuel.num("matches") - AiDuel.num("wins"))));
        // The record key "kampf" is swapped for TrainingHub.combatKey() when the board is laid
        // out. The Level line cycles with (level + dir + 3) % 3: a left click on 0 gives 2 and a
        // right click on 2 gives 0, and the +3 keeps the operand non-negative before the modulo.
        add(Cat.KAMPF, "kampf", "Kampf-Training", "Combos gegen einen Gegner, der zurückschlägt", "kampf",
                it(Items.field_151040_l), () -> TrainingHub.start("kampf"))
                .with(new Line(() -> new Row(tr("Stufe", "Level"),
                                TrainingHub.combatLevelName(TrainingHub.combatLevel()), Row.MODE, -1),
                                dir -> TrainingHub.setCombatLevel((TrainingHub.combatLevel() + dir + 3) % 3)),
                      set(td, "combatDuration"), set(td, "combatArmor"));
        add(Cat.KAMPF, "ziele", "Ziel-Trainer", "Ziele treffen, so schnell und genau wie möglich", "ziele",
                it(Items.field_151032_g), () -> TrainingHub.start("ziele"))
                .with(set(td, "aimTargets"), set(td, "aimLifetime"), set(td, "aimDist"), set(td, "aimCone"),
                      set(td, "aimGhost"), set(td, "aimGhostSource"));
        add(Cat.KAMPF, "bow", "Bogen-Training", "Ziele in verschiedenen Abständen mit dem Bogen", "bow",
                it(Items.field_151031_f), () -> TrainingHub.start("bow")).with(set(td, "bowD"), set(td, "bowT"));
        add(Cat.KAMPF, "pearl", "Perlen-Zielen", "Mit der Enderperle genau aufs Ziel", "pearl",
                it(Items.field_151079_bi), () -> TrainingHub.start("pearl")).with(set(td, "pearlD"));
        add(Cat.KAMPF, "kbtrainer", "Rückstoß-Trainer",
                "Wie weit fliegst du – und wie weit dein Gegner?", null, it(Items.field_151008_G),
                press("kbtrainer", "drill"))
                .with(set("kbtrainer", "show"), set("kbtrainer", "dealt"), set("kbtrainer", "tips"));
        add(Cat.KAMPF, "arenaaim", "Ziel-Training (Arena)", "Bewegliche Ziele in der Arena", null,
                it(Items.field_151032_g), press(ta, "aim"))
                .with(set(ta, "aimTime"), set(ta, "aimDist"), set(ta, "aimMove"));
        // The icon is chosen per technique through a conditional chain. Every technique station
        // shares the same four clutchtechniken settings, so changing one of them changes it on all
        // of these boards.
        for (ClutchTechniques.Tech t : ClutchTechniques.Tech.values()) {
            ItemStack cIcon = t.ladder() ? bl(Blocks.field_150468_ap, 0)
                    : t == ClutchTechniques.Tech.PEARL || t == ClutchTechniques.Tech.PEARLWALL
                    ? it(Items.field_151079_bi)
                    : t == ClutchTechniques.Tech.WATERCLUTCH ? it(Items.field_151131_as)
                    : t == ClutchTechniques.Tech.FIREBALL ? it(Items.field_151059_bz) : bl(Blocks.field_150325_L, 11);
            add(Cat.CLUTCH, t.key, t.name, t.desc, t.key, cIcon, () -> ClutchTechniques.start(t))
                    .with(set("clutchtechniken", "level"), set("clutchtechniken", "attempts"),
                          set("clutchtechniken", "pause"), set("clutchtechniken", "sound"));
        }
        // Sorts the skill drills: KBDISP, ZESTAP, BOWCOMBO and BLOCKPVP go to KAMPF; PEARLFB,
        // BACKFB and DOUBLEFB go to CLUTCH; WOOLKEYS and EXPLOSIVE go to BEDWARS; all others go to
        // BRIDGE.
        for (SkillDrills.Ex s : SkillDrills.Ex.values()) {
            Cat c = s == SkillDrills.Ex.KBDISP || s == SkillDrills.Ex.ZESTAP || s == SkillDrills.Ex.BOWCOMBO
                    || s == SkillDrills.Ex.BLOCKPVP ? Cat.KAMPF
                    : s == SkillDrills.Ex.PEARLFB || s == SkillDrills.Ex.BACKFB || s == SkillDrills.Ex.DOUBLEFB
                    ? Cat.CLUTCH
                    : s == SkillDrills.Ex.WOOLKEYS || s == SkillDrills.Ex.EXPLOSIVE ? Cat.BEDWARS : Cat.BRIDGE;
            // The final fallback is a block with metadata 14 for WOOLKEYS and 4 for any other
            // drill not matched earlier in the chain.
            ItemStack icon = s == SkillDrills.Ex.BPILLAR ? bl(Blocks.field_150468_ap, 0)
                    : s == SkillDrills.Ex.BOWCOMBO ? it(Items.field_151031_f)
                    : s == SkillDrills.Ex.PEARLFB ? it(Items.field_151079_bi)
                    : s == SkillDrills.Ex.EXPLOSIVE ? bl(Blocks.field_150335_W, 0)
                    : s == SkillDrills.Ex.BACKFB || s == SkillDrills.Ex.DOUBLEFB ? it(Items.field_151059_bz)
                    : s == SkillDrills.Ex.KBDISP || s == SkillDrills.Ex.ZESTAP ? it(Items.field_151052_q)
                    : s == SkillDrills.Ex.BLOCKPVP ? it(Items.field_151097_aZ)
                    : bl(Blocks.field_150325_L, s == SkillDrills.Ex.WOOLKEYS ? 14 : 4);
            Ex e = add(c, s.key, s.name, s.desc, s.key, icon, () -> SkillDrills.start(s));
            // BOWCOMBO is the only skill drill with an extra setting line. The others show just
            // their description and record.
            if (s == SkillDrills.Ex.BOWCOMBO) e.with(set("skilluebungen", "bowLevel"));
        }
        // Registered with a null record key, so its board shows no best-value line, even though
        // TrainingHub starts it like the recorded drills.
        add(Cat.CLUTCH, "clutch", "Clutch-Training", "Gestoßen werden und dich mit Blöcken retten", null,
                it(Items.field_151008_G), () -> TrainingHub.start("clutch"));
        add(Cat.CLUTCH, "clutchmix", "Clutch-Mix", "Alle Clutch-Arten durcheinander", null, it(Items.field_151059_bz),
                () -> TrainingCamp.inWorld(() -> TrainingCamp.begin(TrainingCamp.Mode.MIX)));
        add(Cat.CLUTCH, "mlg", "Wasser-MLG", "Fallen und im letzten Moment Wasser setzen", "mlg",
                it(Items.field_151131_as), () -> TrainingHub.start("mlg")).with(set(td, "mlgH"), set(td, "mlgSlot"));
        add(Cat.CLUTCH, "tnt", "TNT-Sprung", "Mit TNT über eine Lücke springen", "tnt",
                bl(Blocks.field_150335_W, 0), () -> TrainingHub.start("tnt")).with(set(td, "tntD"));
        add(Cat.CLUTCH, "fireball", "Feuerball-Sprung", "Mit dem Feuerball weit springen", "fireball",
                it(Items.field_151059_bz), () -> TrainingHub.start("fireball")).with(set(td, "fbD"));
        add(Cat.CLUTCH, "trap", "Fallen-Ausbruch", "Aus einer Falle ausbrechen", "trap", bl(Blocks.field_150321_G, 0),
                () -> TrainingHub.start("trap")).with(set(td, "trapSize"), set(td, "vary"));
        add(Cat.CLUTCH, "arenaclutch", "Rückstoß-Clutch (Arena)",
                "Stöße in Serie an der Kante der Arena", null, it(Items.field_151055_y), press(ta, "clutch"))
                .with(set(ta, "push"), set(ta, "pause"), set(ta, "clean"));
        // BRIDGE gets at least twenty stations from this block alone, so layout() fills its outer
        // ring of fourteen and puts six or more on the inner ring at radius 14.
        add(Cat.BRIDGE, "straight", "Gerade Bridge", "Gerade über das Void bauen, so schnell wie möglich",
                "straight", bl(Blocks.field_150325_L, 3), () -> TrainingHub.start("straight"))
                .with(set(td, "straightLen"));
        add(Cat.BRIDGE, "diag", "Diagonal-Bridge", "Schräg bauen ohne zu fallen", "diag",
                bl(Blocks.field_150325_L, 9), () -> TrainingHub.start("diag")).with(set(td, "diagLen"));
        add(Cat.BRIDGE, "back", "Rückwärts-Bridge",
                "Klassisch rückwärts – ohne nach vorne zu schauen", "back",
                bl(Blocks.field_150325_L, 11), () -> TrainingHub.start("back")).with(set(td, "backLen"));
        add(Cat.BRIDGE, "tower", "Turm bauen", "So schnell wie möglich hoch", "tower",
                bl(Blocks.field_150344_f, 0), () -> TrainingHub.start("tower")).with(set(td, "towerH"));
        add(Cat.BRIDGE, "stairbridge", "Treppen-Bridge", "Baue zur höheren Goldplattform", "stairbridge",
                bl(Blocks.field_150325_L, 0), () -> TrainingHub.start("stairbridge"))
                .with(set(td, "stairLen"), set(td, "vary"));
        add(Cat.BRIDGE, "ladderup", "Leiter-Aufstieg", "Leitern setzen und die Wand hochklettern", "ladderup",
                bl(Blocks.field_150468_ap, 0), () -> TrainingHub.start("ladderup")).with(set(td, "ladderH"));
        add(Cat.BRIDGE, "bridgerepair", "Brücken-Reparatur", "Sechs Lücken schließen und Gold erreichen",
                "bridgerepair", bl(Blocks.field_150325_L, 0), () -> TrainingHub.start("bridgerepair"));
        add(Cat.BRIDGE, "slalom", "Slalom-Sprint", "Sechs Mauerdurchgänge in der richtigen Reihenfolge", "slalom",
                it(Items.field_151021_T), () -> TrainingHub.start("slalom"));
        add(Cat.BRIDGE, "descent", "Abstiegs-Parcours", "Auf sechs tieferen Plattformen nacheinander landen", "descent",
                it(Items.field_151008_G), () -> TrainingHub.start("descent"));
        add(Cat.BRIDGE, "parkour", "Parkour-Strecke", "Sprünge über das Void", "parkour",
                it(Items.field_151021_T), () -> TrainingHub.start("parkour")).with(set(td, "parkourN"));
        add(Cat.BRIDGE, "parcours", "Bridge-Parcours", "Ein Parcours mit Lücken, Kurven und Höhen", null,
                bl(Blocks.field_150340_R, 0),
                () -> TrainingCamp.inWorld(() -> TrainingCamp.begin(TrainingCamp.Mode.PARCOURS)))
                .with(set(tc, "ghosts"), set(tc, "shareGhost"));
        add(Cat.BRIDGE, "arenabridge", "Bridge-Strecke (Arena)", "Bauen, während du gestoßen wirst", null,
                bl(Blocks.field_150322_A, 0), press(ta, "bridge")).with(set(ta, "bridgeLen"), set(ta, "clean"));
        add(Cat.BRIDGE, "lauf", "Bridging-Lauf", "Lange Strecken gerade, halb-diagonal oder diagonal", null,
                bl(Blocks.field_150325_L, 5), () -> MovementTechniques.start(MovementTechniques.Course.RUN))
                .with(set("bewegungstechniken", "runDir"), set("bewegungstechniken", "runDist"));
        // The four courses share one icon. Both the key and the record key are the constant name
        // in lower case, so WALLRUN becomes "wallrun".
        for (MovementTechniques.Course c : new MovementTechniques.Course[]{MovementTechniques.Course.JUMPAROUND,
                MovementTechniques.Course.WALLRUN, MovementTechniques.Course.BRIDGESTART,
                MovementTechniques.Course.SAFETOWER}) {
            // The descriptions come from a chain in which SAFETOWER is the fallthrough case.
            String desc = c == MovementTechniques.Course.JUMPAROUND
                    ? "Springe um acht Mauerecken bis zur goldenen Plattform"
                    : c == MovementTechniques.Course.WALLRUN
                    ? "Überwinde Mauerstücke mit Lücken und Versatz"
                    : c == MovementTechniques.Course.BRIDGESTART
                    ? "Baue nach dem Startsignal fünf Blöcke ins Leere"
                    : "Baue 15 Blöcke hoch, während ein Gegner dich herunterstoßen will";
            add(Cat.BRIDGE, c.name().toLowerCase(Locale.ROOT), c.name, desc, c.name().toLowerCase(Locale.ROOT),
                    it(Items.field_151008_G), () -> MovementTechniques.start(c));
        }
        add(Cat.BRIDGE, "returnsprint", "Rückweg-Sprint",
                "Lauf zur Goldplattform und auf derselben Brücke zurück", "returnsprint",
                it(Items.field_151021_T), MovementTechniques::startReturnSprint);
        add(Cat.BRIDGE, "cornerbuild", "Kurven-Bridge", "Baue über drei grüne Wendepunkte zur Goldplattform",
                "cornerbuild", bl(Blocks.field_150325_L, 5), MovementTechniques::startCornerBuild);
        add(Cat.BRIDGE, "bedburrow", "Bed Burrow", "Dich zum Bett durchgraben", null, bl(Blocks.field_150377_bs, 0),
                press("bewegungstechniken", "bedburrow"));
        add(Cat.BEDWARS, "precision", "Präzisionsbau", "Neun markierte Wollfelder gezielt ausfüllen",
                "precision", bl(Blocks.field_150325_L, 0), () -> TrainingHub.start("precision"));
        add(Cat.BEDWARS, "toolrun", "Werkzeug-Parcours", "Schere, Axt und Spitzhacke an sechs Sperren wechseln",
                "toolrun", it(Items.field_151035_b), () -> TrainingHub.start("toolrun"));
        add(Cat.BEDWARS, "reactbuild", "Reaktionsbau", "Zwölf aufeinanderfolgende Wollziele treffen", "reactbuild",
                bl(Blocks.field_150325_L, 0), () -> TrainingHub.start("reactbuild")).with(set(td, "vary"));
        String sim = "bedwarssim";
        // Starting presses the simStart button of the bedwarssim module. The nine setting lines
        // are at most nine rows, so this board keeps a single column.
        add(Cat.BEDWARS, "simulator", "Bedwars-Simulator", "Ganze Runden gegen Bots auf Hypixel-Maps", null,
                it(Items.field_151104_aV), press(sim, "simStart"))
                .with(set(sim, "simTeam"), set(sim, "simTeams"), set(sim, "simMode"), set(sim, "simAlly"),
                      set(sim, "simStyle"), set(sim, "simMap"), set(sim, "simPing"), set(sim, "simSpeed"),
                      set(sim, "simBots"));
        add(Cat.BEDWARS, "challenge", "Tages-Herausforderung", "Jeden Tag eine neue Simulator-Aufgabe", null,
                it(Items.field_151113_aN), press(sim, "simChallenge"));
        add(Cat.BEDWARS, "blockin", "Bett einbauen", "Dein Bett so schnell wie möglich schützen", "blockin",
                bl(Blocks.field_150377_bs, 0), () -> TrainingHub.start("blockin"))
                .with(set(td, "blockinMode"), set(td, "blockinVariant"), set(td, "layers"));
        add(Cat.BEDWARS, "bedbreak", "Bett abbauen", "Durch die Verteidigung zum Bett", "bedbreak",
                it(Items.field_151097_aZ), () -> TrainingHub.start("bedbreak"))
                .with(set(td, "bedVariant"), set(td, "bedTools"), set(td, "toolTier"), set(td, "haste"),
                      set(td, "layers"));
        add(Cat.BEDWARS, "verteidigung", "Bett-Verteidigung", "Halte die Angreifer von deinem Bett fern", "defend",
                bl(Blocks.field_150377_bs, 0), () -> TrainingHub.start("verteidigung"))
                .with(set(td, "defendBuild"), set(td, "defendTime"), set(td, "defendMax"), set(td, "defendStart"),
                      set(td, "defendInterval"));
        add(Cat.BEDWARS, "selfblock", "Block-in", "Dich selbst blitzschnell einbauen", "selfblock",
                bl(Blocks.field_150343_Z, 0), () -> TrainingHub.start("selfblock"))
                .with(set(td, "selfMode"), set(td, "selfPush"), set(td, "selfJump"));
        // The Slots line flips between fixed and random on either click and ignores the direction.
        add(Cat.BEDWARS, "wechsel", "Schnellwechsel", "Das richtige Item blitzschnell in der Hand", "wechsel",
                bl(Blocks.field_150486_ae, 0), () -> TrainingHub.start("wechsel"))
                .with(new Line(() -> new Row(tr("Plätze", "Slots"),
                                TrainingHub.slotFixed() ? tr("Fest", "Fixed") : tr("Zufällig", "Random"), Row.MODE, -1),
                                dir -> TrainingHub.setSlotFixed(!TrainingHub.slotFixed())),
                      set(td, "slotPrompts"), set(td, "slotPenalty"), set(td, "slotDelay"));
        add(Cat.BEDWARS, "rushshop", "Einkauf unter Druck",
                "Kaufe für den Angriff ein und zerstöre das gegnerische Bett", null, it(Items.field_151043_k),
                RushShop::openFromIsland);
        add(Cat.BEDWARS, "bedrescue", "Bett-Rettung", "Ein Angreifer ist schon auf deiner Brücke", null,
                it(Items.field_151104_aV), BedRescue::startFromIsland);
        add(Cat.BEDWARS, "rush", "Bett gegen 2er-Rush", "Zwei Bots greifen dein Bett an", null,
                it(Items.field_151036_c), press(tc, "rush"));
        add(Cat.BEDWARS, "lastlife", "Letztes Leben",
                "Ohne Bett überleben und den Gegner endgültig ausschalten", null, it(Items.field_151153_ao),
                () -> BedRescue.startLastLife(null));
        add(Cat.BEDWARS, "lootescape", "Rückzug mit Beute", "Bring vier Diamanten zum grünen Zielblock", null,
                it(Items.field_151045_i), () -> LootEscape.start(null));
        // Must run after the last add(): numbering, ring positions and JUMP_PADS all depend on the
        // complete per-category lists. A station added later would keep number 0 and position (0,
        // 0).
        layout();
    }

    /**
     * Only register() creates an instance, for event subscription. All state lives in static
     * fields.
     */
    private TrainingPlatforms() {
    }

    /** Registers the event handlers. */
    static void register() {
        SafeEvents.register(new TrainingPlatforms());
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    // ---------------------------------------------------------------------
    //  Setting lookup and station lines
    // ---------------------------------------------------------------------

    private static Setting<?> find(String module, String id) {
        // Returns null when the module id is unknown or when no setting has the id. The scan is
        // linear and the first match wins.
        Module m = ModuleManager.byId(module);
        if (m == null) return null;
        for (Setting<?> s : m.settings()) if (s.id.equals(id)) return s;
        return null;
    }

    /** Generic setting view: click direction +1 = right click, -1 = left click. */
    static Line set(String module, String id) {
        // The setting is looked up again on every frame. A missing setting or an unrecognised
        // setting kind yields a null row, which layout() drops from the board.
        return new Line(() -> {
            Setting<?> s = find(module, id);
            if (s == null) return null;
            if (s instanceof BoolSetting) {
                boolean on = ((BoolSetting) s).on();
                // frac is 1 or 0, and draw() chooses the on or off tile from frac > 0.
                return new Row(Lang.t(s.name), on ? tr("AN", "ON") : tr("AUS", "OFF"), Row.BOOL, on ? 1 : 0);
            }
            // A mode row shows the current value's string form passed through Lang.t, with no
            // fraction.
            if (s instanceof ModeSetting) return new Row(Lang.t(s.name),
                    Lang.t(String.valueOf(s.get())), Row.MODE, -1);
            if (s instanceof SliderSetting) {
                SliderSetting sl = (SliderSetting) s;
                // The slider fraction drives the progress bar; draw() caps it at 1 and draws no
                // bar when it is negative.
                return new Row(Lang.t(s.name), sl.display(), Row.SLIDER, sl.fraction());
            }
            // A button row takes its text from label() and has no value. layout() moves it into
            // the shared button row.
            if (s instanceof ButtonSetting) return new Row(((ButtonSetting) s).label(), null, Row.BUTTON, -1);
            return null;
        }, dir -> {
            // The click handler looks the setting up again. A missing setting changes nothing, but
            // ClientConfig.save() still runs.
            Setting<?> s = find(module, id);
            // A bool toggles on either click. A mode cycles in the click direction: +1 for a right
            // click, -1 for a left click.
            if (s instanceof BoolSetting) ((BoolSetting) s).toggle();
            else if (s instanceof ModeSetting) ((ModeSetting) s).cycle(dir);
            else if (s instanceof SliderSetting) {
                // step up on right click, down on left click
                SliderSetting sl = (SliderSetting) s;
                // For example, a value of 5 with step 1 and a left click (dir -1) calls
                // setClamped(4); setClamped keeps the result inside the slider's range.
                sl.setClamped(sl.value() + dir * sl.step);
            } else if (s instanceof ButtonSetting) ((ButtonSetting) s).press();
            // Saves after every click, button presses included, so each change is persisted at
            // once.
            ClientConfig.save();
        });
    }

    /** Read-only info line; hidden when the supplier returns null. */
    private static Line info(Supplier<String> text) {
        // The click is always null, so layout() always puts this line among the infos. A null text
        // hides it for that frame.
        return new Line(() -> {
            String t = text.get();
            return t == null ? null : new Row(t, null, Row.INFO, -1);
        }, null);
    }

    /** A pressable ButtonSetting operation (one click = one press). */
    private static Runnable press(String module, String id) {
        // Looks the setting up on every run and does nothing when it is missing or is not a
        // ButtonSetting. It serves as a station's start action, not as a board line.
        return () -> {
            Setting<?> s = find(module, id);
            if (s instanceof ButtonSetting) ((ButtonSetting) s).press();
        };
    }

    /** The few partner settings shown on the fight stations. */
    private static Line[] partnerShort() {
        // Seven of the sparring station's twenty partner settings, reused on each fight-mode and
        // objective-fight station. A new array of new Lines is built per call, so no two stations
        // share Line objects.
        String p = "trainingspartner";
        return new Line[]{set(p, "preset"), set(p, "reach"), set(p, "cps"), set(p, "aim"),
                          set(p, "react"), set(p, "wtap"), set(p, "blockhit")};
    }

    private static Ex add(Cat c, String key, String name, String desc, String best,
                          ItemStack icon, Runnable start) {
        // Appending to ALL makes registration order the order of stations(), and so the numbering
        // that layout() assigns.
        Ex e = new Ex(c, key, name, desc, best, icon, start);
        ALL.add(e);
        return e;
    }

    /** Item stacks for the station icons. */
    private static ItemStack it(Item i) {
        return new ItemStack(i);
    }

    /**
     * A stack of one block with metadata m, used for coloured variants such as meta 11 or meta 5.
     */
    private static ItemStack bl(Block b, int m) {
        return new ItemStack(b, 1, m);
    }

    // ---------------------------------------------------------------------
    //  Layout: the hall's stations sit on a small ring around the spawn; each
    //  category's stations form an outer ring of up to 14 around its island centre
    //  and an inner ring for the rest, both leaving a gap at the entry side.
    // ---------------------------------------------------------------------

    /** Numbers and positions every station in registration order and builds the jump pads. */
    private static void layout() {
        // Handles one category at a time, using its stations in registration order.
        for (Cat c : Cat.values()) {
            List<Ex> list = stations(c);
            // Numbers start at 1. nextStation() converts them back to list indices with number -
            // 1.
            for (int i = 0; i < list.size(); i++) list.get(i).number = i + 1;
            if (c == Cat.HALL) {
                // Hall stations on the diagonals at radius 11.5.
                for (int i = 0; i < list.size(); i++) {
                    // Angles of 45°, 135°, 225° and 315° for i = 0..3. At radius 11.5, cos 45° ·
                    // 11.5 ≈ 8.13 rounds to 8, so the hall stations sit at (8,8), (-8,8), (-8,-8)
                    // and (8,-8).
                    double a = Math.PI / 4 + i * Math.PI / 2;
                    list.get(i).x = (int) Math.round(Math.cos(a) * 11.5);
                    list.get(i).z = (int) Math.round(Math.sin(a) * 11.5);
                }
                continue;
            }
            // Rings open towards the hall: outer ring at radius 27, inner ring at radius 14.
            double entry = Math.atan2(-c.dz, -c.dx);
            // The first fourteen stations go on the outer ring and the rest on the inner ring;
            // twenty stations give 14 outer and 6 inner.
            int outer = Math.min(list.size(), 14), inner = list.size() - outer;
            for (int i = 0; i < list.size(); i++) {
                boolean out = i < outer;
                int n = out ? outer : inner, k = out ? i : i - outer;
                double r = out ? 27.0 : 14.0, gap = Math.toRadians(out ? 26 : 40);
                // Spreads the stations evenly over the arc that leaves ±gap free around the entry.
                // With fourteen outer stations, the first sits at entry+26°, the last at
                // entry+334°, and the step is 308/13 ≈ 23.7°. Six inner stations have a step of
                // 280/5 = 56°. A lone station (n == 1) sits at entry+180°, opposite the hall.
                double a = entry + gap + (Math.PI * 2 - 2 * gap)
                        * (n == 1 ? 0.5 : k / (double) (n - 1));
                // The ring offset is rounded to whole blocks and added to the island centre.
                list.get(i).x = c.cx() + (int) Math.round(Math.cos(a) * r);
                list.get(i).z = c.cz() + (int) Math.round(Math.sin(a) * r);
            }
            // Two jump pads, offset sideways: one from the hall out to the island, one back.
            int px = -c.dz, pz = c.dx;
            // For KAMPF, the outbound pad runs from (80, 7) to (138, 7).
            JUMP_PADS.add(new int[]{c.dx * 80 + px * 7, c.dz * 80 + pz * 7,
                                    c.cx() - c.dx * 30 + px * 7, c.cz() - c.dz * 30 + pz * 7});
            // For KAMPF, the return pad runs from (137, -7) to (80, -7), on the lane opposite the
            // outbound pad.
            JUMP_PADS.add(new int[]{c.cx() - c.dx * 31 - px * 7, c.cz() - c.dz * 31 - pz * 7,
                                    c.dx * 80 - px * 7, c.dz * 80 - pz * 7});
        }
    }

    /** All stations in registration order. */
    static List<Ex> all() {
        // A read-only view over ALL; it cannot be used to add or remove stations.
        return Collections.unmodifiableList(ALL);
    }

    static List<Ex> stations(Cat c) {
        // Builds a new list on each call, in registration order, so index i holds the station
        // numbered i + 1.
        List<Ex> r = new ArrayList<>();
        for (Ex e : ALL) if (e.cat == c) r.add(e);
        return r;
    }

    static Ex byKey(String key) {
        // Returns the first station with this key, or null when there is none.
        for (Ex e : ALL) if (e.key.equals(key)) return e;
        return null;
    }

    /** ({id, title, count}) in category order — the directory's destination list. */
    public static List<String[]> destinations() {
        // One entry per Cat, HALL included, for example {"KAMPF", "Combat", "24"}. The title
        // follows the current language.
        List<String[]> out = new ArrayList<>();
        for (Cat c : Cat.values())
            out.add(new String[]{c.name(), c.title(), String.valueOf(stations(c).size())});
        return out;
    }

    /**
     * Travels to a category's island (or back to the hall). Refused while a drill runs;
     * opens the training world first when it is not active.
     *
     * @param key a {@link Cat} name
     */
    public static void travelTo(String key) {
        // Cat.valueOf throws IllegalArgumentException for an unknown name before any other check
        // runs.
        Cat c = Cat.valueOf(key);
        Minecraft mc = Minecraft.func_71410_x();
        // While a drill is running, the player only gets a chat message and does not travel.
        if (TrainingWorld.busy()) {
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component("§b[Insel] §f"
                        + tr("Beende zuerst deine Übung.", "Finish your drill first.")));
            return;
        }
        if (!TrainingWorld.active()) {
            // Open the island first, then travel again.
            mc.func_147108_a(null);
            TrainingWorld.open(() -> travelTo(key));
            return;
        }
        // The window also covers the ticks before the scheduled teleport has moved the player,
        // during which onTick could otherwise fire the same trigger again.
        if (mc.field_71439_g == null || System.currentTimeMillis() < travelUntil) return;
        mc.func_147108_a(null);
        cancelFlight();
        travelUntil = System.currentTimeMillis() + 1500;
        if (c == Cat.HALL) {
            TrainingWorld.toHub();
        } else if (TrainingWorld.variant() != IslandVariant.TEMPLE) {
            // Other island variants define their own arrival point.
            BlockPos a = TrainingWorld.variant().arrival(c);
            teleport(a.func_177958_n() + 0.5, a.func_177956_o() + 1, a.func_177952_p() + 0.5, 0);
        } else {
            // Arrive just inside the island, facing its centre.
            teleport(c.cx() - c.dx * 8 + 0.5, 101, c.cz() - c.dz * 8 + 0.5,
                    (float) Math.toDegrees(Math.atan2(-c.dx, c.dz)));
        }
        // The sound plays on the client straight away, before the scheduled server-side teleport
        // has run.
        mc.field_71439_g.func_85030_a("mob.endermen.portal", 0.45F, 1.2F);
    }

    private static void teleport(double x, double y, double z, float yaw) {
        // Uses a default pitch of 8 for callers that only give a yaw.
        teleport(x, y, z, yaw, 8f);
    }

    /** Teleports the player on the integrated server thread via {@link #arrive}. */
    private static void teleport(double x, double y, double z, float yaw, float pitch) {
        Minecraft mc = Minecraft.func_71410_x();
        // The integrated server of this client; the move happens there and reaches the client as a
        // position packet.
        MinecraftServer srv = mc.func_71401_C();
        // The UUID is read on the client side so the scheduled task can find the matching
        // server-side player.
        UUID id = mc.field_71439_g.func_110124_au();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // The task does nothing if the player is gone or has left the training world by the
            // time it runs.
            if (sp != null && TrainingWorld.isTrainingWorld(sp.field_70170_p)) arrive(sp, x, y, z, yaw, pitch);
        });
    }

    /** Shared arrival routine: sends the chunks around the target that the player is not
     *  yet watching, resets motion, fall distance and flying, then sets the position. */
    static void arrive(EntityPlayerMP sp, double x, double y,
                       double z, float yaw, float pitch) {
        // Players handled by the integrated server live in a WorldServer, which gives access to
        // the chunk-watch checks below.
        final WorldServer world = (WorldServer) sp.field_70170_p;
        // Covers an 11×11 area around the target at the target height. Chunk coordinates come from
        // a shift by 4: x = 160.5 gives blocks 155..165 and so chunks 9..10.
        final BlockPos min = new BlockPos(x - 5, y, z - 5);
        final BlockPos max = new BlockPos(x + 5, y, z + 5);
        // Chunks the player already watches are skipped. The others are sent before the position,
        // so the target terrain is present when the player arrives.
        for (int cx = min.func_177958_n() >> 4; cx <= max.func_177958_n() >> 4; cx++)
            for (int cz = min.func_177952_p() >> 4; cz <= max.func_177952_p() >> 4; cz++)
                if (!world.func_73040_p().func_72694_a(sp, cx, cz))
                    sp.field_71135_a.func_147359_a(
                            new S21PacketChunkData(world.func_72964_e(cx, cz), true, 65535));
        sp.field_70179_y = sp.field_70181_x = sp.field_70159_w = 0;
        sp.field_70143_R = 0;
        sp.field_71075_bZ.field_75100_b = false;
        sp.func_71016_p();
        // Position and rotation in one packet.
        sp.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
    }

    /** Builds the coloured travel rings around each island and the gate / return pads. */
    static void buildTravelPads(WorldServer w) {
        for (Cat c : Cat.values()) {
            if (c == Cat.HALL) continue;
            // Fills a ring of blocks 9.5 to 10.5 from each island centre at deck height Y.
            for (int dx = -11; dx <= 11; dx++)
                for (int dz = -11; dz <= 11; dz++) {
                    double r = Math.hypot(dx, dz);
                    // + binds tighter than &, so this is (dx + dz) & 3, which also works as a
                    // modulo 4 for negative sums (-4 & 3 = 0). Every fourth diagonal gets the
                    // other block, and clay in the island colour fills the rest.
                    if (r >= 9.5 && r <= 10.5) w.func_180501_a(new BlockPos(c.cx() + dx, Y, c.cz() + dz),
                            (dx + dz & 3) == 0 ? Blocks.field_180398_cJ.func_176223_P()
                                    : Blocks.field_150406_ce.func_176203_a(c.color), 2);
                }
            // Gate pad near the hall and return pad on the island.
            for (int[] centre : new int[][]{{c.dx * 17, c.dz * 17}, {c.cx() + c.dx * 8, c.cz() + c.dz * 8}}) {
                // Each 3×3 pad has a centre block, four corners where |dx| + |dz| == 2, and four
                // edges in island-colour clay.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        w.func_180501_a(new BlockPos(centre[0] + dx, Y, centre[1] + dz),
                                dx == 0 && dz == 0 ? Blocks.field_150340_R.func_176223_P()
                                        : Math.abs(dx) + Math.abs(dz) == 2
                                        ? Blocks.field_180398_cJ.func_176223_P()
                                        : Blocks.field_150406_ce.func_176203_a(c.color), 2);
            }
        }
    }

    // ---------------------------------------------------------------------
    //  Interaction
    // ---------------------------------------------------------------------

    /** Stops a running jump-pad flight. */
    static void cancelFlight() {
        // onTick stops steering the player from its next run. The motion set on the last flight
        // tick is not reset here.
        flight = null;
    }

    /** One hit box per clickable line, in board units. */
    private static final class Box {
        /**
         * Edges are in board units before scaling. The hover test treats x1 as exclusive and
         * includes y1 (ly < y1 + 1). index is the matching position in CLICKABLE.
         */
        final int x0, y0, x1, y1, index;
        final Row row;

        Box(int x0, int y0, int x1, int y1, int index, Row row) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.index = index;
            this.row = row;
        }
    }

    /** The station the player is standing on.
     *
     *  @return the station, or null when the player is not standing on one */
    private static Ex padUnder(Minecraft mc) {
        // Station positions come from the active variant, so the ring layout only shows up in the
        // variant that uses it.
        IslandVariant island = TrainingWorld.variant();
        // Other variants only count positions inside the island.
        if (island != IslandVariant.TEMPLE
                && !island.contains(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70161_v)) return null;
        double py = mc.field_71439_g.field_70163_u;
        for (Ex e : ALL) {
            BlockPos p = island.station(e);
            // Accepts feet between 0.9 and 1.6 above the station block, and a horizontal position
            // within 2.5 of its centre on both axes, which is a 5×5 area.
            if (py >= p.func_177956_o() + 0.9 && py <= p.func_177956_o() + 1.6
                    && Math.abs(mc.field_71439_g.field_70165_t - (p.func_177958_n() + 0.5)) <= 2.5
                    && Math.abs(mc.field_71439_g.field_70161_v - (p.func_177952_p() + 0.5)) <= 2.5)
                return e;
        }
        return null;
    }

    static boolean onStation(Minecraft mc) {
        // Checks the player for null first, because padUnder dereferences it without a check.
        return mc.field_71439_g != null && padUnder(mc) != null;
    }

    /** Unit vector, horizontal, away from the island centre through the station — the way
     *  the player faces while standing on it, so the hologram rises in front of them. */
    private static double[] outward(Ex e) {
        // Other variants always return (0, 1), so the board stands towards +z and the player faces
        // yaw 0. Hall stations use the origin as their centre, and a station at the centre itself
        // gets (0, -1). A KAMPF station at (195, 0) gives (1, 0).
        if (TrainingWorld.variant() != IslandVariant.TEMPLE) return new double[]{0, 1};
        double ox = e.cat == Cat.HALL ? 0 : e.cat.cx(), oz = e.cat == Cat.HALL ? 0 : e.cat.cz();
        double dx = e.x - ox, dz = e.z - oz, l = Math.sqrt(dx * dx + dz * dz);
        return l < 0.01 ? new double[]{0, -1} : new double[]{dx / l, dz / l};
    }

    /**
     * Colour codes for the category tag in the board header; HALL falls through to the default.
     */
    private static String catColor(Cat c) {
        switch (c) {
            case KAMPF: return "§h";
            case CLUTCH: return "§6";
            case BRIDGE: return "§g";
            case BEDWARS: return "§d";
            default: return "§b";
        }
    }

    /**
     * The per-frame result of layout(Ex, FontRenderer): boxes in CLICKABLE order, wrapped
     * description lines, info texts, the best-value text, the board size and y offsets. settingsY
     * stays -1 when there are no settings, and then no divider is drawn.
     */
    private static final class Layout {
        final List<Box> boxes = new ArrayList<>();
        final List<String> desc = new ArrayList<>(), infos = new ArrayList<>();
        String best;
        int w, h, descY, settingsY = -1, startIndex;
    }

    /**
     * Wraps around within the category: number 1 with direction -1 among 10 stations gives (0 - 1
     * + 10) % 10 = 9, the tenth station. Number 10 with +1 gives index 0. Adding the size keeps
     * the operand non-negative.
     */
    private static void nextStation(Ex current, int direction) {
        List<Ex> stations = stations(current.cat);
        travelToStation(stations.get((current.number - 1 + direction
                + stations.size()) % stations.size()));
    }

    /** Teleports onto the given station, facing its hologram. */
    static void travelToStation(Ex next) {
        Minecraft mc = Minecraft.func_71410_x();
        // Ignored without a player, outside an active training world, or while a drill is running.
        if (mc.field_71439_g == null || !TrainingWorld.active() || TrainingWorld.busy()) return;
        // Closes the directory screen because onRender draws no board while any screen is open.
        if (mc.field_71462_r instanceof IslandDirectoryScreen) mc.func_147108_a(null);
        double[] o = outward(next);
        cancelFlight();
        // Briefly suppresses the travel triggers after arriving.
        travelUntil = System.currentTimeMillis() + 1000;
        BlockPos pos = TrainingWorld.variant().station(next);
        // The yaw uses the same atan2 formula as onRender, so the player arrives facing the board
        // of the target station.
        teleport(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 0.5,
                (float) Math.toDegrees(Math.atan2(-o[0], o[1])), -12f);
        // Cleared so a click before the next frame cannot hit the previous station's board.
        shown = null;
        hovered = -1;
    }

    /** Resolves lines to rows once per frame and lays them out — width and height follow
     *  the content. */
    private static Layout layout(Ex e, FontRenderer fr) {
        Layout lay = new Layout();
        // This method is the only writer of CLICKABLE. Each box takes CLICKABLE.size() - 1 as its
        // index right after its line is added, which keeps box i matched to line i.
        CLICKABLE.clear();
        List<Row> settings = new ArrayList<>(), buttons = new ArrayList<>();
        List<Line> setLines = new ArrayList<>(), btnLines = new ArrayList<>();
        for (Line l : e.lines) {
            Row r;
            // A supplier that throws is treated like a hidden line, so one failing setting does
            // not stop the rest of the board.
            try {
                r = l.row.get();
            } catch (RuntimeException ex) {
                r = null;
            }
            if (r == null) continue;
            // Lines with no click handler go to the infos whatever their row kind.
            if (r.kind == Row.INFO || l.click == null) {
                lay.infos.add(r.label);
            } else if (r.kind == Row.BUTTON) {
                buttons.add(r);
                btnLines.add(l);
            } else {
                settings.add(r);
                setLines.add(l);
            }
        }
        // Width follows the widest label/value pair; more than nine settings use two columns.
        int cols = settings.size() > 9 ? 2 : 1;
        // The header needs room for the bold name and the bold category tag side by side, plus a
        // 16-unit gap.
        int head = fr.func_78256_a("§l" + Lang.t(e.name)) + fr.func_78256_a("§l" + e.cat.title().toUpperCase(Locale.ROOT)) + 16;
        int colWidth = 168;
        for (Row r : settings)
            colWidth = Math.max(colWidth, fr.func_78256_a(r.label)
                    + fr.func_78256_a(r.value == null ? "" : r.value) + 27);
        // One column of 168 under a short header gives max(168, 240) = 240, plus a 14 margin, so w
        // = 254. Two columns of 168 give 2·168 + 8 = 344, so w = 358.
        lay.w = Math.max(Math.max(cols * colWidth + (cols - 1) * 8, 240), head) + 14;
        int y = 24;
        lay.descY = y;
        // The description is wrapped to the inner width w - 14.
        if (!e.desc.isEmpty()) lay.desc.addAll(fr.func_78271_c(Lang.t(e.desc), lay.w - 14));
        // Description lines and info lines are 10 units each; infos are drawn right after the
        // description.
        y += lay.desc.size() * 10 + lay.infos.size() * 10;
        if (e.best != null) {
            // The combat station reads the record of its current level.
            String record = e.key.equals("kampf") ? TrainingHub.combatKey() : e.best;
            int m = TrainingHub.medal(record);
            String b = TrainingHub.bestText(record);
            // Without a medal or a best text, the board shows "No record yet". Either way the line
            // takes 12 units.
            if (m <= 0 && b.isEmpty()) { lay.best = tr("Noch kein Bestwert", "No record yet"); y += 12; }
            else {
                // Medal 3 or higher reads Gold, 2 Silver and 1 Bronze; anything else gets a plain
                // Best label. The best text follows when it is not empty.
                lay.best = (m >= 3 ? "§6● Gold" : m == 2 ? "§7● " + tr("Silber", "Silver")
                        : m == 1 ? "§c● Bronze" : "§7" + tr("Bestwert", "Best"))
                        + (b.isEmpty() ? "" : " §8· §f" + b);
                y += 12;
            }
        }
        if (!settings.isEmpty()) {
            // The divider sits at settingsY, with 5 units of space above and below it.
            y += 5;
            lay.settingsY = y;
            y += 5;
            // Rows per column, rounded up: 20 settings in 2 columns give 10 rows, and 11 settings
            // give columns of 6 and 5.
            int per = (settings.size() + cols - 1) / cols;
            int colW = (lay.w - 14 - (cols - 1) * 8) / cols;
            for (int i = 0; i < settings.size(); i++) {
                // Fills column by column: with per = 6, setting 6 starts column 1 at row 0.
                int c = i / per, r2 = i % per;
                int x0 = 7 + c * (colW + 8), y0 = y + r2 * 13;
                CLICKABLE.add(setLines.get(i));
                // Rows are 13 units apart. Box y1 is y0 + 12, and the hover test's +1 lets the row
                // cover all 13 units.
                lay.boxes.add(new Box(x0, y0, x0 + colW, y0 + 13 - 1, CLICKABLE.size() - 1, settings.get(i)));
            }
            y += per * 13;
        }
        // Buttons share one row, equally wide.
        if (!buttons.isEmpty()) {
            y += 4;
            // For example, w 254 with two buttons gives (240 - 4) / 2 = 118 per button.
            int bw = (lay.w - 14 - (buttons.size() - 1) * 4) / buttons.size();
            for (int i = 0; i < buttons.size(); i++) {
                int x0 = 7 + i * (bw + 4);
                CLICKABLE.add(btnLines.get(i));
                lay.boxes.add(new Box(x0, y, x0 + bw, y + 13, CLICKABLE.size() - 1, buttons.get(i)));
            }
            y += 13;
        }
        y += 5;
        // Previous / next station side by side.
        for (int dir = -1, half = (lay.w - 14 - 4) / 2; dir <= 1; dir += 2) {
            Line nav = dir < 0 ? e.previous : e.next;
            int x0 = 7 + (dir > 0 ? half + 4 : 0);
            CLICKABLE.add(nav);
            // The navigation rows are read directly through row.get(), without the try/catch used
            // for the station's own lines.
            lay.boxes.add(new Box(x0, y, x0 + half, y + 13,
                    CLICKABLE.size() - 1, nav.row.get()));
        }
        y += 20;
        // START is always added last, so startIndex is the final CLICKABLE index.
        CLICKABLE.add(START);
        lay.startIndex = CLICKABLE.size() - 1;
        lay.boxes.add(new Box(7, y, lay.w - 7, y + 18, lay.startIndex, START.row.get()));
        y += 18;
        // The 15 units below START leave room for the hint drawn at h - 11. Example: with 2
        // description lines, a best line, 3 settings and no buttons, y runs 24 → 44 → 56 → 61
        // (divider) → 66 → 105 → 110 (navigation) → 130 (START) → 148, so h = 163.
        lay.h = y + 15;
        return lay;
    }

    /** Draws the hologram of the station the player stands on and tracks the hovered line. */
    @SubscribeEvent
    public void onRender(RenderWorldLastEvent ev) {
        Minecraft mc = Minecraft.func_71410_x();
        // Reset on every frame, so leaving a station removes the board and the hover state at
        // once.
        shown = null;
        hovered = -1;
        // Draws nothing without a player, outside an active training world, during a drill, or
        // while any screen is open.
        if (mc.field_71439_g == null || !TrainingWorld.active() || TrainingWorld.busy()
                || mc.field_71462_r != null) return;
        Ex e = padUnder(mc);
        if (e == null) return;
        shown = e;
        FontRenderer fr = mc.field_71466_p;
        Layout lay = layout(e, fr);
        // Tall boards are drawn slightly smaller.
        float scale = lay.h > 190 ? 0.019f : 0.022f;
        // Tall boards stand further away from the station.
        double dist = 4.3 + Math.max(0, lay.h - 140) / 45.0;
        double[] o = outward(e);
        BlockPos pos = TrainingWorld.variant().station(e);
        // Board centre in front of the station; its bottom edge sits just above the deck.
        double cx = pos.func_177958_n() + 0.5 + o[0] * dist;
        double cz = pos.func_177952_p() + 0.5 + o[1] * dist;
        // The top edge is the board height times scale above station + 1.6, so the bottom edge
        // sits at station y + 1.6.
        double topY = pos.func_177956_o() + 1.6 + lay.h * scale;
        // Intersect the look ray with the board plane to find the hovered box.
        Vec3 eye = mc.field_71439_g.func_174824_e(ev.partialTicks);
        Vec3 look = mc.field_71439_g.func_70676_i(ev.partialTicks);
        // denom is the look vector's component along the outward normal. Only when it exceeds
        // 0.05, meaning the player looks towards the board side, is the hit computed; this also
        // avoids dividing by a value near zero.
        double denom = look.field_72450_a * o[0] + look.field_72449_c * o[1];
        if (denom > 0.05) {
            // t is the distance along the look ray to the vertical plane through (cx, cz) with
            // normal o.
            double t = (((cx - eye.field_72450_a) * o[0] + (cz - eye.field_72449_c) * o[1]) / denom);
            double hx = eye.field_72450_a + look.field_72450_a * t, hy = eye.field_72448_b + look.field_72448_b * t,
                    hz = eye.field_72449_c + look.field_72449_c * t;
            // u is the sideways offset along (-o[1], o[0]). Dividing by scale turns it into board
            // units and adding w/2 moves the origin to the left edge; ly counts down from topY.
            double u = (hx - cx) * (-o[1]) + (hz - cz) * o[0];
            double lx = u / scale + lay.w / 2.0, ly = (topY - hy) / scale;
            for (Box b : lay.boxes)
                if (lx >= b.x0 && lx < b.x1 && ly >= b.y0 && ly < b.y1 + 1) hovered = b.index;
        }
        RenderManager rm = mc.func_175598_ae();
        // Uses the same yaw formula as the teleports, so the board faces back along -o towards the
        // player.
        float yaw = (float) Math.toDegrees(Math.atan2(-o[0], o[1]));
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(cx - rm.field_78730_l, topY - rm.field_78731_m, cz - rm.field_78728_n);
        GlStateManager.func_179114_b(-yaw, 0, 1, 0);
        // The y axis is negated so board y grows downward from topY, the same direction the hover
        // test measures ly.
        GlStateManager.func_179152_a(-scale, -scale, scale);
        // Shifts the board so x = 0 is its left edge and x = w/2 its centre, matching lx = u/scale
        // + w/2 in the hover test.
        GlStateManager.func_179109_b(-lay.w / 2f, 0, 0);
        // Each state call made before draw() is undone by a matching call after it, and the matrix
        // push is closed by the pop below.
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        draw(e, lay, fr);
        GlStateManager.func_179126_j();
        GlStateManager.func_179084_k();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        // Resets the colour to plain white after the board has been drawn.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    private static void draw(Ex e, Layout lay, FontRenderer fr) {
        int w = lay.w, h = lay.h;
        // A one-unit frame outside the board, then the body, a header band 19 units high and a
        // one-unit line under it; the description starts at descY = 24.
        Gui.func_73734_a(-1, -1, w + 1, h + 1, 0xFF2E7BD6);
        Gui.func_73734_a(0, 0, w, h, 0xEE0A0E15);
        Gui.func_73734_a(0, 0, w, 19, 0xFF0F1A2B);
        Gui.func_73734_a(0, 19, w, 20, 0xFF2E7BD6);
        // The name is drawn at the left of the header and the category tag is right-aligned at w -
        // 7.
        SignalText.draw(fr, "§f§l" + Lang.t(e.name), 7, 6, 0xFFFFFFFF, true);
        String tag = catColor(e.cat) + "§l" + e.cat.title().toUpperCase(Locale.ROOT);
        SignalText.draw(fr, tag, w - 7 - fr.func_78256_a(tag), 6, 0xFFFFFFFF, false);
        int y = lay.descY;
        for (String d : lay.desc) {
            fr.func_78276_b(d, 7, y, 0xFFB3BFD1);
            y += 10;
        }
        for (String i : lay.infos) {
            SignalText.draw(fr, i, 7, y, 0xFF8CC8FF, false);
            y += 10;
        }
        // The best line is drawn where the info lines end, one unit lower.
        if (lay.best != null) SignalText.draw(fr, lay.best, 7, y + 1, 0xFFFFFFFF, false);
        if (lay.settingsY >= 0) Gui.func_73734_a(7, lay.settingsY, w - 7, lay.settingsY + 1, 0xFF1E2A3C);
        for (Box b : lay.boxes) {
            boolean hov = b.index == hovered;
            Row r = b.row;
            // START is a filled button with a centred label. Its width is measured on
            // SignalText.nativeText(s), the same form as the text that is drawn.
            if (b.index == lay.startIndex) {
                Gui.func_73734_a(b.x0, b.y0, b.x1, b.y1, hov ? 0xFF2BC266 : 0xFF1C8A47);
                String s = "§f§l▶ " + r.label;
                SignalText.draw(fr, s, (b.x0 + b.x1 - fr.func_78256_a(SignalText.nativeText(s))) / 2.0f,
                        b.y0 + 5, 0xFFFFFFFF, true);
                continue;
            }
            // Generic buttons get a centred label and a highlighted fill while hovered.
            if (r.kind == Row.BUTTON) {
                Gui.func_73734_a(b.x0, b.y0, b.x1, b.y1, hov ? 0xFF2E7BD6 : 0xFF16233A);
                fr.func_78276_b(r.label, (b.x0 + b.x1 - fr.func_78256_a(r.label)) / 2,
                        b.y0 + 3, hov ? 0xFFFFFFFF : 0xFF8CC8FF);
                continue;
            }
            // Setting rows get a light highlight and a two-unit accent bar on the left while
            // hovered.
            if (hov) {
                Gui.func_73734_a(b.x0, b.y0, b.x1, b.y1, 0x402E7BD6);
                Gui.func_73734_a(b.x0, b.y0, b.x0 + 2, b.y1, 0xFF3FA9F5);
            }
            fr.func_78276_b(r.label, b.x0 + 5, b.y0 + 2, hov ? 0xFFFFFFFF : 0xFFA9B4C2);
            String v = r.value == null ? "" : r.value;
            // The value is right-aligned 5 units inside the box.
            int vw = fr.func_78256_a(v), vx = b.x1 - 5 - vw;
            if (r.kind == Row.BOOL) {
                // The on/off tile runs from 3 units left of the value to 2 units inside the right
                // edge.
                boolean on = r.frac > 0;
                Gui.func_73734_a(vx - 3, b.y0 + 1, b.x1 - 2, b.y1 - 1, on ? 0xFF1F7A3A : 0xFF5A1F24);
                fr.func_78276_b(v, vx, b.y0 + 2, 0xFFFFFFFF);
            } else if (r.kind == Row.MODE) {
                fr.func_78276_b(v, vx, b.y0 + 2, 0xFFFFFFFF);
                // While hovered, a mode row shows a marker 8 units left of its value.
                if (hov) fr.func_78276_b("‹", vx - 8, b.y0 + 2, 0xFF6F7F96);
            } else {
                fr.func_78276_b(v, vx, b.y0 + 2, 0xFFFFFFFF);
            }
            // The bar runs along the bottom unit of the row. A box 240 wide gives a 230-unit
            // track, and frac 0.25 fills (int) 57.5 = 57 units.
            if (r.kind == Row.SLIDER && r.frac >= 0) {
                int bx0 = b.x0 + 5, bx1 = b.x1 - 5;
                Gui.func_73734_a(bx0, b.y1 - 1, bx1, b.y1, 0xFF1E2A3C);
                Gui.func_73734_a(bx0, b.y1 - 1, bx0 + (int) ((bx1 - bx0) * Math.min(1, r.frac)), b.y1,
                        hov ? 0xFF6FC3FF : 0xFF2E7BD6);
            }
        }
        // The hint is always drawn at the bottom of the board, whatever rows are shown.
        String hint = tr("Rechtsklick +   ·   Linksklick −", "Right-click +   ·   Left-click −");
        fr.func_78276_b(hint, (w - fr.func_78256_a(hint)) / 2, h - 11, 0xFFB3BFD1);
    }

    // ---------------------------------------------------------------------
    //  Station directory (right-click on the directory bookshelf)
    // ---------------------------------------------------------------------

    /** Returns true (and opens the screen) when the looked-at block is the directory of a
     *  category island. */
    static boolean openDirectory(Minecraft mc) {
        // Returns false as soon as any precondition fails, so onMouse leaves the click alone.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71462_r != null
                || !TrainingWorld.active() || TrainingWorld.busy()) return false;
        MovingObjectPosition hit = mc.field_71476_x;
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return false;
        BlockPos pos = hit.func_178782_a();
        // Only this block type counts; its position must also equal the active variant's directory
        // of a category other than HALL.
        if (mc.field_71441_e.func_180495_p(pos).func_177230_c() != Blocks.field_150342_X) return false;
        for (Cat c : Cat.values()) {
            if (c == Cat.HALL) continue;
            if (TrainingWorld.variant().directory(c).equals(pos)) {
                mc.func_147108_a(new IslandDirectoryScreen(c));
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onMouse(MouseEvent ev) {
        // Directory hit: right-click opens the screen.
        if (ev.buttonstate && ev.button == 1 && openDirectory(Minecraft.func_71410_x())) {
            ev.setCanceled(true);
            return;
        }
        // Only presses of button 0 or 1 go on, and only while the last frame recorded a station
        // and a hovered index inside CLICKABLE.
        if (!ev.buttonstate || (ev.button != 0 && ev.button != 1)
                || shown == null || hovered < 0 || hovered >= CLICKABLE.size()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Only while the player is still standing on the shown station.
        if (mc.field_71439_g == null || mc.field_71462_r != null || !TrainingWorld.active()
                || TrainingWorld.busy() || padUnder(mc) != shown) return;
        // The event is cancelled before acting, so the game does not handle the same click as
        // well.
        ev.setCanceled(true);
        Line l = CLICKABLE.get(hovered);
        // START clicks sound higher-pitched than other clicks.
        mc.field_71439_g.func_85030_a("random.click", 0.6F, l == START ? 1.4F : 1.0F);
        if (l == START) {
            // Clearing shown and hovered makes a second click before the next frame return early.
            Ex e = shown;
            shown = null;
            hovered = -1;
            TrainingWorld.clearHubBoost();
            // Three overlay calls with the same three timing values: first with both texts null,
            // then with the starting subtitle, then with the station name as title.
            mc.field_71456_v.func_175178_a(null, null, 4, 26, 8);
            mc.field_71456_v.func_175178_a(null, SignalText.nativeText(
                    "§7" + tr("Gleich geht's los …", "Starting …")), 4, 26, 8);
            mc.field_71456_v.func_175178_a(SignalText.nativeText("§l" + Lang.t(e.name)), null, 4, 26, 8);
            // pendingWorld remembers the current world, so onTick drops the start if the world
            // changes before the next tick.
            pendingStart = e; // started on the next client tick
            pendingWorld = mc.field_71441_e;
            return;
        }
        try {
            // A right click (button 1) passes +1 and a left click passes -1, which is set()'s
            // convention. Exceptions are logged so one failing setting does not break mouse
            // handling.
            l.click.accept(ev.button == 1 ? 1 : -1);
        } catch (RuntimeException ex) {
            BwLog.LOG.warn("[Insel] Einstellung nicht geändert: " + ex);
        }
        // Rows are re-read from their suppliers on the next frame.
    }

    // ---------------------------------------------------------------------
    //  Travel triggers, jump-pad flight and lifecycle
    // ---------------------------------------------------------------------

    /** {fromX, fromY, fromZ, toX, toY, toZ} or null. */
    private static double[] flight;
    /**
     * flightTick counts the ticks since the flight began; flightLen is the total number of ticks.
     */
    private static int flightTick, flightLen;
    /** Deferred start: the drill starts on the next client tick, in the same world and
     *  without a GUI on top. */
    private static Ex pendingStart;
    private static World pendingWorld;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent ev) {
        Minecraft mc = Minecraft.func_71410_x();
        // Everything here runs once per client tick, in the END phase only.
        if (ev.phase != TickEvent.Phase.END) return;
        // Training start after the click; skipped when the world changed in between.
        if (pendingStart != null) {
            Ex next = pendingStart;
            World origin = pendingWorld;
            // Cleared before the checks, so a refused start is dropped, not retried.
            pendingStart = null;
            pendingWorld = null;
            if (mc.field_71439_g != null && mc.field_71441_e == origin && mc.field_71462_r == null
                    && TrainingWorld.active() && !TrainingWorld.busy()) next.start.run();
            return;
        }
        // Outside the training world, all transient state is reset, including travelUntil back to
        // 0.
        if (mc.field_71439_g == null || !TrainingWorld.active()) {
            flight = null;
            shown = null;
            hovered = -1;
            travelUntil = 0;
            return;
        }
        // While a drill runs, no travel trigger fires and flights end immediately.
        if (TrainingWorld.busy()) { cancelFlight(); return; }
        if (flight != null) {
            flightTick++;
            // With flightLen 30, tick 1 gives t = 2/30 and tick 29 gives 30/30 = 1. min() caps t
            // at 1 in case of overshoot.
            double t = Math.min(1, (flightTick + 1) / (double) flightLen);
            double x = flight[0] + (flight[3] - flight[0]) * t;
            double z = flight[2] + (flight[5] - flight[2]) * t;
            // The arc adds 22·sin(πt): 0 at both ends and 22 blocks above the straight line at t =
            // 0.5.
            double y = flight[1] + (flight[4] - flight[1]) * t
                    + 22 * Math.sin(t * Math.PI); // arc over the water
            // Motion is set to the gap between the target point and the current position, so one
            // movement step reaches the point. Fall distance is zeroed every tick, so the flight
            // builds none up.
            mc.field_71439_g.field_70159_w = x - mc.field_71439_g.field_70165_t;
            mc.field_71439_g.field_70181_x = y - mc.field_71439_g.field_70163_u;
            mc.field_71439_g.field_70179_y = z - mc.field_71439_g.field_70161_v;
            mc.field_71439_g.field_70143_R = 0;
            // When the flight is done, its end is logged, motion is zeroed and the flight is
            // cleared.
            if (flightTick >= flightLen) {
                BwLog.LOG.info("[Insel] Sprungfeld: gelandet bei " + (int) mc.field_71439_g.field_70165_t
                        + "," + (int) mc.field_71439_g.field_70161_v);
                flight = null;
                mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0;
            }
            return;
        }
        // Travel triggers need the player on the ground, no open screen and an expired travelUntil
        // window.
        if (mc.field_71462_r != null || !mc.field_71439_g.field_70122_E
                || System.currentTimeMillis() < travelUntil) return;
        // Other variants: standing on an island's gate travels there, its return pad back to the hall.
        IslandVariant island = TrainingWorld.variant();
        // Other variants take gate and return positions from the variant and check them with
        // atPad; the first matching category wins.
        if (island != IslandVariant.TEMPLE) {
            for (Cat c : Cat.values()) {
                if (c == Cat.HALL) continue;
                if (atPad(mc, island.gate(c))) { travelTo(c.name()); return; }
                if (atPad(mc, island.returnPad(c))) { travelTo(Cat.HALL.name()); return; }
            }
            return;
        }
        // Only on the deck level.
        if (Math.abs(mc.field_71439_g.field_70163_u - (Y + 1)) > 0.6) return;
        for (Cat c : Cat.values()) {
            if (c == Cat.HALL) continue;
            // along projects the offset onto the island direction and side onto the perpendicular.
            // Standing on the KAMPF gate centre (17.5, 0.5) gives along 17 and side 0, and the
            // 15.5–18.5 by ±1.5 window covers the 3×3 gate pad.
            double dx = mc.field_71439_g.field_70165_t - 0.5, dz = mc.field_71439_g.field_70161_v - 0.5;
            double along = dx * c.dx + dz * c.dz, side = dx * (-c.dz) + dz * c.dx;
            if (along >= 15.5 && along <= 18.5 && Math.abs(side) <= 1.5) {
                travelTo(c.name());
                return;
            }
            // Return pad on the island.
            if (Math.abs(dx - (c.cx() + c.dx * 8)) <= 1.5
                    && Math.abs(dz - (c.cz() + c.dz * 8)) <= 1.5) {
                travelTo(Cat.HALL.name());
                return;
            }
        }
        // Jump pads: an arc flight driven by motion, or an instant teleport without animations.
        for (int[] p : JUMP_PADS) {
            if (Math.abs(mc.field_71439_g.field_70165_t - (p[0] + 0.5)) <= 1.5
                    && Math.abs(mc.field_71439_g.field_70161_v - (p[1] + 0.5)) <= 1.5) {
                // With ANIMATIONS off, the player is teleported to the landing point at once and
                // gets the 1.5 s window.
                if (!ClientModule.ANIMATIONS.on()) {
                    travelUntil = System.currentTimeMillis() + 1500;
                    // Lands 1.05 above the deck and keeps the current yaw.
                    teleport(p[2] + 0.5, Y + 1.05, p[3] + 0.5, mc.field_71439_g.field_70177_z);
                    return;
                }
                // Flight length grows with the distance, at least 30 ticks.
                double dist = Math.hypot(p[2] - p[0], p[3] - p[1]);
                // The flight starts from the player's actual position, not the pad centre.
                flight = new double[]{mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                                      mc.field_71439_g.field_70161_v, p[2] + 0.5, Y + 1.05, p[3] + 0.5};
                flightTick = 0;
                // The pads built here are 58 blocks long outbound and 57 back, giving 26.1 and
                // 25.65, so both flights last the 30-tick minimum.
                flightLen = (int) Math.max(30, dist * 0.45);
                mc.field_71439_g.func_85030_a("mob.enderdragon.wings", 0.8F, 1.3F);
                return;
            }
        }
    }

    private static boolean atPad(Minecraft mc, BlockPos pos) {
        // Feet must be within 0.6 of one block above pos and within 1.5 of its centre
        // horizontally, which covers a 3×3 pad.
        return Math.abs(mc.field_71439_g.field_70163_u - (pos.func_177956_o() + 1)) < 0.6
                && Math.abs(mc.field_71439_g.field_70165_t - pos.func_177958_n() - 0.5) <= 1.5
                && Math.abs(mc.field_71439_g.field_70161_v - pos.func_177952_p() - 0.5) <= 1.5;
    }

    /**
     * Cancels fall damage for players on the training island while no drill runs.
     */
    @SubscribeEvent
    public void onFall(LivingFallEvent ev) {
        // Only server-side players in a training world count, and only while no drill is running.
        if (TrainingWorld.busy()
                || !(ev.entityLiving instanceof EntityPlayerMP)
                || !TrainingWorld.isTrainingWorld(ev.entityLiving.field_70170_p)) return;
        // && binds tighter than ||. Fall damage is cancelled inside the variant's island area, or
        // within 216 blocks of the origin unless z is within 20 of 230. At (0, 168): hypot 168 <
        // 216 and |168 - 230| = 62 > 20, so it is cancelled. At (0, 225) the radius test already
        // fails.
        if (TrainingWorld.variant().contains(ev.entityLiving.field_70165_t, ev.entityLiving.field_70161_v)
                || Math.hypot(ev.entityLiving.field_70165_t, ev.entityLiving.field_70161_v) < 216.0
                && Math.abs(ev.entityLiving.field_70161_v - 230.0) > 20.0)
            ev.setCanceled(true);
    }

    // ---------------------------------------------------------------------
    //  Debug helpers
    // ---------------------------------------------------------------------

    /** Places the player on the given station, facing its hologram. */
    static void debugStandOn(String key) {
        Ex e = byKey(key);
        Minecraft mc = Minecraft.func_71410_x();
        // Needs an integrated server and a player; an unknown key does nothing.
        if (e == null || mc.func_71401_C() == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        double[] o = outward(e);
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP sp = mc.func_71401_C().func_71203_ab().func_177451_a(id);
            if (sp != null) {
                // The same yaw formula and -12 pitch as travelToStation.
                float yaw = (float) Math.toDegrees(Math.atan2(-o[0], o[1]));
                // Unlike travelToStation, this sets no travelUntil window and does not cancel a
                // running flight.
                sp.field_71075_bZ.field_75100_b = false;
                sp.func_71016_p();
                BlockPos pos = TrainingWorld.variant().station(e);
                arrive(sp, pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 0.5,
                        yaw, -12f);
            }
        });
    }

    static void debugTravelTrigger(Cat c, boolean home) {
        cancelFlight();
        // travelUntil is reset so the trigger fires on the next grounded tick after the player
        // lands on the pad.
        travelUntil = 0L;
        IslandVariant island = TrainingWorld.variant();
        if (island != IslandVariant.TEMPLE) {
            BlockPos pos = home ? island.returnPad(c) : island.gate(c);
            teleport(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 0.5, 0);
            return;
        }
        // The ring-layout variant teleports to the return-pad or gate centre at deck height;
        // onTick then fires the travel.
        teleport((home ? c.cx() + c.dx * 8 : c.dx * 17) + 0.5, Y + 1,
                (home ? c.cz() + c.dz * 8 : c.dz * 17) + 0.5, 0);
    }

    /** Places the player on the given jump pad. */
    static void debugJump(int i) {
        Minecraft mc = Minecraft.func_71410_x();
        // An index at or past the list size, no integrated server or no player means nothing
        // happens.
        if (i >= JUMP_PADS.size() || mc.func_71401_C() == null || mc.field_71439_g == null) return;
        int[] p = JUMP_PADS.get(i);
        UUID id = mc.field_71439_g.func_110124_au();
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP sp = mc.func_71401_C().func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            sp.field_71075_bZ.field_75100_b = false;
            sp.func_71016_p();
            // Sets the position directly without arrive(): no chunks are sent, and apart from the
            // flying flag no state is reset.
            sp.field_71135_a.func_147364_a(p[0] + 0.5, Y + 1, p[1] + 0.5, 180.0f, 10.0f);
        });
    }

    /** Starts a station's drill directly. */
    static void debugStart(String key) {
        Ex e = byKey(key);
        // Runs the wrapped start at once, without the busy, screen and world checks that the
        // pendingStart path makes.
        if (e != null) e.start.run();
    }

    /** Shown station key, hovered line index and number of clickable lines. */
    static String debugHover() {
        // For example "kampf Zeile 3/8", or "-" as the key when no board is shown.
        return (shown == null ? "-" : shown.key) + " Zeile " + hovered + "/" + CLICKABLE.size();
    }
}
