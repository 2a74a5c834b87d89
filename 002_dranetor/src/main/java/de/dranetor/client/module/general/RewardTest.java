/*
 * Runs a scripted reward check, one step per call. Step 0 resets and re-grants rewards, logs the
 * reward types, and tries to equip a title it logs as locked as well as the first unlocked
 * achievement's id. Even steps after that open a tab of the collection screen, and odd steps set
 * the name in shot. The return value is a count: 30 after opening a screen, 5 after naming a shot,
 * and -1 once the screen has been closed.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.CollectionScreen;

import net.minecraft.client.Minecraft;

public final class RewardTest {
    public static String shot;
    private RewardTest() {}
    public static int step(Minecraft mc, int g) { switch (g) {
        case 0: {
            Rewards.debugReset(); Rewards.grantRetroactive();
            BwLog.LOG.info("BELOHNUNG Typen: " + Rewards.debugTypes() + ", gesamt " + Rewards.all().size());
            // Picks the first unlocked achievement in Erfolge.all() order. If there is none, ok is
            // false and no equip is attempted.
            Erfolge.Def first = null; for (Erfolge.Def d : Erfolge.all()) if (first == null && Erfolge.unlocked(d)) first = d;
            boolean locked = Rewards.equip("titel", "rueckwaertsgang"), ok = first != null && Rewards.equip("titel", first.id);
            BwLog.LOG.info("BELOHNUNG Titel gesperrt ausrüsten: " + locked + ", freigeschaltet: " + ok
                    + " -> \"" + Rewards.title() + "\", Karte: " + PlayerCard.mine().get("title").getAsString());
            mc.func_147108_a(new CollectionScreen(null)); return 30; }
        case 1: { shot = "sammlung_titel"; return 5; }
        case 2: { CollectionScreen.debugTab(2); mc.func_147108_a(new CollectionScreen(null)); return 30; }
        case 3: { shot = "sammlung_ascy"; return 5; }
        case 4: { CollectionScreen.debugTab(1); mc.func_147108_a(new CollectionScreen(null)); return 30; }
        case 5: { shot = "sammlung_themes"; return 5; }
        default: { mc.func_147108_a(null); return -1; }
    } }
}
