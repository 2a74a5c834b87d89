/*
 * A one-shot countdown reminder, started by the /timer command, shown as a HUD line and announced
 * when it runs out. The command writes the static end time and label, and lines() formats the time
 * left for the HUD. onTick checks for expiry on each client tick, then resets end so the alert
 * fires once.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Timer extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    private static long end;  // 0 = off
    /**
     * Text shown with the countdown; empty means none. It stays until the next start replaces it.
     */
    private static String label = "";

    public Timer() {
        super("timer", "Timer", "/timer 5 [Text] – erinnert dich nach X Minuten", Category.ALLGEMEIN);
    }

    @Override public String icon() { return "gauge"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        addHud(new TextHud("timer", "Timer", .97f, .06f, Timer::lines,
                () -> Collections.singletonList("§e⏱ §f4:32 §7Pause"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    private static List<String> lines() {
        if (end == 0) return Collections.emptyList();
        // Integer division drops the partial second, so 272 seconds left shows 4:32. An overdue
        // timer shows 0:00 until onTick clears it.
        long left = Math.max(0, (end - System.currentTimeMillis()) / 1000);
        return Collections.singletonList("§e⏱ §f" + left / 60 + ":"
                + String.format(Locale.ROOT, "%02d", left % 60)
                + (label.isEmpty() ? "" : " §7" + label));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || end == 0 || System.currentTimeMillis() < end
                || mc.field_71439_g == null) return;
        // Cleared before the announcements so that a later tick cannot repeat them.
        end = 0;
        // Title and subtitle are sent in separate calls, each passing null for the other part.
        mc.field_71456_v.func_175178_a("§e⏱ " + GeneralExtras.tr("Timer abgelaufen", "Timer done"),
                null, 5, 60, 15);
        mc.field_71456_v.func_175178_a(null, "§f" + (label.isEmpty() ? "" : label), 5, 60, 15);
        mc.field_71439_g.func_85030_a("note.pling", 1f, 1.2f);
        GeneralExtras.chat("§8» §e⏱ §f" + GeneralExtras.tr("Timer abgelaufen", "Timer done")
                + (label.isEmpty() ? "" : ": " + label));
    }

    public static final class Command extends CommandBase {
        @Override public String func_71517_b() { return "timer"; }
        @Override public String func_71518_a(ICommandSender s) {
            return "/timer <minuten> [text] | /timer stop";
        }
        @Override public boolean func_71519_b(ICommandSender s) { return true; }
        @Override public int func_82362_a() { return 0; }
        @Override public void func_71515_b(ICommandSender s, String[] a) {
            // No arguments or "stop" cancels the countdown; the label is left as it is.
            if (a.length == 0 || a[0].equalsIgnoreCase("stop")) {
                end = 0;
                GeneralExtras.chat("§8» §7" + GeneralExtras.tr("Timer gestoppt. Neu: /timer <minuten> [text]",
                        "Timer stopped. New: /timer <minutes> [text]"));
                return;
            }
            try {
                // A comma is accepted as the decimal mark, so "2,5" means 2.5 minutes.
                double min = Double.parseDouble(a[0].replace(',', '.'));
                // Clamped to between 0.1 and 600 minutes: 0 becomes 6000 ms and 2.5 becomes 150000
                // ms. The chat reply echoes the raw argument, not the clamped value.
                end = System.currentTimeMillis() + (long) (Math.max(.1, Math.min(600, min)) * 60000);
                label = a.length > 1 ? String.join(" ", Arrays.copyOfRange(a, 1, a.length)) : "";
                GeneralExtras.chat("§8» §e⏱ §f"
                        + GeneralExtras.tr("Timer läuft: ", "Timer running: ") + a[0] + " min"
                        + (label.isEmpty() ? "" : " – " + label));
            } catch (NumberFormatException ex) {
                // Unparseable minutes leave the running timer and its label unchanged, because
                // parsing happens before either is assigned.
                GeneralExtras.chat("§c/timer <minuten> [text]");
            }
        }
    }
}
