/*
 * Replaces the cape texture on other players' tab-list entries with shared reward capes, and puts
 * the previous texture back once no cape is wanted. tick() does all the work on each call. It
 * first runs a restore loop over ORIGINALS and then an apply loop over the current player list.
 * ORIGINALS holds the texture to restore and APPLIED holds the texture this code last wrote. Both
 * maps are weakly keyed, so their entries disappear together with the player info.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Setzt geteilte Capes anderer Spieler über das Cape-Feld von NetworkPlayerInfo und stellt die ursprünglichen wieder her. */
final class RewardCapeSharing {
    /**
     * tick() tells its own write apart from a change made elsewhere by comparing the field to
     * APPLIED by identity.
     */
    private static final Map<NetworkPlayerInfo, ResourceLocation> ORIGINALS = new WeakHashMap<>();
    private static final Map<NetworkPlayerInfo, ResourceLocation> APPLIED = new WeakHashMap<>();
    private static Field field;

    /**
     * Returns the texture to show, or null. A cape from SharedCosmetics takes priority. The legacy
     * friends-list path only runs when tick's enabled flag is passed in as legacy. A player
     * missing from the map gets a null id, and capeFrames turns that into 0 and therefore null.
     */
    private static ResourceLocation desired(Minecraft mc, NetworkPlayerInfo info, boolean legacy, Map<String, String> capes) {
        if (!SharedCosmetics.SHOW.on() || mc.field_71441_e == null) return null;
        ResourceLocation texture = SharedCosmetics.cape(info.func_178845_a().getId());
        if (texture != null) return texture;
        // Ältere Clients: Cape-Kennung aus der Freundesliste.
        if (!legacy) return null;
        // Keys in the friends map are UUIDs with the hyphens removed.
        String id = capes.get(info.func_178845_a().getId().toString().replace("-", ""));
        // Bei reduzierter Bewegung bleibt das Cape auf dem ersten Frame.
        return RewardCosmetics.capeFrames(id) > 0 ? RewardCapes.texture(id, System.currentTimeMillis(), RewardEffects.motion()) : null;
    }

    static void tick(Minecraft mc, boolean enabled) {
        try {
            // Looked up once and then reused, trying the SRG name first and then the readable
            // name.
            if (field == null) field = ReflectionHelper.findField(NetworkPlayerInfo.class,
                    new String[] {"field_178862_f", "locationCape"});
            Map<String, String> capes = FriendsOnline.capes();
            // This loop runs before the handler check below, so capes are also restored after
            // leaving a server, when the handler is null.
            for (Iterator<Map.Entry<NetworkPlayerInfo, ResourceLocation>> iterator = ORIGINALS.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<NetworkPlayerInfo, ResourceLocation> entry = iterator.next();
                if (mc.func_147114_u() == null || !mc.func_147114_u().func_175106_d().contains(entry.getKey())
                        || desired(mc, entry.getKey(), enabled, capes) == null) {
                    // Ein fremder Wechsel wird respektiert.
                    if (field.get(entry.getKey()) == APPLIED.get(entry.getKey())) field.set(entry.getKey(), entry.getValue());
                    APPLIED.remove(entry.getKey());
                    iterator.remove();
                }
            }
            if (mc.func_147114_u() == null || mc.field_71439_g == null) return;
            for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
                // The local player's own entry is never changed.
                if (info.func_178845_a().getId().equals(mc.field_71439_g.func_110124_au())) continue;
                ResourceLocation texture = desired(mc, info, enabled, capes);
                if (texture == null) continue;
                if (!ORIGINALS.containsKey(info)) {
                    // Zuerst die Vanilla-Texturen laden, damit das ursprüngliche Cape gesichert wird.
                    info.func_178861_h();
                    ORIGINALS.put(info, (ResourceLocation) field.get(info));
                }
                ResourceLocation present = (ResourceLocation) field.get(info);
                // If the field no longer holds what was written last time, something else replaced
                // it, and that new value becomes the one to restore later.
                if (APPLIED.containsKey(info) && present != APPLIED.get(info)) ORIGINALS.put(info, present);
                // The animated texture changes to a different location on each frame, so the field
                // and APPLIED are rewritten on every call.
                field.set(info, texture);
                APPLIED.put(info, texture);
            }
        } catch (ReflectiveOperationException exception) { BwLog.LOG.warn("Freundes-Cape nicht gesetzt", exception); }
    }
}
