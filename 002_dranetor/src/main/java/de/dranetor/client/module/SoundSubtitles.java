/*
 * Turns selected game sounds into short on-screen lines with an arrow toward where each sound came
 * from. onSound matches a sound's name against a prefix table and drops sounds that are too close
 * or too far. It stores the label, horizontal offset and time in a shared list. lines() feeds the
 * HUD: it expires old rows and turns each stored offset and the player's current yaw into one of
 * eight arrows. Both methods lock that list while using it.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Wichtige Geräusch-Ereignisse als Text-Einblendung mit Richtungshinweis. */
public final class SoundSubtitles extends Module {

    /**
     * Hidden setting holding the on/off state; init binds it as the module's enabled flag, and
     * both onSound and the HUD check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Sound-Prefix → DE/EN-Text. */
    private static final Map<String, String[]> NAMES = new LinkedHashMap<String, String[]>();

    static {
        // The table is read in insertion order and the first matching prefix wins, so a longer
        // prefix must come before any shorter one it starts with; index 0 is the German text and
        // index 1 the English.
        NAMES.put("random.bow", new String[] { "Bogen-Schuss", "Bow shot" });
        NAMES.put("mob.ghast.fireball", new String[] { "Feuerball", "Fireball" });
        NAMES.put("game.tnt.primed", new String[] { "TNT gezündet", "TNT lit" });
        NAMES.put("random.fuse", new String[] { "TNT gezündet", "TNT lit" });
        NAMES.put("random.explode", new String[] { "Explosion", "Explosion" });
        NAMES.put("random.drink", new String[] { "Jemand trinkt", "Someone drinks" });
        NAMES.put("random.eat", new String[] { "Jemand isst", "Someone eats" });
        NAMES.put("dig.", new String[] { "Block abgebaut", "Block broken" });
        NAMES.put("random.anvil_land", new String[] { "Amboss", "Anvil" });
        NAMES.put("mob.enderdragon", new String[] { "Drache", "Dragon" });
        NAMES.put("mob.endermen.portal", new String[] { "Teleport (Perle)", "Teleport (pearl)" });
        NAMES.put("random.successful_hit", new String[] { "Pfeil-Treffer", "Arrow hit" });
    }

    /**
     * Each row holds the label, two Double offsets and a Long timestamp; lines() casts by
     * position, so the layout must match what onSound adds.
     */
    private static final List<Object[]> active = new ArrayList<Object[]>();
    // {text, dx, dz, time}

    public SoundSubtitles() {
        super("subtitles", "Sound-Untertitel", "Wichtige Geräusche als Text mit Richtungspfeil", Category.OPTIK);
    }

    @Override
    public String icon() {
        return "hud";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("info", "Hinweis",
                () -> Arrays.asList("§7Nur Geräusche, die du auch hören würdest (gleiche Reichweite).",
                        "§7Schritte werden absichtlich nicht angezeigt.")));
        // The HUD reads live text from lines(); the second supplier gives two fixed sample lines,
        // and ON::on ties the HUD to the module state.
        addHud(new TextHud("subtitles", "Sound-Untertitel", 0.85f, 0.75f, SoundSubtitles::lines,
                () -> Arrays.asList("§f↖ " + QolModules.tr("Bogen-Schuss", "Bow shot"),
                        "§f→ " + QolModules.tr("Block abgebaut", "Block broken")),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onSound(PlaySoundEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || e.name == null || e.sound == null || mc.field_71439_g == null)
            return;
        String label = null;
        for (Map.Entry<String, String[]> en : NAMES.entrySet())
            if (e.name.startsWith(en.getKey())) {
                label = Lang.english() ? en.getValue()[1] : en.getValue()[0];
                break;
            }
        if (label == null)
            return;
        double dx = e.sound.func_147649_g() - mc.field_71439_g.field_70165_t;
        double dz = e.sound.func_147651_i() - mc.field_71439_g.field_70161_v;
        double dy = e.sound.func_147654_h() - mc.field_71439_g.field_70163_u;
        // Distance uses all three axes, but only dx and dz are stored, since the arrow needs only
        // horizontal direction.
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: a block broken 20 blocks away is dropped (limit 12), while a bow shot at that
        // distance is kept (limit 32).
        if (dist < 1.5 || dist > (e.name.startsWith("dig.") ? 12 : 32))
            return;
        final String lbl = label;
        synchronized (active) {
            active.removeIf(row -> row[0].equals(lbl)); // gleicher Text => erneuern
            active.add(new Object[] { lbl, dx, dz, System.currentTimeMillis() });
            // New rows are appended, so removing index 0 drops the oldest row whenever more than
            // five are queued.
            while (active.size() > 5)
                active.remove(0);
        }
    }

    private static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        List<String> out = new ArrayList<String>();
        long now = System.currentTimeMillis();
        synchronized (active) {
            // Expiry happens here on read, not on a timer: rows older than 3 seconds go, and
            // younger rows are white for their first 1.5 seconds and gray after that.
            active.removeIf(row -> now - (Long) row[3] > 3000L);
            for (Object[] row : active) {
                double dx = (Double) row[1], dz = (Double) row[2];
                double target = Math.toDegrees(Math.atan2(-dx, dz)); // MC-Yaw
                double rel = MathHelper.func_76138_g(target - mc.field_71439_g.field_70177_z);
                String[] arrows = { "↑", "↗", "→", "↘", "↓", "↙", "←", "↖" };
                // Adding 360 and taking modulo 360 maps negative angles into 0..360 before picking
                // a 45-degree sector. Example: rel -30 gives 330, and 330/45 = 7.33 rounds to 7,
                // so ↖; rel 350 gives 7.78, which rounds to 8, and % 8 wraps it to ↑.
                String arrow = arrows[(int) Math.round(((rel + 360) % 360) / 45.0) % 8];
                String col = now - (Long) row[3] < 1500 ? "§f" : "§7";
                out.add(col + arrow + " " + row[0]);
            }
        }
        return out;
    }
}
