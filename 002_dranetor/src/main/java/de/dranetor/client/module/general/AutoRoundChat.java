/*
 * Turns one recognised chat line per world into one delayed chat command. onChat passes each
 * non-type-2 message to accept, which arms sendAt when the subclass's matches accepts the trimmed
 * text. onTick calls poll at every tick end; once sendAt is reached, poll returns "/ac " plus the
 * message and onTick sends it. A change of world object resets the pending time and the handled
 * flag.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Shared state machine for the round-end and round-start chat macros. */
public abstract class AutoRoundChat extends Module {
    final BoolSetting on = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    final TextSetting message;
    final SliderSetting delay = new SliderSetting("delay", "Verzögerung", 0.0, 5.0, 0.5, 1.0);
    final BoolSetting onlyBw = new BoolSetting("onlyBw", "Nur in Bedwars", true);
    private Object world;
    /**
     * A value of -1 means no message is pending.
     */
    private long sendAt = -1L;
    private boolean handled;

    AutoRoundChat(String id, String name, String description, String defaultMessage) {
        super(id, name, description, Category.CHAT);
        // The validator rejects blank text and line breaks, and poll checks the same again before
        // sending.
        message = new TextSetting("message", "Nachricht", defaultMessage)
                .maxLength(60)
                .validator(s -> s != null && !s.trim().isEmpty() && !s.contains("\n")
                        && !s.contains("\r"));
    }

    @Override public String icon() { return "chat"; }

    @Override public void init() {
        bindEnabled(on::get, on::set);
        add(message.desc("Was in den Chat geschrieben wird"));
        add(delay.suffix(" s").desc(delayDescription()));
        add(onlyBw.desc("Nur in Bedwars-Runden"));
        SafeEvents.register(this);
    }

    abstract boolean matches(String message);

    abstract String delayDescription();

    private void updateWorld(Object currentWorld) {
        // Worlds are compared by identity, so any new world object, including null, re-arms the
        // macro.
        if (world != currentWorld) {
            world = currentWorld;
            sendAt = -1L;
            handled = false;
        }
    }

    void accept(String text, Object currentWorld, boolean bedwars, long now) {
        updateWorld(currentWorld);
        // handled is set on the first match, so later matches in the same world are ignored. With
        // delay 1.5, the send time becomes now + 1500 ms.
        if (currentWorld == null || !on.on() || handled
                || (onlyBw.on() && !bedwars) || !matches(text.trim())) return;
        handled = true;
        sendAt = now + (long) (delay.value() * 1000);
    }

    String poll(Object currentWorld, boolean connected, boolean bedwars, long now) {
        updateWorld(currentWorld);
        // A pending send is cancelled if the connection is lost, the module is disabled, or onlyBw
        // is on while the bedwars flag is false.
        if (!connected || !on.on() || (onlyBw.on() && !bedwars)) sendAt = -1L;
        if (sendAt < 0L || now < sendAt) return null;
        // sendAt is cleared before the message is read, so an invalid text drops the send instead
        // of retrying every tick.
        sendAt = -1L;
        String text = message.get();
        if (text == null || text.trim().isEmpty() || text.contains("\n")
                || text.contains("\r")) return null;
        return "/ac " + text.trim();
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (!on.on() || event.type == 2 || event.message == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) accept(ChatModules.plain(event), mc.field_71441_e,
                !onlyBw.on() || Bedwars.isBedwars(mc), System.currentTimeMillis());
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The bedwars argument is forced true when onlyBw or the module is off, leaving those
        // cases to poll's own checks.
        String command = poll(mc.field_71441_e, mc.field_71439_g != null,
                !onlyBw.on() || !on.on() || Bedwars.isBedwars(mc), System.currentTimeMillis());
        // A non-null command means poll saw mc.field_71439_g as non-null in this same tick.
        if (command != null) mc.field_71439_g.func_71165_d(command);
    }
}
