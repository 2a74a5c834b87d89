/*
 * Shows two HUD lines with the current diamond and emerald generator tier, its spawn interval and
 * the countdown to the next tier. lines() feeds the shared BedwarsEventClock the world, the
 * Bedwars check and the sidebar lines, then asks it for the elapsed seconds. A negative value
 * means no match is being timed and yields no lines. text() turns the seconds into lines through
 * the clock's tier functions and BedwarsSim.genSec, and the HUD preview calls it with a fixed 500
 * s.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Generator-Info: Stufe der Diamant- und Smaragd-Generatoren, ihr Takt und wann die nächste Stufe
 * kommt. Die Stufen folgen aus der Spielzeit, die die Countdown-Zeilen der Sidebar verraten.
 */
public final class GeneratorInfo extends Module {

    /**
     * Hidden from the settings list; init() binds it as the module's on/off state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Index 0 is empty so that tiers 1 to 3 map straight to their numeral.
     */
    private static final String[] ROMAN = {"", "I", "II", "III"};
    private static final BedwarsEventClock CLOCK = new BedwarsEventClock();

    public GeneratorInfo() {
        super("geninfo", "Generator-Info", "Stufe und Takt der Diamant- und Smaragd-Generatoren", Category.HUD);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        // The preview lambda shows text(500), so the layout can be judged without a running match.
        addHud(new TextHud("geninfo", "Generator-Info", 0.97f, 0.70f, GeneratorInfo::lines,
                () -> text(500), ON::on, () -> -1, () -> true, () -> true));
    }

    /** Generator lines for the running Bedwars match; empty outside one. */
    public static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        // Locking the clock makes observe and elapsed one step, so a second caller cannot update
        // it between them.
        synchronized (CLOCK) {
            CLOCK.observe(mc.field_71441_e, Bedwars.isBedwars(mc), Bedwars.sidebarLines(mc), now);
            int sec = CLOCK.elapsed(now);
            return sec < 0 ? new ArrayList<>() : text(sec);
        }
    }

    /** One line per generator type after {@code sec} seconds of play. */
    static List<String> text(int sec) {
        boolean en = Lang.english();
        return Arrays.asList(
                line(true, BedwarsEventClock.diamondTier(sec), sec, en),
                line(false, BedwarsEventClock.emeraldTier(sec), sec, en));
    }

    private static String line(boolean dia, int tier, int sec, boolean en) {
        String name = dia ? (en ? "§bDiamond " : "§bDiamant ") : (en ? "§2Emerald " : "§2Smaragd ");
        String s = name + ROMAN[tier] + " §7· " + (en ? "every " : "alle ") + BedwarsSim.genSec(dia, tier) + " s";
        // For tier 1 or 2 the index below is 0 for diamond I, 1 for emerald I, 2 for diamond II
        // and 3 for emerald II. The countdown is that time minus sec, formatted by GameTimer.mmss.
        // Tier 3 has no next step and so no countdown.
        if (tier < 3) {
            // The upgrades alternate: diamond at 360 s and 1080 s, emerald at 720 s and 1440 s.
            int at = BedwarsEventClock.TIMES[(dia ? 0 : 1) + (tier - 1) * 2];
            s += " §8· " + ROMAN[tier + 1] + (en ? " in " : " in ") + GameTimer.mmss(at - sec);
        }
        return s;
    }
}
