/*
 * Gives short tips above the hotbar during a BedWars round, based on the round log from AiCoach
 * and the player's current inventory. The tick handler resets its one-shot flags whenever the
 * world object changes. It checks the respawn case on every tick, and the bed, armour and hoarding
 * cases once per second in that order; the bed and armour cases end the tick when they fire. tip()
 * applies one 30-second limit to all tips, and the respawn and bed tips clear lastTip first so
 * they always get through.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Live-Coach: kurze Tipps in der laufenden Runde – prüft Ressourcen, Rüstung, Bett und Respawn live. */
public final class LiveCoach extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Leiser Hinweiston", true);

    /**
     * Time in ms of the last tip shown; zero lets the next tip through at once.
     */
    private long lastTip;
    private boolean armorTipShown, bedTipShown;
    private boolean wasSpectator;
    /**
     * Number of one-second checks in a row in which the player held a hoarding amount.
     */
    private int hoardSeconds;
    /**
     * The last world seen; a different object means a new world and resets the per-world flags.
     */
    private Object world;

    public LiveCoach() {
        super("livecoach", "Live-Coach", "Kurze Tipps während der Runde", Category.KI);
    }

    @Override
    public String icon() {
        return "target";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND);
        add(new InfoSetting("how", "Wann gibt es Tipps?", () -> Arrays.asList(
                "§7• nach 2 Minuten ohne Rüstung",
                "§7• wenn du viele Ressourcen hortest",
                "§7• wenn dein Bett zerstört wurde",
                "§7• beim Respawn mit Geld in der Tasche",
                "§8Höchstens alle 30 Sekunden, über der Hotbar.")));
        SafeEvents.register(this);
    }

    private void tip(Minecraft mc, String text) {
        long now = System.currentTimeMillis();
        // Drops any tip within 30 seconds of the previous one, so the first reason checked in a
        // tick wins.
        if (now - lastTip < 30000) return;
        lastTip = now;
        mc.field_71456_v.func_110326_a("§d✦ §f" + text, false);
        if (SOUND.on()) mc.field_71439_g.func_85030_a("random.orb", 0.4f, 1.6f);
    }

    private static int[] resources(Minecraft mc) {
        Item[] res = {Items.field_151042_j, Items.field_151043_k, Items.field_151045_i, Items.field_151166_bC};
        int[] out = new int[4];
        // Sums stack sizes over the main inventory, skipping null (empty) slots; out[r] follows
        // the order of res.
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
            for (int r = 0; r < 4; r++)
                if (s != null && s.func_77973_b() == res[r]) out[r] += s.field_77994_a;
        return out;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || !ON.on()
                || mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71442_b == null) return;
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            bedTipShown = false;
            armorTipShown = false;
            hoardSeconds = 0;
        }
        AiCoach.RoundLog r = AiCoach.currentRound();
        if (r == null || !Bedwars.inGame(mc)) return;
        // Spectator mode marks the wait before respawn, which is how the respawn check below uses
        // it.
        boolean spec = mc.field_71442_b.func_178889_l() == WorldSettings.GameType.SPECTATOR;

        int[] res = resources(mc); // eisen, gold, diamant, smaragd
        // Respawn mit vollen Taschen: nachrüsten
        if (wasSpectator && !spec && (res[1] >= 4 || res[0] >= 24)) {
            lastTip = 0;
            tip(mc, res[1] >= 12
                    ? AiTools.tr("Respawn: Gold ausgeben – Eisenrüstung (12 Gold) oder Bogen!",
                    "Respawn: spend gold – iron armour (12 gold) or a bow!")
                    : AiTools.tr("Respawn: du hast noch Geld – erst einkaufen, dann zurück in den Kampf.",
                    "Respawn: you still have money – shop first, then fight."));
        }
        // Updated on every tick so the next tick can tell whether this one was still spectating.
        wasSpectator = spec;
        if (mc.field_71439_g.field_70173_aa % 20 != 0) return; // den Rest nur einmal pro Sekunde prüfen
        int sec = r.sec();

        // A bedLostSec of zero or more means the bed is gone. The tip is shown once per world and
        // ends the tick so that nothing else competes with it.
        if (!bedTipShown && r.bedLostSec >= 0) {
            bedTipShown = true;
            lastTip = 0;
            tip(mc, AiTools.tr("Bett weg – jeder Tod ist jetzt final! Vorsichtig spielen, Blöcke und Rüstung kaufen.",
                    "Bed gone – every death is final now! Play safe, buy blocks and armour."));
            return;
        }
        // Fires once per world after 120 seconds with no armour time logged; the flag is set even
        // if tip() holds the message back, so it is not tried again.
        if (!armorTipShown && sec > 120 && r.firstArmorSec < 0) {
            armorTipShown = true;
            tip(mc, res[0] >= 24
                    ? AiTools.tr("Du hast 24 Eisen – kauf jetzt Kettenrüstung!",
                    "You have 24 iron – buy chainmail armour now!")
                    : AiTools.tr("2 Minuten ohne Rüstung – sammle 24 Eisen für Kettenrüstung.",
                    "2 minutes without armour – collect 24 iron for chainmail."));
            return;
        }
        boolean hoarding = res[0] >= 48 || res[1] >= 16 || res[3] >= 4;
        // Any second without hoarding resets the streak, so the tip at exactly 40 comes once per
        // unbroken 40-second streak.
        hoardSeconds = hoarding ? hoardSeconds + 1 : 0;
        if (hoardSeconds == 40)
            tip(mc, res[3] >= 4
                    ? AiTools.tr("Du hortest Smaragde – Diamantrüstung oder Upgrades kaufen!",
                    "You're hoarding emeralds – buy diamond armour or upgrades!")
                    : AiTools.tr("Du hortest Ressourcen – ausgeben! Im Tod sind sie weg.",
                    "You're hoarding resources – spend them! They're gone when you die."));
    }
}
