/*
 * Plays a chosen sound when an incoming chat line's message part contains the local name or any
 * comma-separated extra word, ignoring case. init() registers the settings and this event handler.
 * onChat filters out type-2 events, null messages, a null field_71439_g, and lines whose sender
 * part ends with the local name.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Ton bei Erwähnung im Chat: pingt, wenn jemand deinen Namen schreibt. */
public final class Mention extends Module {
    /**
     * This hidden flag holds the enabled state through bindEnabled, and onChat checks it on every
     * event.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting SOUND = new ModeSetting("sound", "Ton",
            new String[]{"Ding", "Pling", "Glocke"}, "Ding");
    static final SliderSetting VOLUME = new SliderSetting("volume", "Lautstärke", 10, 100, 10, 70);
    static final TextSetting EXTRA = new TextSetting("extra", "Weitere Wörter", "")
            .maxLength(80).placeholder("z.B. Spitzname, Clan");

    /**
     * The entries are matched by position to the mode names Ding, Pling and Glocke, so both arrays
     * must stay the same length and in the same order.
     */
    private static final String[] SOUNDS = {"random.orb", "note.pling", "note.harp"};

    public Mention() {
        super("mention", "Erwähnungs-Ton", "Ton, wenn jemand deinen Namen im Chat schreibt", Category.CHAT);
    }

    @Override
    public String icon() {
        return "chat";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND);
        add(VOLUME.suffix("%"));
        add(EXTRA.desc("Weitere Wörter für den Ton, mit Komma getrennt"));
        SafeEvents.register(this);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || event.type == 2 || event.message == null || mc.field_71439_g == null) return;
        String s = ChatModules.plain(event);
        // Eigene Nachrichten ("Name: ...") nicht pingen
        int colon = s.indexOf(": ");
        if (colon < 0) return;
        String sender = s.substring(0, colon);
        String msg = s.substring(colon + 2).toLowerCase(java.util.Locale.ROOT);
        String me = mc.field_71439_g.func_70005_c_();
        // Using endsWith lets prefixes such as rank or team tags appear before the own name and
        // still be recognised. The comparison is case-sensitive.
        if (sender.endsWith(me)) return; // eigene chat-Zeile
        boolean hit = msg.contains(me.toLowerCase(java.util.Locale.ROOT));
        String extra = EXTRA.get();
        // Extra words are checked only when the name has not matched already. Blank entries are
        // skipped, so "Spitz, ,Clan" tests "spitz" and "clan".
        if (!hit && extra != null) for (String w : extra.split(",")) {
            if (!w.trim().isEmpty() && msg.contains(w.trim().toLowerCase(java.util.Locale.ROOT))) {
                hit = true;
                break;
            }
        }
        // The volume is taken as a percentage, so 70 becomes 0.7f. The pitch is fixed at 1.4f, and
        // the sound is placed at the three coordinates read from field_71439_g.
        if (hit) mc.func_147118_V().func_147682_a(new PositionedSoundRecord(
                new net.minecraft.util.ResourceLocation(SOUNDS[SOUND.index()]), (float) VOLUME.value() / 100f, 1.4f,
                (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u,
                (float) mc.field_71439_g.field_70161_v));
    }
}
