/*
 * Lets the player pick up to three shop goals and tracks whether the inventory holds enough of the
 * needed resource for each. Each goal is a row of GOALS with a resource index and per-mode costs.
 * goals() turns the three settings into distinct row indices. The tick handler uses these to play
 * a sound when a goal turns affordable. The HUD element uses them to draw one labelled progress
 * bar per goal.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** HUD planner showing how close you are to up to three shop goals. */
public final class ShopPlanner extends Module {
    /**
     * Nested holder, so its item array is initialised only on first use by a tick or render. Index
     * 0 to 3 is the resource column of GOALS and also indexes RES_COLORS.
     */
    private static final class Resources {
        static final Item[] ITEMS = {Items.field_151042_j, Items.field_151043_k,
                Items.field_151045_i, Items.field_151166_bC};
    }
    private static final int[] RES_COLORS = {0xFFD8D8DE, 0xFFF5C542, 0xFF5EE7F0, 0xFF3DDC84};

    /**
     * Each row holds name, resource index, cost in Solo/Doppel, and cost in 3er/4er. For example,
     * "Schärfe (Team)" needs resource 2: 4 in Solo/Doppel, 8 in 3er/4er.
     */
    private static final Object[][] GOALS = {
        {"Wolle x16", 0, 4, 4}, {"Endstein x12", 0, 24, 24}, {"Holz x16", 1, 4, 4},
        {"Obsidian x4", 3, 4, 4}, {"Eisenschwert", 1, 7, 7}, {"Diamantschwert", 3, 4, 3},
        {"Rückstoß-Stock", 1, 5, 5}, {"Kettenrüstung", 0, 24, 24}, {"Eisenrüstung", 1, 12, 12},
        {"Diamantrüstung", 3, 6, 6}, {"Bogen", 1, 12, 12}, {"Goldener Apfel", 1, 3, 3},
        {"Feuerball", 0, 40, 40}, {"Enderperle", 3, 4, 4}, {"Unsichtbarkeit", 3, 2, 2},
        {"Brücken-Ei", 3, 1, 1}, {"Schärfe (Team)", 2, 4, 8},
        {"Rüstungsschutz I", 2, 2, 5}, {"Eisen-Schmiede", 2, 2, 4},
        {"Heilquelle", 2, 1, 3}
    };

    /** Defensive copy of the goal table. */
    static Object[][] quizGoals() {
        // Clones each row so callers cannot replace entries in GOALS; the row contents are
        // immutable strings and integers.
        return java.util.Arrays.stream(GOALS).map(row -> row.clone())
                .toArray(Object[][]::new);
    }

    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();
    /**
     * Only goals 2 and 3 offer "Keins".
     */
    static final ModeSetting GOAL1 = new ModeSetting("goal1", "Ziel 1", names(false), "Diamantrüstung");
    static final ModeSetting GOAL2 = new ModeSetting("goal2", "Ziel 2", names(true), "Schärfe (Team)");
    static final ModeSetting GOAL3 = new ModeSetting("goal3", "Ziel 3", names(true), "Keins");
    static final ModeSetting MODE = new ModeSetting("mode", "Spielmodus",
            new String[] {"Solo/Doppel", "3er/4er"}, "Solo/Doppel");
    static final BoolSetting NOTIFY = new BoolSetting("notify", "Ton, wenn kaufbar", true);
    static final BoolSetting ONLY_GAME = new BoolSetting("onlyGame", "Nur im Spiel", true);
    /**
     * Indexed by position in goals(), not by goal. If the list changes, a position's flag carries
     * over to whichever goal now sits there.
     */
    private final boolean[] affordable = new boolean[3];

    public ShopPlanner() {
        super("shopplanner", "Shop-Planer", "Zeigt, was dir zum nächsten Kauf fehlt", Category.HUD);
    }

    /**
     * With none set, "Keins" comes first and every goal name shifts up by one.
     */
    private static String[] names(boolean none) {
        String[] out = new String[GOALS.length + (none ? 1 : 0)];
        int i = 0;
        if (none) out[i++] = "Keins";
        for (Object[] g : GOALS) out[i++] = (String) g[0];
        return out;
    }
    @Override public String icon() { return "target"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(new SectionSetting("secGoals", "Ziele"));
        add(GOAL1.desc("Was du als Nächstes kaufen willst"));
        add(GOAL2); add(GOAL3);
        add(MODE.desc("Team-Upgrades und manche Items kosten in 3er/4er anderes"));
        add(new SectionSetting("secMore", "Anzeige"));
        add(NOTIFY.desc("Kurzer Ton, sobald du ein Ziel kaufen kannst"));
        add(ONLY_GAME.desc("Nur während einer Bedwars-Runde anzeigen"));
        addHud(new PlannerHud());
        SafeEvents.register(this);
    }

    /**
     * Looks each setting up in the list without "Keins", so "Keins" gives -1 and is skipped. A
     * goal picked twice appears once, in GOAL1-to-GOAL3 order.
     */
    private static List<Integer> goals() {
        List<Integer> out = new ArrayList<>();
        for (ModeSetting m : Arrays.asList(GOAL1, GOAL2, GOAL3)) {
            int i = Arrays.asList(names(false)).indexOf(m.get());
            if (i >= 0 && !out.contains(i)) out.add(i);
        }
        return out;
    }
    private static int res(int goal) { return (Integer) GOALS[goal][1]; }
    /**
     * Mode index 0 (Solo/Doppel) reads column 2; any other mode reads column 3.
     */
    private static int cost(int goal) { return (Integer) GOALS[goal][MODE.index() == 0 ? 2 : 3]; }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null) return;
        List<Integer> g = goals();
        // Positions past the chosen goals are set to false. The sound plays only on a
        // false-to-true change during a round. Flags update even when the sound is off or no round
        // is running, so a goal already affordable when a round begins stays silent.
        for (int i = 0; i < 3; i++) {
            boolean can = i < g.size() && BedwarsModules.count(Resources.ITEMS[res(g.get(i))])
                    >= cost(g.get(i));
            if (can && !affordable[i] && NOTIFY.on() && Bedwars.inGame(mc))
                BedwarsModules.sound("random.orb", 0.6F, 1.8F);
            affordable[i] = can;
        }
    }

    private final class PlannerHud extends HudElement {
        PlannerHud() { super("shopplanner", "Shop-Planer", 0.96F, 0.62F, 0, 0); }
        @Override public boolean shouldRender() {
            return ON.on() && !goals().isEmpty() && (!ONLY_GAME.on() || Bedwars.inGame(Minecraft.func_71410_x()));
        }
        @Override public boolean isEditable() { return ON.on(); }
        @Override public boolean hasBackground() { return true; }
        @Override public int width(boolean preview) { return 118; }
        /**
         * 20 pixels per goal plus 4 of padding, for example 44 for two goals; at least one row is
         * reserved.
         */
        @Override public int height(boolean preview) { return Math.max(1, goals().size()) * 20 + 4; }

        @Override public void render(float x, float y, boolean preview) {
            List<Integer> g = goals();
            panel(x, y, width(preview), height(preview), Theme.r(4), bg(150));
            float ry = y + 4;
            for (int i = 0; i < g.size(); i++) {
                int goal = g.get(i), r = res(goal), c = cost(goal);
                // The preview fakes amounts: 4 for the first row and the full cost for the others,
                // so the others show as buyable.
                int have = preview ? (i == 0 ? 4 : c) : BedwarsModules.count(Resources.ITEMS[r]);
                boolean can = have >= c;
                Render.text((String) GOALS[goal][0], x + 6, ry, can ? 0xFF7CF0A6 : 0xFFFFFFFF, true);
                String v = can ? "kaufbar" : Math.min(have, c) + "/" + c;
                Render.text(v, x + width(preview) - 6 - Render.width(v), ry,
                        can ? 0xFF7CF0A6 : 0xFFB0B0B8, true);
                float bw = width(preview) - 12;
                // Fraction capped at 1. For example, 4 of 6 over 106 pixels draws about 70.7; the
                // bar never drops below 2 pixels wide.
                float f = Math.min(1, have / (float) c);
                Render.rounded(x + 6, ry + 11, bw, 2, 1, Render.withAlpha(0xFFFFFFFF, 40));
                Render.rounded(x + 6, ry + 11, Math.max(2, bw * f), 2, 1,
                        can ? 0xFF3DDC84 : RES_COLORS[r]);
                ry += 20;
            }
        }
    }
}
