/*
 * Reacts to a victory call by starting a burst of fireworks around the position of field_71439_g
 * and scheduling a screenshot. onVictory() sets two shared static values. The first is a tick
 * countdown that onTick() spends by spawning a firework every tenth tick. The second is a
 * wall-clock time at which onRender() captures the screen once and posts a chat line with a share
 * link.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Sieges-Feier: Feuerwerk um den Spieler und ein automatischer Screenshot
 * kurz nach dem Sieg.
 */
public final class VictoryParty extends Module {

    static final BoolSetting ON = (BoolSetting)
            new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting FIREWORKS = new BoolSetting("fireworks", "Feuerwerk", true);
    static final BoolSetting SOUND = new BoolSetting("rewardSound", "Ton der Belohnung", true);
    static final BoolSetting SCREENSHOT = new BoolSetting("screenshot", "Automatischer Screenshot", true);

    /**
     * Remaining ticks of the firework burst; 0 means no burst is running.
     */
    private static int fireworkTicks;
    /**
     * Wall-clock time in milliseconds when the screenshot is due; 0 means none is pending.
     */
    private static long shotAt;
    private static final Random RNG = new Random();

    public VictoryParty() {
        super("victory", "Sieges-Feier", "Beim Sieg: Feuerwerk und automatischer Screenshot (mit Ascend-Spielern teilbar).", Category.KOSMETIK);
    }

    @Override public String icon() { return "star"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(FIREWORKS.desc("Ein paar Sekunden Feuerwerk um dich (mit Ascend-Spielern teilbar)"));
        add(SOUND);
        add(SCREENSHOT.desc("Speichert ein Bild im Screenshot-Ordner (wie F2)"));
        SafeEvents.register(this);
    }

    /** Startet Feuerwerk und plant den Screenshot 1,2 Sekunden nach dem Sieg. */
    public static void onVictory() {
        // Called before the ON check, so it runs even when the module is disabled.
        ProfileRewards.event("ehrenwort");
        if (!ON.on()) return;
        // The countdown is 80 ticks only when RewardEffects.victory() returns false and the three
        // other conditions all hold; otherwise there are no fireworks.
        fireworkTicks = !RewardEffects.victory() && FIREWORKS.on()
                && CosmeticPurchases.allowed("classic-victory-fireworks") && RewardEffects.motion() ? 80 : 0;
        if (fireworkTicks > 0) SharedCosmetics.effect(3, "", null);
        if (SCREENSHOT.on()) shotAt = System.currentTimeMillis() + 1200;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null) return;
        if (fireworkTicks <= 0) return;
        // The conditions are rechecked every tick, so switching any of them off ends a running
        // burst at once.
        if (!ON.on() || !FIREWORKS.on() || !CosmeticPurchases.allowed("classic-victory-fireworks")
                || !RewardEffects.motion()) {
            fireworkTicks = 0;
            return;
        }
        // The post-decrement tests the value before counting down, so 80, 70, … 10 each spawn one
        // firework: eight over 80 ticks, the first on the very first tick.
        if (fireworkTicks-- % 10 != 0) return;
        NBTTagCompound ex = new NBTTagCompound();
        // Random shape 0–4, two colors picked independently from the palette (they may be the
        // same), random flicker and always a trail.
        ex.func_74774_a("Type", (byte) RNG.nextInt(5));
        int[] palette = {0xFF5555, 0x55FF55, 0x5555FF, 0xFFFF55, 0xFF55FF, 0x55FFFF, 0xFFAA00};
        ex.func_74783_a("Colors", new int[]{
                palette[RNG.nextInt(palette.length)], palette[RNG.nextInt(palette.length)]});
        ex.func_74757_a("Flicker", RNG.nextBoolean());
        ex.func_74757_a("Trail", true);
        NBTTagList list = new NBTTagList();
        list.func_74742_a(ex);
        NBTTagCompound fw = new NBTTagCompound();
        fw.func_74782_a("Explosions", list);
        // The spawn point lies up to 5 blocks off in x and z and 3 to 5 above field_70163_u, since
        // nextInt(3) yields 0..2; all three motion values passed are zero.
        double x = mc.field_71439_g.field_70165_t + (RNG.nextDouble() - 0.5) * 10;
        double z = mc.field_71439_g.field_70161_v + (RNG.nextDouble() - 0.5) * 10;
        mc.field_71441_e.func_92088_a(x, mc.field_71439_g.field_70163_u + 3 + RNG.nextInt(3), z,
                0.0, 0.0, 0.0, fw);
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        // Runs on render ticks. Once the due time has passed, shotAt is cleared before capturing,
        // so the screenshot is taken only once.
        if (event.phase != TickEvent.Phase.END || shotAt == 0
                || System.currentTimeMillis() < shotAt) return;
        shotAt = 0;
        Minecraft mc = Minecraft.func_71410_x();
        // The file name embeds the local date and time to the second, using a fixed pattern with
        // Locale.ROOT.
        String name = "bedwars-sieg-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ROOT).format(new Date()) + ".png";
        IChatComponent msg = ScreenShotHelper.func_148259_a(mc.field_71412_D, name,
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        if (mc.field_71439_g != null && msg != null) {
            // A true result from RoundReport.shot skips the chat message below.
            if (RoundReport.shot(name)) return;
            // The chat line chains a prefix, the message returned by the capture, a space and a
            // link that runs the share command with the file name.
            mc.field_71439_g.func_145747_a(new ChatComponentText("§8» §6" + MoreProModules.tr("Sieg! ", "Victory! ")).func_150257_a(msg)
                    .func_150257_a(new ChatComponentText(" "))
                    .func_150257_a(GeneralExtras.link("§d[" + MoreProModules.tr("In Discord teilen", "Share to Discord") + "]",
                            "/client teilen " + name)));
        }
    }
}
