/*
 * Lists the mascot emotes the player has unlocked and plays one on both mascot brains. Emotes come
 * from two sources. TABLE maps achievement ids to an expression and a duration, checked through
 * Rewards, while pose rewards from AscyProgress carry their own expression and get the 3000 ms
 * fallback duration. unlockedNames and unlockedIds walk these sources in the same order with the
 * same checks, so index i of one matches index i of the other. play applies the same unlock rules
 * to a single id, shares the emote and shows it on the ingame and menu brains.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.general.Rewards;
import de.dranetor.client.module.general.SharedCosmetics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Emote wheel: Ascy performs only the emotes unlocked by achievements or pose rewards.
 */
public final class AscyEmoteWheel {
    
    // {achievementId, expression, duration ms}
    private static final Object[][] TABLE = {
            {"freund_add", 9, 2500L},
            {"kartenhaus", 10, 3000L},
            {"doppel", 11, 2500L},
            {"rueckendeckung", 12, 3000L},
            {"ablenkung", 13, 3000L},
            {"hoehenangst", 14, 3000L},
            {"wanzen", 15, 3500L},
            {"heimvorteil", 16, 2500L},
            {"bestwert", 17, 2800L},
            {"kopf_hoch", 18, 2500L},
            {"zeitlupe", 19, 3500L},
            {"gruppenbild", 20, 3000L},
            {"ascy_pet", 21, 3000L},
            {"duellant", 22, 3000L},
            {"secret_ascy", 8, 3000L}
    };
    
    private AscyEmoteWheel() {
    }
    
    // display names in the menu language: achievement emotes first, then unlocked poses
    public static List<String> unlockedNames() {
        // Achievement emotes use the reward's own name; pose rewards are named through the current
        // language flag.
        List<String> l = new ArrayList<>();
        for (Object[] e : TABLE) {
            Rewards.Reward r = Rewards.forAchievement((String) e[0]);
            if (r != null && r.unlocked()) {
                l.add(r.name());
            }
        }
        for (AscyProgress.Reward r : AscyProgress.rewards()) {
            if (r.slot.equals("pose")
                    && AscyState.progress().unlocked(r)) {
                l.add(r.name(Lang.english()));
            }
        }
        return l;
    }
    
    // ids in the same order as unlockedNames()
    public static List<String> unlockedIds() {
        List<String> l = new ArrayList<>();
        for (Object[] e : TABLE) {
            Rewards.Reward r = Rewards.forAchievement((String) e[0]);
            if (r != null && r.unlocked()) {
                l.add((String) e[0]);
            }
        }
        for (AscyProgress.Reward r : AscyProgress.rewards()) {
            if (r.slot.equals("pose")
                    && AscyState.progress().unlocked(r)) {
                l.add(r.id);
            }
        }
        return l;
    }
    
    /**
     * Only ids listed in TABLE have a set duration; pose rewards and unknown ids fall back to 3000
     * ms.
     */
    private static long durationOf(String id) {
        for (Object[] e : TABLE) {
            if (e[0].equals(id)) return (Long) e[2];
        }
        return 3000L;
    }
    
    private static int expressionOf(String id) {
        // A pose reward's expression takes precedence over a TABLE row with the same id; an id
        // found in neither returns 0, the neutral face.
        AscyProgress.Reward r = AscyProgress.find(id);
        if (r != null && r.slot.equals("pose")) return r.expression;
        for (Object[] e : TABLE) {
            if (e[0].equals(id)) return (Integer) e[1];
        }
        return 0;
    }
    
    /** Ascy performs a wheel emote — only if that quest/pose is unlocked. */
    public static void play(String id) {
        if (id == null || id.isEmpty()) return;
        AscyProgress.Reward r = AscyProgress.find(id);
        // An id known to AscyProgress must be an unlocked pose, and ids in any other slot are
        // rejected. Only an id unknown to AscyProgress falls through to the achievement check
        // below.
        if (r != null && (!r.slot.equals("pose")
                || !AscyState.progress().unlocked(r))) return;
        // achievement emotes must be unlocked and listed in the table
        if (r == null) {
            Rewards.Reward wapp = Rewards.forAchievement(id);
            if (wapp == null || !wapp.unlocked()) return;
            boolean known = false;
            for (Object[] row : TABLE) {
                if (row[0].equals(id)) { known = true; break; }
            }
            if (!known) return;
        }
        // in game with no screen open but Ascy hidden: hint to enable him
        if (Minecraft.func_71410_x().field_71439_g != null && Minecraft.func_71410_x().field_71462_r == null
                && !AscyIngame.active()) {
            ToastHud.notice(Lang.tr(
                    "Ascy im Spiel einschalten, um das Emote zu sehen.",
                    "Enable Ascy in game to see this emote."),
                    Theme.accent());
        }
        // The hint toast does not stop playback. Each brain's show sets exprUntil ahead by ms, and
        // for expressions 9 and above AscyBrain.click ignores taps until that time passes.
        int ex = expressionOf(id);
        long ms = durationOf(id);
        // share the emote with other players
        SharedCosmetics.ascy(ex, ms);
        AscyIngame.BRAIN.show(ex, ms);  // ingame pose
        AscyWidget.MENU.brain.show(ex, ms);
    }
    
}
