package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.TextSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Ersetzt in {@link #onChat eingehenden Nachrichten} den eigenen Namen vor der Anzeige durch
 * einen frei wählbaren Alias. Der Rest der Nachricht bleibt unangetastet.
 *
 * <p>Gedacht fürs Streamen: dein Name taucht im Chat nicht mehr auf.
 */
public final class NameHider extends Module {

    /** Aktiv-Schalter, in der GUI versteckt. */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * The validator rejects null and blank input, so the trimmed alias used in onChat is never
     * empty.
     */
    static final TextSetting ALIAS = new TextSetting("alias", "Ersatzname", "Du")
            .maxLength(16).validator(s -> s != null && !s.trim().isEmpty());

    public NameHider() {
        super("namehider", "Namen verstecken", "Ersetzt deinen Namen im Chat (z.B. beim Streamen)", Category.SOZIAL);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(ALIAS.desc("Dieser Text steht statt deinem Namen im Chat"));
        SafeEvents.register(this);
    }

    /**
     * LOW: läuft nach den Handlern mit höherer Priorität. Bereits abgebrochene Nachrichten werden
     * übersprungen.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onChat(net.minecraftforge.client.event.ClientChatReceivedEvent e) {
        Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Skips when the module is off, when there is no message or no player yet, or when an
        // earlier handler has already cancelled the message.
        if(!ON.on() || e.message == null || mc.field_71439_g == null || e.isCanceled()) return;
        String own = mc.field_71439_g.func_70005_c_();
        String msg = e.message.func_150254_d();
        // An empty name would make contains true, and replace would then insert the alias between
        // every character.
        if(own == null || own.isEmpty() || !msg.contains(own)) return;
        // Every literal occurrence is replaced, including inside longer words, and the result
        // becomes a single new text component.
        e.message = new net.minecraft.util.ChatComponentText(msg.replace(own, ALIAS.get().trim()));
    }
}
