/*
 * Sends a fixed chat line or command for each configured key. At the end phase of every client
 * tick with a player present, each macro's key is sampled. A press fires only on its rising edge,
 * only with no screen open, and only if at least a second has passed since any macro last sent.
 * /play commands are stored in PlayAgain.lastPlay before sending.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Chat-Makros: jede Taste sendet eine fertige Nachricht oder einen Befehl
 * (z. B. {@code /play bedwars_eight_one}, {@code /p warp}, {@code gg}).
 * Pro Tastendruck genau eine Nachricht, nur bei geschlossenem Bildschirm.
 */
public final class ChatMacros extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Vorlage je Makro; der Text bleibt frei editierbar. */
    private static final String[] DEFAULTS = {
        "/play bedwars_eight_one", "/play bedwars_eight_two",
        "/play bedwars_four_three", "/play bedwars_four_four",
        "/p warp", "gg"
    };

    /**
     * texts, keys and down are indexed in parallel, and their size comes from DEFAULTS.
     */
    private final TextSetting[] texts = new TextSetting[DEFAULTS.length];
    private final KeySetting[] keys = new KeySetting[DEFAULTS.length];
    /** Pro Taste eigener Flankenzustand. */
    private final boolean[] down = new boolean[DEFAULTS.length];
    /** Mindestabstand zwischen zwei Absendungen. */
    private long lastSent;

    public ChatMacros() {
        super("macros", "Chat-Makros", "Eine Taste = eine Nachricht oder ein Befehl", Category.CHAT);
    }

    @Override public String icon() { return "bolt"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
            "\u00a77Taste belegen, Text eintragen \u2013 fertig.",
            "\u00a78Vorlagen: Solo, Doppel, 3v3v3v3, 4v4v4v4 (neue Runde), Party-Warp, gg.",
            "\u00a78Pro Tastendruck genau eine Nachricht (keine Automatik)."
        )));
        for (int i = 0; i < DEFAULTS.length; i++) {
            add(new SectionSetting("sec" + i, "Makro " + (i + 1)));
            texts[i] = new TextSetting("text" + i, "Text / Befehl", DEFAULTS[i]).maxLength(100);
            // Key 0 leaves the macro unbound, because onTick only reads codes above 0.
            keys[i] = new KeySetting("key" + i, "Taste", 0);
            add(texts[i]);
            add(keys[i]);
        }
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skips the start phase and ticks without a player, so nothing is sent outside a world.
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        for (int i = 0; i < keys.length; i++) {
            int code = keys[i].key();
            // A key counts as pressed only while the module is on, the key is bound, no screen is
            // open and the key is physically down.
            boolean now = ON.on() && code > 0 && mc.field_71462_r == null && Keyboard.isKeyDown(code);
            // The cooldown is shared by all macros. Example: macro 1 fires at t = 0, and macro 2
            // pressed at t = 600 is ignored. Because down is still updated, macro 2 will not fire
            // later while held, only after a release and a new press.
            if (now && !down[i] && System.currentTimeMillis() - lastSent > 1000L) {
                String text = texts[i].get() == null ? "" : texts[i].get().trim();
                // Empty or blank text sends nothing and does not start the cooldown.
                if (!text.isEmpty()) {
                    lastSent = System.currentTimeMillis();
                    // /play-Befehle für PlayAgain merken.
                    if (text.startsWith("/play")) PlayAgain.lastPlay = text;
                    mc.field_71439_g.func_71165_d(text);
                }
            }
            // Updated on every tick whether or not a message went out, which is what makes sending
            // edge-triggered.
            down[i] = now;
        }
    }

}
