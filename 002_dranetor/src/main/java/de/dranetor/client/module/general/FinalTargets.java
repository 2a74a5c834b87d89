/*
 * Finds opposing teams whose bed is gone but that are not yet eliminated, using the status from
 * Bedwars.teams. It shows them as one HUD line and, when the tab option is on, as a marker after
 * player names.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Zeigt, welche gegnerischen Teams kein Bett mehr haben. */
public final class FinalTargets extends Module {
    /**
     * Hidden setting holding the on/off state; init binds the module's enabled flag to it, and
     * both static helpers read it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting TAB = new BoolSetting("tab", "In der Tab-Liste markieren", true);

    public FinalTargets() {
        super("finaltargets", "Final-Ziele", "Welche Gegner kein Bett mehr haben (Kill = Final).", Category.HUD);
    }

    @Override
    public String icon() {
        return "target";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TAB.desc("Kleines rotes F hinter Spielern ohne Bett (Spalten-Tab-Liste)"));
        addHud(new TextHud("finaltargets", "Final-Ziele", 0.5f, 0.04f, FinalTargets::lines, () -> java.util.Collections.singletonList("§c§lFINAL §7» §9Blau §7(2)  §aGrün §7(1)"), ON::on, () -> -1, () -> true, () -> true));
    }

    /** Tab-Liste: " §c§lF" hinter Spielern ohne Bett (gilt nicht für das eigene Team). */
    public static String tabMarker(char team) {
        // Team '?' never gets a marker, and nothing is shown while the module or the tab option is
        // off.
        if (!ON.on() || !TAB.on() || team == '?') return "";
        Bedwars.TeamStatus st = Bedwars.teams(Minecraft.func_71410_x()).get(team);
        return (st != null && !st.bed && !st.eliminated && !st.you) ? " §c§lF" : "";
    }

    /**
     * Joins each qualifying team as a coloured name plus its alive count in parentheses when above
     * 0. Entries are separated by two spaces, and trim drops the trailing ones. When no team
     * qualifies, the result is an empty list.
     */
    private static List<String> lines() {
        StringBuilder sb = new StringBuilder();
        for (Bedwars.TeamStatus st : Bedwars.teams(Minecraft.func_71410_x()).values())
            if (!st.bed && !st.eliminated && !st.you)
                sb.append(Bedwars.teamColor(st.letter)).append(Lang.t(Bedwars.teamName(st.letter)))
                    .append(st.alive > 0 ? " §7(" + st.alive + ")" : "").append("  ");
        return sb.length() == 0 ? Collections.emptyList() : Collections.singletonList("§c§lFINAL §7» " + sb.toString().trim());
    }
}
