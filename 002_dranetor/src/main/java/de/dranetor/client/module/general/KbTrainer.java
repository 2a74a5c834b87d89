/*
 * Measures the knockback the local player takes and deals, judges jump timing and sideways
 * movement, and shows the result on a HUD. A singleplayer drill spawns a partner zombie that hits
 * the player. In the client tick, the START phase records the jump key and ground state. The END
 * phase notices a new hit, opens an 8-tick window and then splits the movement into along and
 * sideways parts in finishTaken. onAttack opens a similar window for the attacked entity. All
 * state is static and is shared by the tick handler, the HUD, and the tasks handed to the
 * integrated server, which toggleDrill, drillTick and stopDrill queue and which stopDrill and
 * onLogout undo.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Settings and measurement state are static so the nested KbHud and the static helpers read them
 * without a module instance.
 */
public final class KbTrainer extends Module {

    // ---- Settings ----

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Index 0 is "Nach Treffern" and index 1 is "Immer"; the HUD checks index() == 1 for
     * always-visible.
     */
    static final ModeSetting SHOW = new ModeSetting("show", "Anzeige",
            new String[]{"Nach Treffern", "Immer"}, "Nach Treffern");
    static final BoolSetting DEALT = new BoolSetting("dealt", "Eigene Treffer auswerten", true);
    static final BoolSetting TIPS = new BoolSetting("tips", "Tipps anzeigen", true);

    // ---- Messung ----

    private static final int WINDOW = 8;
    /**
     * Only used for the random drill hit intervals.
     */
    private static final Random RNG = new Random();
    /**
     * Previous value of field_70737_aN; a rise marks a new hit. It is reset to 0 whenever there is
     * no player or world.
     */
    private static int lastHurt;
    /**
     * measureUntil of -1 means no window is open, because the code only acts while it is above 0.
     */
    private static int hitTick = -100, jumpTick = -100, measureUntil = -1;
    private static double hitX, hitZ;
    private static boolean hitOnGround, startOnGround;
    /**
     * kbX/kbZ is the unit knockback direction of the current hit and rightX/rightZ the unit vector
     * to the player's right; both are set in startDisplacement.
     */
    private static double kbX, kbZ, rightX, rightZ;
    private static int leftTicks, rightTicks;
    private static boolean voidBehind;
    private static int safeSide; // -1 links sicher, +1 rechts sicher, 0 keine Angabe
    /**
     * Along-knockback and signed sideways parts of the last measured movement; a positive lateral
     * value is to the right.
     */
    private static float lastAlong, lastLateral;
    private static String lastKey;
    private static boolean lastVoid;
    private static int lastSafe;
    /**
     * Sum of unsigned sideways distances, divided by taken for the average in statLines.
     */
    private static double latSum;
    /**
     * Last seen client world, compared by identity to detect a world change.
     */
    private static Object world;
    // Letztes Einzel-Ergebnis
    private static float lastDisp = -1f;
    /**
     * Integer.MIN_VALUE means no jump within ±4 ticks of the hit.
     */
    private static int lastDelta = Integer.MIN_VALUE;
    private static boolean lastAir;
    /**
     * Wall-clock milliseconds of the last result; it drives the 4 s visibility and the fade.
     */
    private static long lastTakenAt;
    // Zweite Messung: wie weit fliegt der Gegner (nach eigenen Treffern)
    private static int dealtUntil = -1, dealtTarget = -1;
    private static double dealtX, dealtZ;
    private static boolean lastSprint;
    private static float lastDealtDisp = -1f;
    private static long lastDealtAt;
    // Sitzung
    private static int taken, perfect, dealt, sprintHits;
    private static double dispWith, dispWithout;
    private static int nWith, nWithout;

    // ---- Trainer (Einzelspieler) ----

    private static volatile boolean drill;
    /**
     * partnerId of -1 means no partner. nextHitIn counts ticks down to the next attack, and
     * drillHits is raised in finishTaken.
     */
    private static int partnerId = -1, nextHitIn, drillHits;
    private static WorldSettings.GameType prevMode;
    /**
     * Each of these is non-null only when that world was switched from PEACEFUL, which tells the
     * restore code whether to act.
     */
    private static EnumDifficulty prevDifficulty, prevClientDifficulty;
    private static World difficultyClientWorld;

    public KbTrainer() {
        super("kbtrainer", "Knockback-Trainer",
                "Jump-Reset und Displacement: weniger und seitlicher Rückstoß", Category.TRAINING);
    }

    @Override
    public String icon() { return "fist"; }

    @Override
    public void init() {
        // Ties the module's enabled state to the hidden ON setting, so ON.on() reflects it
        // everywhere.
        bindEnabled(ON::get, ON::set);
        add(SHOW.desc("Nach Treffern: blendet sich 4 s nach einem Treffer ein"));
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§fJump-Reset: §7genau im Moment des Treffers springen und W halten – weniger Rückstoß",
                "§fDisplacement: §7beim Treffer A oder D halten und leicht mitdrehen – du fliegst zur Seite statt nach hinten",
                "§fWann: §7Void oder Kante hinter dir → zur Seite mit Boden ausweichen")).boxed());
        add(DEALT.desc("Sprint-Treffer (W-Tap) und wie weit der Gegner fliegt"));
        add(TIPS.desc("Kurzer Hinweis, was du beim nächsten Mal anders machst"));
        // The label is read on each draw, so it flips with drill.
        add(new ButtonSetting("drill", "Trainer starten", KbTrainer::toggleDrill)
                .label(() -> drill ? "Trainer stoppen" : "Trainer starten")
                .desc("Nur Einzelspieler: ein Trainingspartner schlägt dich, du übst den Jump-Reset"));
        add(new InfoSetting("stats", "Diese Sitzung", KbTrainer::statLines).boxed());
        addHud(new KbHud());
        // Registers this instance so the @SubscribeEvent methods below receive events.
        SafeEvents.register(this);
    }

    /**
     * Every ratio shows "–" when its count is zero so nothing is divided by zero. For example,
     * perfect 3 and taken 4 gives Math.round(75f), shown as 75 %.
     */
    private static List<String> statLines() {
        return Arrays.asList(
                "§7Treffer bekommen: §f" + taken + " §7· Jump-Reset perfekt: §f"
                        + (taken == 0 ? "–" : Math.round(perfect * 100f / taken) + " %"),
                "§7Rückstoß mit Reset: §f"
                        + (nWith == 0 ? "–" : String.format(Locale.ROOT, "%.2f Bl.", dispWith / nWith))
                        + " §7· ohne: §f"
                        + (nWithout == 0 ? "–" : String.format(Locale.ROOT, "%.2f Bl.", dispWithout / nWithout)),
                "§7Seitlich verlagert (Ø): §f"
                        + (taken == 0 ? "–" : String.format(Locale.ROOT, "%.2f Bl.", latSum / taken)),
                "§7Deine Treffer: §f" + dealt + " §7· mit Sprint: §f"
                        + (dealt == 0 ? "–" : Math.round(sprintHits * 100f / dealt) + " %"));
    }

    // ---- Tracking ----

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Zeroing lastHurt means the first value after rejoining is compared against 0.
        if (mc.field_71439_g == null || mc.field_71441_e == null) { lastHurt = 0; return; }
        int now = mc.field_71439_g.field_70173_aa;

        // The START phase only snapshots the jump key and ground flag; the END phase below
        // compares them with the hit.
        if (e.phase == TickEvent.Phase.START) {
            boolean down = mc.field_71474_y.field_74314_A.func_151470_d();
            startOnGround = mc.field_71439_g.field_70122_E;
            // Jumps count only when on the ground at the start of the tick, so presses in the air
            // never set jumpTick.
            if (down && startOnGround) jumpTick = now;
            return;
        }
        // Runs before the ON check, so a world change ends the drill and restores the client
        // difficulty even while the module is off.
        if (mc.field_71441_e != world) { world = mc.field_71441_e; drill = false; restoreClientDifficulty(); }
        if (!ON.on()) return;

        int hurt = mc.field_71439_g.field_70737_aN;
        // A hit needs a rise over the last value to at least field_70738_aO - 1 while
        // func_110143_aJ() is above 0. For example, with field_70738_aO at 10 a rise to 9 or 10
        // counts, but a rise to 3 does not.
        if (hurt > lastHurt && hurt >= mc.field_71439_g.field_70738_aO - 1 && mc.field_71439_g.func_110143_aJ() > 0f) {
            hitTick = now;
            hitX = mc.field_71439_g.field_70142_S;
            hitZ = mc.field_71439_g.field_70136_U;
            // Uses the ground flag from the START phase of this tick, not the flag after the hit.
            hitOnGround = startOnGround;
            measureUntil = now + WINDOW;
            startDisplacement(mc);
        }
        // A and D presses are counted only while a window is open; startDisplacement has just
        // zeroed them for a new hit.
        if (measureUntil > 0) {
            if (mc.field_71474_y.field_74370_x.func_151470_d()) leftTicks++;
            if (mc.field_71474_y.field_74366_z.func_151470_d()) rightTicks++;
        }
        lastHurt = hurt;
        // Example: a hit at tick 100 closes its window and calls finishTaken on tick 108. A new
        // hit inside the window restarts it.
        if (measureUntil > 0 && now >= measureUntil) { measureUntil = -1; finishTaken(mc); }

        // Zweite Messung: wie weit der Gegner nach 8 Ticks geflogen ist
        if (dealtUntil > 0 && now >= dealtUntil) {
            dealtUntil = -1;
            // If the target is gone, lastDealtDisp stays at -1 and the HUD shows no distance.
            Entity t = mc.field_71441_e.func_73045_a(dealtTarget);
            if (t != null) {
                lastDealtDisp = (float) Math.hypot(t.field_70165_t - dealtX, t.field_70161_v - dealtZ);
                lastDealtAt = System.currentTimeMillis();
            }
        }
        // Drill steps are skipped while func_147113_T() is true, so the hit countdown pauses with
        // it.
        if (drill && !mc.func_147113_T()) drillTick(mc);
    }

    private static void startDisplacement(Minecraft mc) {
        // Rückstoß-Richtung: Bewegungsvektor des Opfers
        double mx = mc.field_71439_g.field_70159_w, mz = mc.field_71439_g.field_70179_y;
        double len = Math.hypot(mx, mz);
        // With almost no horizontal motion, the direction falls back to (sin yaw, -cos yaw) from
        // the player's yaw, which already has length 1.
        if (len < 0.01) {
            double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
            mx = Math.sin(yaw); mz = -Math.cos(yaw); len = 1;
        }
        // Normalises the direction; motion (0.3, 0.4) has length 0.5 and becomes (0.6, 0.8).
        kbX = mx / len; kbZ = mz / len;
        double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
        rightX = -Math.cos(yaw); rightZ = -Math.sin(yaw); // rechts vom Spieler
        // Key counters start fresh for each hit window.
        rightTicks = 0; leftTicks = 0;
        // Void? 3 und 4.5 Blöcke in Rückstoß-Richtung ohne Boden
        voidBehind = !groundAt(mc, kbX * 3, kbZ * 3) && !groundAt(mc, kbX * 4.5, kbZ * 4.5);
        // Side probes sit 2 blocks along the knockback and 2.5 blocks to the left or right of it.
        boolean l = groundAt(mc, kbX * 2 - rightX * 2.5, kbZ * 2 - rightZ * 2.5);
        boolean r = groundAt(mc, kbX * 2 + rightX * 2.5, kbZ * 2 + rightZ * 2.5);
        // 1 if only the right side has ground, -1 if only the left, and 0 if both or neither do.
        safeSide = r && !l ? 1 : (l && !r ? -1 : 0);
    }

    /**
     * Scans 7 blocks straight down, from one below the player's floored y to seven below, and
     * returns true at the first block whose material func_76220_a() reports true.
     */
    private static boolean groundAt(Minecraft mc, double ox, double oz) {
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t + ox);
        int z = (int) Math.floor(mc.field_71439_g.field_70161_v + oz);
        int y = (int) Math.floor(mc.field_71439_g.field_70163_u);
        for (int dy = 0; dy <= 6; dy++)
            if (mc.field_71441_e.func_180495_p(new BlockPos(x, y - 1 - dy, z))
                    .func_177230_c().func_149688_o().func_76220_a())
                return true;
        return false;
    }

    /**
     * Splits the movement since the hit into a part along kbX/kbZ and a sideways remainder.
     * Example: knockback (1, 0) and movement (2, 0.5) give along 2, remainder (0, 0.5) and lat
     * 0.5; the sign comes from the dot product with the right vector.
     */
    private static void finishTaken(Minecraft mc) {
        float disp = (float) Math.hypot(mc.field_71439_g.field_70165_t - hitX, mc.field_71439_g.field_70161_v - hitZ);
        double dx = mc.field_71439_g.field_70165_t - hitX, dz = mc.field_71439_g.field_70161_v - hitZ;
        lastAlong = (float) (dx * kbX + dz * kbZ);
        double lx = dx - lastAlong * kbX, lz = dz - lastAlong * kbZ;
        float lat = (float) Math.hypot(lx, lz);
        // Vorzeichen: positiv = rechts vom Spieler
        lastLateral = (lx * rightX + lz * rightZ) >= 0 ? lat : -lat;
        // A wins when it was held at least 3 ticks and not less than D; otherwise D needs 3 ticks.
        // Left 4 and right 4 gives A, left 3 and right 5 gives D, and fewer than 3 of each gives
        // null.
        lastKey = (leftTicks >= 3 && leftTicks >= rightTicks) ? "A" : (rightTicks >= 3 ? "D" : null);
        lastVoid = voidBehind;
        lastSafe = safeSide;
        latSum += lat;

        // Reset-Urteil
        int d = jumpTick - hitTick;
        // Example: jump at tick 102 and hit at tick 100 gives +2, shown as 2 ticks late. A stale
        // jumpTick from long before gives a large |d| and becomes the sentinel.
        lastDelta = Math.abs(d) <= 4 ? d : Integer.MIN_VALUE;
        // Airborne counts only when there was also no jump near the hit, so a well-timed jump
        // still gets a timing verdict.
        lastAir = !hitOnGround && lastDelta == Integer.MIN_VALUE;
        lastDisp = disp;
        lastTakenAt = System.currentTimeMillis();
        taken++;
        // Only an exact 0 counts as perfect; ±1 falls into the no-reset average.
        if (lastDelta == 0) { perfect++; dispWith += disp; nWith++; }
        else { dispWithout += disp; nWithout++; }
        if (drill) drillHits++; // Anzahl der Partner-Treffer im Drill
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only attacks by the local player count, and only with DEALT on.
        if (!ON.on() || !DEALT.on() || e.entityPlayer != mc.field_71439_g || e.target == null) return;
        lastSprint = mc.field_71439_g.func_70051_ag();
        dealt++;
        if (lastSprint) sprintHits++;
        dealtTarget = e.target.func_145782_y();
        dealtX = e.target.field_70165_t;
        dealtZ = e.target.field_70161_v;
        // The window uses the player's own tick counter, the same one that onTick compares
        // dealtUntil with.
        dealtUntil = mc.field_71439_g.field_70173_aa + WINDOW;
        // Clears the old distance so the HUD shows only the sprint state until this window ends.
        lastDealtDisp = -1f;
        lastDealtAt = System.currentTimeMillis();
    }

    // ---- Bewertung (auch für HUD und Test) ----

    static String verdict() {
        if (lastAir) return "§7In der Luft getroffen";
        if (lastDelta == Integer.MIN_VALUE) return "§hKein Jump-Reset";
        if (lastDelta == 0) return "§gJump-Reset perfekt";
        return lastDelta < 0 ? "§e" + (-lastDelta) + " Tick" + (lastDelta < -1 ? "s" : "") + " zu früh"
                : "§e" + lastDelta + " Tick" + (lastDelta > 1 ? "s" : "") + " zu spät";
    }

    /**
     * Under 0.3 blocks counts as no displacement, 0.3 to 0.6 is shown in the warn colour, and 0.6
     * or more in the good colour. An exact 0 is labelled right.
     */
    static String displacement() {
        float lat = Math.abs(lastLateral);
        String side = lastLateral >= 0 ? "rechts" : "links";
        if (lat < 0.3f) return "§7Seitlich: §f" + String.format(Locale.ROOT, "%.1f", lat) + " Bl. §8(kein Displacement)";
        return "§7Seitlich: " + (lat >= 0.6f ? "§g" : "§e")
                + String.format(Locale.ROOT, "%.1f", lat) + " Bl. " + side
                + (lastKey != null ? " §7(" + lastKey + ")" : "");
    }

    /**
     * The void hint comes first but only when the last hit moved the player less than 0.3 blocks
     * sideways. It names D when only the right side had ground and A when only the left did.
     */
    static String tip() {
        if (lastVoid && Math.abs(lastLateral) < 0.3f)
            return "Void hinten: beim Treffer " + (lastSafe > 0 ? "D" : lastSafe < 0 ? "A" : "A/D") + " halten";
        if (lastAir) return "Reset nur am Boden möglich";
        if (lastDelta == Integer.MIN_VALUE) return "Beim Treffer springen + W halten";
        // After a perfect reset, a missing sprint on the last own hit becomes the hint, if DEALT
        // is on.
        if (lastDelta == 0) return !lastSprint && DEALT.on() ? "Jetzt noch W-Tap beim Schlagen" : "So weiter – W halten";
        return lastDelta < 0 ? "Später springen – erst beim Treffer" : "Früher springen – beim Treffer";
    }

    /**
     * Blocks of knockback: below 2.2 is good, below 3.2 is warn and higher is bad, so 2.5 shows as
     * warn.
     */
    private static int dispColor(float d) {
        return d < 2.2f ? SignalColors.good() : (d < 3.2f ? SignalColors.warn() : SignalColors.bad());
    }

    // ---- HUD ----

    static final class KbHud extends HudElement {
        KbHud() { super("kbtrainer", "Knockback-Trainer", 0.5f, 0.66f, -80, 0); }
        @Override public boolean hasBackground() { return true; }

        @Override
        public boolean shouldRender() {
            // Visible in always mode, during the drill, or for 4000 ms after the last taken or,
            // with DEALT on, dealt hit.
            if (!ON.on()) return false;
            long now = System.currentTimeMillis();
            return SHOW.index() == 1 || drill || now - lastTakenAt < 4000L
                    || (DEALT.on() && now - lastDealtAt < 4000L);
        }

        @Override public int width(boolean preview) { return 186; }
        @Override public int height(boolean preview) {
            // Base of 60 plus 11 for each optional line, matching the lines drawn in render.
            return 60 + (DEALT.on() ? 11 : 0) + (TIPS.on() ? 11 : 0);
        }

        @Override
        public void render(float x, float y, boolean preview) {
            long now = System.currentTimeMillis();
            boolean has = preview || lastDisp >= 0f;
            // The younger of the two result ages; with DEALT off, Long.MAX_VALUE drops the dealt
            // age.
            float age = Math.min(now - lastTakenAt, DEALT.on() ? now - lastDealtAt : Long.MAX_VALUE);
            // Full opacity until 3500 ms, then a linear fade to 0 at 4000 ms. For example, age
            // 3750 gives 0.5.
            float a = preview || SHOW.index() == 1 || drill ? 1f : Math.max(0f, Math.min(1f, (4000f - age) / 500f));
            float old = Render.alpha;
            // Scales the global alpha, and the finally block restores it so later drawing is
            // unaffected.
            Render.alpha = old * a;
            try {
                int w = width(preview), h = height(preview);
                panel(x, y, w, h, 5f, bg(200));
                Render.insetAccent(x, y, w, h, 5f, 2f, Theme.accent(), Theme.accent());

                float disp = preview ? 2.1f : lastDisp;
                String head = "§lRückstoß " + (has ? "§r" + String.format(Locale.ROOT, "%.1f Bl.", disp) : "§r§7–");
                Render.text(head, x + 7, y + 5, has ? dispColor(disp) : 0xFFFFFFFF, true);

                String v = preview ? "§gJump-Reset perfekt" : (has ? verdict() : "§7Noch kein Treffer");
                Render.text(v, x + 7, y + 16, 0xFFFFFFFF, true);

                // Reset-Leiste (-4 bis +4 Ticks) mit Marke für den Sollzeitpunkt
                float tx = x + 7, ty = y + 29, slot = (w - 14) / 9f;
                for (int i = -4; i <= 4; i++)
                    Render.rounded(tx + (i + 4) * slot + 1, ty, slot - 2, 6, 2f, i == 0 ? 0x60F87171 : 0x30FFFFFF);
                int d = preview ? 0 : lastDelta;
                // The marker sits in slot d + 4 and is skipped for the no-jump sentinel. Exact is
                // good, one tick off is warn, and anything further is neutral.
                if (has && d != Integer.MIN_VALUE)
                    Render.rounded(tx + (d + 4) * slot + 1, ty, slot - 2, 6, 2f,
                            d == 0 ? SignalColors.good() : Math.abs(d) == 1 ? SignalColors.warn() : SignalColors.neutral());
                String fruehS = "§8" + Lang.tr("früh", "early"), spaetS = "§8" + Lang.tr("spät", "late");
                Render.text(fruehS, tx, ty + 8, 0xFFFFFFFF, false);
                // Right-aligns the "late" label to the bar's end.
                Render.text(spaetS, tx + w - 14 - Render.width(spaetS), ty + 8, 0xFFFFFFFF, false);

                float ly = ty + 20;
                String dsp = preview ? "§7Seitlich: §g1.1 Bl. links §7(A)"
                        : (has ? displacement() : "§8Seitlich: –");
                if (has && lastVoid && !preview) dsp += " §h⚠ Void";
                Render.text(dsp, x + 7, ly, 0xFFFFFFFF, true);
                ly += 11;

                if (DEALT.on()) {
                    String dl;
                    // Shows a dash once the last own hit is 4 s old or there have been none.
                    if (!preview && (now - lastDealtAt >= 4000L || dealt <= 0))
                        dl = "§8Dein Treffer: –";
                    else {
                        dl = "§7Dein Treffer: " + (preview || lastSprint ? "§gSprint" : "§hohne Sprint");
                        if (preview || lastDealtDisp >= 0f)
                            dl += String.format(Locale.ROOT, " §7· Gegner %.1f Bl.",
                                    preview ? 3f : lastDealtDisp);
                    }
                    Render.text(dl, x + 7, ly, 0xFFFFFFFF, true);
                }
                if (TIPS.on()) {
                    // Priority: preview text, then no result, then a recent own hit without
                    // sprint, then tip().
                    String t = "§7" + (preview ? "So weiter – W gedrückt halten"
                            : !has ? "Spring im Moment des Treffers"
                            : (DEALT.on() && now - lastDealtAt < 4000L && !lastSprint
                                    ? "Nach jedem Schlag kurz W loslassen" : tip()));
                    Render.text(Render.trim(t, w - 12), x + 7, y + h - 11, 0xFFFFFFFF, false);
                }
            } finally { Render.alpha = old; }
        }
    }

    // ---- Trainings-Drill: Partner-Zombie schlägt dich in der eigenen Welt ----

    private static MinecraftServer server() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_71356_B() ? mc.func_71401_C() : null;
    }

    /**
     * A second call stops the drill. Starting is refused during an active learning exercise or
     * without a server and player.
     */
    public static void toggleDrill() {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (drill) { stopDrill(); return; }
        if (ActiveLearning.active()) {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(
                    Lang.tr("Beende zuerst deine laufende Lernübung.",
                            "End your current learning activity first.")));
            return;
        }
        if (srv == null || mc.field_71439_g == null) {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText
                    .component("§h[KB-Trainer] Nur im Einzelspieler – auf Servern wertet die Anzeige echte Kämpfe aus."));
            return;
        }
        // Offenen Bildschirm schließen
        mc.func_147108_a(null);
        drill = true;
        drillHits = 0;
        // Zeroes the reset counters so the final percentage covers the drill only.
        perfect = 0; taken = 0; dispWith = dispWithout = 0; nWith = nWithout = 0;
        // The first partner hit comes 40 ticks after the start.
        nextHitIn = 40;
        UUID id = mc.field_71439_g.func_110124_au();
        EnumDifficulty serverDifficulty = srv.func_71218_a(
                mc.field_71439_g.field_71093_bK).func_175659_aa();
        prevDifficulty = serverDifficulty == EnumDifficulty.PEACEFUL
                ? serverDifficulty : null;
        difficultyClientWorld = mc.field_71441_e;
        EnumDifficulty clientDifficulty = mc.field_71441_e.func_175659_aa();
        prevClientDifficulty = clientDifficulty
                == EnumDifficulty.PEACEFUL ? clientDifficulty : null;
        // The client world's difficulty is raised only from PEACEFUL, and restoreClientDifficulty
        // later lowers it back.
        if (prevClientDifficulty == EnumDifficulty.PEACEFUL) {
            // Client-Welt vorübergehend von Peaceful auf Easy stellen
            mc.field_71441_e.func_72912_H().func_176144_a(EnumDifficulty.EASY);
        }
        // Server-side setup is handed to srv, so it checks again whether it may still start.
        srv.func_152344_a(() -> {
            if (ActiveLearning.active()) { drill = false; restoreClientDifficulty(); return; }
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) { drill = false; restoreClientDifficulty(); return; }
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Stores the previous mode before forcing SURVIVAL so it can be put back on stop or
            // logout.
            prevMode = sp.field_71134_c.func_73081_b();
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            if (w.func_175659_aa() == EnumDifficulty.PEACEFUL) {
                // Server-Welt vorübergehend von Peaceful auf Easy stellen
                prevDifficulty = EnumDifficulty.PEACEFUL;
                w.func_72912_H().func_176144_a(EnumDifficulty.EASY);
            }
            // Zombies eines früheren Laufs entfernen
            for (Object o : new ArrayList<>(w.field_72996_f))
                if (o instanceof EntityZombie
                        && "§eTrainingspartner".equals(((EntityZombie) o).func_95999_t()))
                    ((EntityZombie) o).func_70106_y();
            EntityZombie z = new EntityZombie(w);
            // Writes the zombie into a tag, sets NoAI and Invulnerable, and reads the tag back, so
            // all other fields keep their values.
            NBTTagCompound tag = new NBTTagCompound();
            z.func_70109_d(tag);
            tag.func_74774_a("NoAI", (byte) 1); // kein KI-Verhalten
            tag.func_74757_a("Invulnerable", true);
            z.func_70020_e(tag);
            z.func_70062_b(4, new ItemStack(Items.field_151028_Y));
            z.func_70062_b(0, new ItemStack(Items.field_151040_l));
            z.func_96094_a("§eTrainingspartner");
            z.func_174805_g(true);
            // Placed before it is added to the world.
            placePartner(z, sp);
            w.func_72838_d(z);
            // The id lets drillTick, stopDrill and onLogout find this zombie again.
            partnerId = z.func_145782_y();
        });
        mc.field_71439_g.func_145747_a(SignalText
                .component("§g[KB-Trainer] §fDer Partner schlägt zufällig zu. Spring im Moment des Treffers und halt W. §720 Treffer"));
    }

    /**
     * Puts the partner 2.6 blocks along (-sin yaw, cos yaw) from the player, facing the player.
     * With yaw 0, z rises by 2.6 and face is atan2(-2.6, 0) in degrees minus 90, which is -180.
     */
    private static void placePartner(Entity z, EntityPlayerMP sp) {
        double yaw = Math.toRadians(sp.field_70177_z);
        double x = sp.field_70165_t - Math.sin(yaw) * 2.6;
        double zz = sp.field_70161_v + Math.cos(yaw) * 2.6;
        float face = (float) Math.toDegrees(Math.atan2(sp.field_70161_v - zz, sp.field_70165_t - x)) - 90f;
        z.func_70012_b(x, sp.field_70163_u, zz, face, 0f);
        z.func_70034_d(face);
    }

    private static void drillTick(Minecraft mc) {
        // Ends after 20 counted hits; the averages appear in the summary only if hits with and
        // without a reset both exist.
        if (drillHits >= 20) {
            int p = taken == 0 ? 0 : Math.round(perfect * 100f / taken);
            mc.field_71439_g.func_145747_a(SignalText.component("§g[KB-Trainer] §fFertig: §e" + p + " % §fperfekte Resets"
                    + ((nWith > 0 && nWithout > 0)
                    ? String.format(Locale.ROOT, " §7· mit Reset %.1f Bl., ohne %.1f Bl.",
                    dispWith / nWith, dispWithout / nWithout) : "")));
            stopDrill();
            return;
        }
        // Bewegung nur jeden dritten Tick; Treffer in zufälligen Abständen von 30 bis 64 Ticks.
        boolean attack = --nextHitIn <= 0;
        if (attack) nextHitIn = 30 + RNG.nextInt(35);
        // Ticks without an attack send a step only when the player's tick counter is divisible by
        // 3.
        if (!attack && mc.field_71439_g.field_70173_aa % 3 != 0) return;
        MinecraftServer srv = server();
        if (srv == null) { drill = false; restoreClientDifficulty(); return; }
        UUID id = mc.field_71439_g.func_110124_au();
        // The captured id makes the queued task skip if the drill stopped or a new partner
        // replaced this one.
        int pid = partnerId;
        srv.func_152344_a(() -> {
            if (!drill || partnerId != pid) return;
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            Entity z = sp.field_70170_p.func_73045_a(pid);
            if (!(z instanceof EntityZombie)) return;
            EntityZombie zo = (EntityZombie) z;
            stepPartner(zo, sp, attack);
        });
    }

    /**
     * Moves 0.18 toward the player when farther than 2.4 and its own field_70737_aN is 0, then
     * turns to face the player. An attack needs TrainingContact.reachable within 3.0. After the
     * hit it calls func_70606_j(func_110138_aP()) and func_71024_bL().func_75122_a(20, 1f) on the
     * player.
     */
    private static boolean stepPartner(EntityZombie zo, EntityPlayerMP sp, boolean attack) {
        double dx = sp.field_70165_t - zo.field_70165_t, dz = sp.field_70161_v - zo.field_70161_v;
        double distance = Math.hypot(dx, dz);
        if (distance > 2.4 && zo.field_70737_aN == 0 && distance > 0.01) {
            zo.func_70091_d(dx / distance * 0.18, 0, dz / distance * 0.18);
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        zo.field_70177_z = yaw;
        zo.func_70034_d(yaw);
        if (attack && TrainingContact.reachable(zo, sp, 3.0)) {
            zo.func_71038_i();
            boolean accepted = sp.func_70097_a(DamageSource.func_76358_a(zo), 1f);
            sp.func_70606_j(sp.func_110138_aP());
            sp.func_71024_bL().func_75122_a(20, 1f);
            return accepted;
        }
        return false;
    }

    /**
     * Takes and clears the fields first so repeat calls do nothing. The queued task resets the
     * difficulty only if the same world is still loaded and still EASY, so a later change by the
     * user stays.
     */
    private static void restoreClientDifficulty() {
        World originalWorld = difficultyClientWorld;
        EnumDifficulty original = prevClientDifficulty;
        difficultyClientWorld = null;
        prevClientDifficulty = null;
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (originalWorld != null && mc.field_71441_e == originalWorld && original != null
                    && originalWorld.func_175659_aa()
                    == EnumDifficulty.EASY) {
                originalWorld.func_72912_H().func_176144_a(original);
            }
        });
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Restores directly through the logged-out player and also resets the client world.
        if (drill && e.player instanceof EntityPlayerMP) {
            drill = false;
            EntityPlayerMP sp = (EntityPlayerMP) e.player;
            if (prevMode != null) sp.func_71033_a(prevMode);
            Entity z = sp.field_70170_p.func_73045_a(partnerId);
            if (z != null) z.func_70106_y();
            partnerId = -1;
            if (prevDifficulty != null && e.player.field_70170_p.func_175659_aa()
                    == EnumDifficulty.EASY) {
                e.player.field_70170_p.func_72912_H().func_176144_a(prevDifficulty);
            }
            restoreClientDifficulty();
        }
    }

    /**
     * Client-side flags are cleared at once; the server task works from copies of the partner id,
     * mode and difficulty taken before partnerId is reset.
     */
    public static void stopDrill() {
        drill = false;
        restoreClientDifficulty();
        MinecraftServer srv = server();
        Minecraft mc = Minecraft.func_71410_x();
        if (srv == null || mc.field_71439_g == null) return;
        UUID id = mc.field_71439_g.func_110124_au();
        int pid = partnerId;
        WorldSettings.GameType mode = prevMode;
        EnumDifficulty diff = prevDifficulty;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            Entity z = sp.field_70170_p.func_73045_a(pid);
            if (z != null) z.func_70106_y();
            if (mode != null) sp.func_71033_a(mode);
            if (diff != null && sp.field_70170_p.func_175659_aa()
                    == EnumDifficulty.EASY) {
                sp.field_70170_p.func_72912_H().func_176144_a(diff);
            }
        });
        partnerId = -1;
    }

    /** Nur Debug/Tests: letztes Ergebnis direkt setzen. */
    public static void debugResult(float disp, int delta, boolean sprint) {
        lastDisp = disp; lastDelta = delta; lastAir = false; lastLateral = -1.1f;
        lastKey = "A"; lastVoid = false;
        lastTakenAt = System.currentTimeMillis() + 60000L;
        lastSprint = sprint; lastDealtDisp = sprint ? 3.1f : 1.6f;
        lastDealtAt = System.currentTimeMillis() + 60000L;
        dealt = Math.max(dealt, 1); taken = Math.max(taken, 1);
    }
    public static List<String> debugStats() { return statLines(); }
    public static boolean drillRunning() { return drill; }
}
