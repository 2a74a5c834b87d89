/*
 * Builds HUD lines naming a rush target and a danger team from Bedwars team status, TeamTracker
 * stats and equipment seen. lines scores every other team still in the game with score. Among
 * teams with a bed, the one with the lowest score becomes the target, and the highest-scoring team
 * overall is the danger. describe formats each team for display. The HUD is visible only while ON
 * is set.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.extra.TeamTracker;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Combines bed, seen equipment and stats into rush target and danger recommendations. */
public final class TargetAdvisor extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public TargetAdvisor() {
        super("targetadvisor", "Ziel-Empfehlung",
                "Empfiehlt das nächste Rush-Ziel und das gefährlichste Team", Category.STATS);
    }
    @Override public String icon() { return "target"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("how", "So wird bewertet", () -> Arrays.asList(
                "§7Ziel: Team mit Bett, schwachen Stats und schwacher Ausrüstung",
                "§7Gefahr: stärkstes Team (Ø FKDR + gesehene Ausrüstung)",
                "§8Ausrüstung zählt nur, wenn du sie selbst gesehen hast")));
        addHud(new TextHud("targetadvisor", "Ziel-Empfehlung", .97f, .14f, TargetAdvisor::lines,
                () -> Arrays.asList("§a" + ProModules.tr("Ziel", "Target") + ": §9Blau §7(Ø FKDR 0.8)",
                                     "§c" + ProModules.tr("Gefahr", "Danger") + ": §cRot §7(Ø FKDR 4.2, Dia)"),
                () -> ON.on(), () -> -1, () -> true, () -> true));
    }

    private static double score(Minecraft mc, char t) {
        double[] s = TeamTracker.strength(mc, t);
        TeamTracker.Seen se = TeamTracker.get().seen(t);
        // Unknown stats count as an FKDR of 1.5, and unseen gear, which is negative, counts as 0.
        // For example, FKDR 0.8 with armor 2 and sword 1 scores 0.8 + 1.6 + 0.4 = 2.8.
        return (s[1] > 0 ? s[0] : 1.5) + Math.max(0, se.armor) * .8 + Math.max(0, se.sword) * .4;
    }

    private static String describe(Minecraft mc, char t) {
        double[] s = TeamTracker.strength(mc, t);
        TeamTracker.Seen se = TeamTracker.get().seen(t);
        // Locale.ROOT keeps a dot as the decimal separator, for example 4.2.
        String d = s[1] > 0 ? "Ø FKDR " + String.format(Locale.ROOT, "%.1f", s[0])
                : ProModules.tr("Stats unbekannt", "stats unknown");
        if (se.armor >= 0) d += ", " + TeamTracker.ARMOR[se.armor];
        return Bedwars.teamColor(t) + Lang.t(Bedwars.teamName(t)) + " §7(" + d + ")";
    }

    private static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        char target = 0, danger = 0;
        double best = Double.MAX_VALUE, worst = -1;
        for (Bedwars.TeamStatus st : Bedwars.teams(mc).values()) {
            if (st.you || st.eliminated) continue;
            double sc = score(mc, st.letter);
            // Strict comparisons keep the first team met when scores tie.
            if (st.bed && sc < best) { best = sc; target = st.letter; }
            if (sc > worst) { worst = sc; danger = st.letter; }
        }
        // If no other live team is left, the list is empty and the HUD has nothing to show.
        if (danger == 0) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        if (target != 0) out.add("§g" + ProModules.tr("Ziel", "Target") + ": " + describe(mc, target));
        // When one team is both target and danger, only the target line is shown.
        if (danger != target) out.add("§h" + ProModules.tr("Gefahr", "Danger") + ": " + describe(mc, danger));
        return out;
    }
}
