/*
 * Each client tick, watches other players who are not teammates and announces one who turns
 * invisible within 1.5 seconds of last being seen. The alert goes out through chat, a HUD line
 * that lasts five seconds, and an optional sound. lastSeen keeps the last visible sighting per
 * player id, and reported stops a player from being announced twice while invisible. Both are
 * reset when the world object changes. The banner text and its end time are static, so the HUD
 * supplier reads what onTick last wrote.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Announces an enemy that turns invisible within 1.5 seconds of last being
 * in your line of sight, via chat, a HUD banner and an optional sound.
 */
public final class InvisNotice extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Warnton", true);

    /**
     * Last time each player was visible and passed Visibility.canSee with 40 as its argument.
     */
    private final Map<UUID, Long> lastSeen = new HashMap<>();
    private final Set<UUID> reported = new HashSet<>();
    private static String banner;
    private static long bannerUntil;
    private Object world;

    public InvisNotice() {
        super("invisnotice", "Unsichtbarkeits-Hinweis",
                "Meldet, wenn ein Gegner vor deinen Augen einen Unsichtbarkeitstrank trinkt",
                Category.KAMPF);
    }

    @Override public String icon() { return "eye"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND);
        addHud(new TextHud("invisnotice", "Unsichtbarkeits-Hinweis", 0.5f, 0.22f,
                () -> System.currentTimeMillis() < bannerUntil
                        ? Collections.singletonList(banner) : Collections.<String>emptyList(),
                () -> Collections.singletonList("§d⚠ §9Steve §7"
                        + ProModules.tr("ist unsichtbar geworden", "turned invisible")),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || !ON.on()
                || mc.field_71439_g == null || mc.field_71441_e == null) return;
        // A new world object clears both collections, so sightings from the previous world cannot
        // trigger reports.
        if (mc.field_71441_e != world) { world = mc.field_71441_e; lastSeen.clear(); reported.clear(); }
        long now = System.currentTimeMillis();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (!(p instanceof EntityOtherPlayerMP) || Bedwars.isTeammate(mc, p)) continue;
            UUID id = p.func_110124_au();
            // Turning visible again clears the report flag, so a later invisibility can be
            // announced again.
            if (!p.func_82150_aj()) { reported.remove(id); if (Visibility.canSee(mc, p, 40)) lastSeen.put(id, now); continue; }
            Long seen = lastSeen.get(id);
            // A player seen at 10 000 ms and invisible at 11 200 ms gives 1 200 < 1 500, so they
            // are reported and the banner lasts until 16 200 ms; on later ticks reported.add fails
            // and nothing repeats.
            if (seen != null && now - seen < 1500L && reported.add(id)) {
                char team = Bedwars.teamOf(mc.func_147114_u().func_175102_a(id));
                String name = Bedwars.teamColor(team) + p.func_70005_c_();
                banner = "§d⚠ " + name + " §7"
                        + ProModules.tr("ist unsichtbar geworden", "turned invisible");
                bannerUntil = now + 5000L;
                ProModules.chat(banner);
                if (SOUND.on()) mc.field_71439_g.func_85030_a("mob.endermen.portal", 0.8f, 1.4f);
            }
        }
    }
}
