/*
 * Opens a selection screen of preset messages when KEY triggers and sends the one chosen. onTick
 * collects the indices of non-blank SLOTS and hands them to TeamModules.WheelScreen; send(slot)
 * applies the shared cooldown, replaces {dir} and {pos} through fill, and passes the text to
 * func_71165_d. lastSent is the only state and is shared by all slots.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.MathHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Callout-Rad auf Taste V – gedrückt halten, Richtung wählen, loslassen. */
public final class Callouts extends Module {

    public static final KeyBinding KEY = new KeyBinding("Callout-Rad (halten)", Keyboard.KEY_V, "Ascend");

    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", true).hidden();
    /**
     * Array index i holds setting slot(i+1); the indices onTick collects and send receives are
     * these array positions.
     */
    static final TextSetting[] SLOTS = {
            slot(1, "Enemy rushing from {dir}!"),
            slot(2, "Need help at base!"),
            slot(3, "Bed under attack!"),
            slot(4, "Going diamonds"),
            slot(5, "Going emeralds"),
            slot(6, "Invis player near {pos}!"),
            slot(7, "I'm defending the bed"),
            slot(8, "Send diamonds for upgrades")
    };
    static final SliderSetting COOLDOWN = new SliderSetting(
            "cooldown", "Pause zwischen Nachrichten", 0, 10, 1, 2);
    static final BoolSetting ONLY_GAME = new BoolSetting(
            "onlyGame", "Nur in einer Runde", true);

    /**
     * Time of the last message actually sent; skipped attempts leave it alone, so the cooldown
     * counts from the last real message.
     */
    private static long lastSent;

    public Callouts() {
        super("callouts", "Callout-Rad", "Taste V halten, Richtung wählen, loslassen – Team-Nachricht ohne Tippen",
                Category.CHAT);
    }

    private static TextSetting slot(int i, String def) {
        return new TextSetting("slot" + i, "Nachricht " + i, def)
                .maxLength(90).placeholder("(leer = nicht im Rad)");
    }

    @Override
    public String icon() {
        return "chat";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new SectionSetting("secSlots", "Nachrichten"));
        add(new InfoSetting("help", "Hilfe", () -> Arrays.asList(
                "§7Taste §fV §7halten (änderbar unter Steuerung), Richtung wählen,",
                "§7loslassen. Platzhalter: §f{dir} §7= Blickrichtung, §f{pos} §7= Koordinaten",
                "§7Tipp: Mitspieler auf Hypixel sprechen meist Englisch.")).boxed());
        for (TextSetting slot : SLOTS) add(slot);
        add(new SectionSetting("secMore", "Verhalten"));
        add(COOLDOWN.suffix(" s").desc("Schutz vor versehentlichem Spam"));
        add(ONLY_GAME.desc("Nur während einer Bedwars-Runde"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null) return;
        if (mc.field_71462_r != null) return;
        if (!KEY.func_151468_f()) return;
        if (ONLY_GAME.on() && !Bedwars.inGame(mc)) return;
        // Blank or whitespace-only slots are left out of the wheel; if all are blank no screen
        // opens.
        List<Integer> used = new ArrayList<>();
        for (int i = 0; i < SLOTS.length; i++) {
            String v = SLOTS[i].get();
            if (v != null && !v.trim().isEmpty()) used.add(i);
        }
        if (!used.isEmpty()) mc.func_147108_a(new TeamModules.WheelScreen(used));
    }

    /** Füllt Platzhalter auf Basis der Blickrichtung und Position. */
    static String fill(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        String[] dirs = { "South", "West", "North", "East" };
        // Yaw times 4/360 plus 0.5, floored and masked to 0–3, picks the nearest quarter: yaw 90
        // gives 1.5, floor 1, West; yaw -90 gives -0.5, floor -1, and -1 & 3 is 3, East.
        String dir = dirs[net.minecraft.util.MathHelper
                .func_76128_c(mc.field_71439_g.field_70177_z * 4.0F / 360.0F + 0.5D) & 3];
        // Each of the three values is floored separately and joined with commas.
        String pos = net.minecraft.util.MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + ", "
                + net.minecraft.util.MathHelper.func_76128_c(mc.field_71439_g.field_70163_u) + ", "
                + net.minecraft.util.MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
        return msg.replace("{dir}", dir).replace("{pos}", pos).trim();
    }

    static void send(int slot) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        // A cooldown of 0 never blocks; with the default 2, a second call within 2000 ms is
        // dropped.
        if (mc.field_71439_g == null || now - lastSent < COOLDOWN.value() * 1000D) return;
        String msg = SLOTS[slot].get();
        // Checked again because send takes any slot index, not only ones onTick found filled.
        if (msg == null || msg.trim().isEmpty()) return;
        lastSent = now;
        mc.field_71439_g.func_71165_d(fill(msg));
    }
}
