/*
 * Marks the player who last killed the local player with a skull above their head until the local
 * player kills them back. Chat kill messages drive the state: a death sets the static target, and
 * a kill on that target clears it, posts a chat confirmation and plays a sound. A tick hook clears
 * the target whenever the world object changes. A render hook draws the skull stacked above the
 * other name tags, and a HUD line shows the current target.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Rache-Markierung: Wer mich zuletzt getötet hat, bekommt ein ☠ über dem Kopf,
 * bis ich ihn erwische — dann eine Bestätigung im Chat. Ein Weltwechsel setzt
 * den Marker zurück.
 */
public final class Revenge extends Module {
    /**
     * Hidden switch that init binds to the module's enabled state, so toggling the module reads
     * and writes it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Aktueller Rache-Name (null = keiner). */
    private static String target;
    /** Zuletzt gesehene Welt; ändert sie sich, setzt der Tick-Hook den Marker zurück. */
    private Object world;

    public Revenge() {
        super("revenge", "Rache-Markierung",
                "Dein letzter Killer bekommt ein ☠ über dem Kopf, bis du ihn erwischst.",
                Category.KAMPF);
    }

    @Override public String icon() { return "target"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        // While there is no target the HUD supplier returns an empty list, so nothing is drawn;
        // the second supplier is the preview with a placeholder name.
        addHud(new TextHud("revenge", "Rache-Markierung", 0.5f, 0.08f,
                () -> target == null ? Collections.<String>emptyList()
                        : Collections.singletonList("§c☠ " + OriginalExtras.tr("Rache: ", "Revenge: ") + "§f" + target),
                () -> Collections.singletonList("§c☠ " + OriginalExtras.tr("Rache: ", "Revenge: ") + "§fSteve"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END) return;
        // Weltwechsel = neue Ausgangslage → Marker zurücksetzen.
        Object w = mc.field_71441_e;
        // The check is by reference, so any new world instance resets the marker, including the
        // change to null when leaving a world.
        if (w != world) { world = w; target = null; }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Type 2 messages are action-bar text and are never read as kill messages.
        if (!ON.on() || e.type == 2 || e.message == null || mc.field_71439_g == null) return;
        // Farbcodes entfernen.
        String msg = EnumChatFormatting.func_110646_a(e.message.func_150260_c()).trim();
        // Eine Kill-Meldung zählt in BEIDE Richtungen: mein Tod setzt den Rache-Marker,
        // mein Kill löst ihn ein.
        KillParser.Kill k = KillParser.parse(msg, n -> n);
        if (k == null || k.killer == null) return;
        String self = mc.field_71439_g.func_70005_c_();
        // A self-kill is skipped, so dying to yourself never marks your own name; all name checks
        // ignore case.
        if (k.victim.equalsIgnoreCase(self) && !k.killer.equalsIgnoreCase(self)) {
            // Ich bin gestorben → Rache-Marker auf meinen Killer.
            target = k.killer;
        } else if (target != null && k.killer.equalsIgnoreCase(self)
                && k.victim.equalsIgnoreCase(target)) {
            // Rache genommen — Marker entfernen.
            OriginalExtras.chat("§8» §a☠ " + OriginalExtras.tr("Rache genommen an ", "Revenge taken on ") + "§f" + target + "§a!");
            mc.field_71439_g.func_85030_a("random.levelup", 0.6f, 1.4f);
            // The target is cleared only after the chat message above has used the name.
            target = null;
        }
    }

    @SubscribeEvent
    public void onRenderName(RenderPlayerEvent.Post e) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || target == null) return;
        if (!(e.entityPlayer instanceof EntityOtherPlayerMP)) return;
        // Invisible or sneaking players get no skull, even when they are the target.
        if (e.entityPlayer.func_82150_aj() || e.entityPlayer.func_70093_af()) return;
        if (!e.entityPlayer.func_70005_c_().equalsIgnoreCase(target)) return;
        if (mc.field_71474_y.field_74319_N) return; // F1 räumt auf
        // ☠ auf LevelHead/BedTags/RankTags stapeln.
        double[] s = LevelHead.smooth(e.entityPlayer);
        // n counts the skull plus each other tag shown for this player; for example, with
        // LevelHead and RankTags shown n is 3, and labelY turns that into the height, with 0.10
        // added on top.
        int n = 1 + (LevelHead.shownFor(e.entityPlayer) ? 1 : 0)
                  + (BedTags.shownFor(e.entityPlayer) ? 1 : 0)
                  + (RankTags.shownFor(e.entityPlayer) ? 1 : 0);
        OriginalExtras.label(mc, "§c§l☠", s[0], s[1] + LevelHead.labelY(e.entityPlayer, n) + 0.10, s[2], 2.2f, false);
    }

}
