/*
 * Produces trail particles and footprint marks for the local player and for synced remote peers,
 * then draws them as textured quads. tick, run once per client tick, emits trail particles and
 * advances the footprint tracks held in this instance, and resets all of them when the world
 * changes or the player is absent. The END_EXTRACTION listener reads snapshots of that shared
 * state and turns them into camera-relative Sprites stored under SPRITES. The AFTER_ENTITIES
 * listener reads that list back and emits quads from CosmeticEffects.ATLAS, adding to the static
 * counters.
 */
package de.dranetor.modern.cosmetic;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.general.ModernCosmeticMeshBridge;
import de.dranetor.client.module.general.TrailPool;
import de.dranetor.modern.AscendClient;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3f;

/** Feature-based cosmetic subsystem covering local and remote presence. */
public final class WorldCosmetics {
    /**
     * Running totals that only ever grow here; renderedRemoteSprites is counted while sprites are
     * built, not when they are drawn.
     */
    public static long renderedSprites, renderedTrailSprites, renderedFootprints, renderedRemoteSprites;

    /**
     * center is relative to the camera position; right and up are edge vectors already scaled to
     * the sprite's size; footprint only selects which counter is bumped.
     */
    private record Sprite(int glyph, Vector3f center, Vector3f right, Vector3f up, int color, float alpha, boolean footprint) {}
    /**
     * Carries each frame's sprite list from extraction to the draw callback through the world
     * render state.
     */
    private static final RenderStateDataKey<List<Sprite>> SPRITES = RenderStateDataKey.create(() -> "Ascend trail/footprints");

    private final AscendClient client; private final ModernCosmeticMeshBridge.Trail trail=new ModernCosmeticMeshBridge.Trail(); private final FootprintTrack footprints=new FootprintTrack();
    private final ModernCosmeticMeshBridge.Trail remoteTrail=new ModernCosmeticMeshBridge.Trail();
    /**
     * Insertion order decides which peers' prints fill the 90-print cap first during extraction.
     */
    private final Map<UUID,FootprintTrack> remotePrints=new LinkedHashMap<>();
    /**
     * world is compared by identity to detect a world switch; sequence is shared by local and
     * remote emission and drives the deterministic jitter.
     */
    private Object world; private int tick, sequence;

    public WorldCosmetics(AscendClient client) {
        this.client = client;
        WorldRenderEvents.END_EXTRACTION.register((WorldRenderEvents.EndExtraction) context -> {
            // Without a camera position an empty list is stored, so the draw callback returns
            // early.
            var worldState = context.worldState(); var camera = worldState.field_63082; var sprites = new ArrayList<Sprite>(); if (camera != null && camera.field_63078 != null) {
                // Axes rotated by the camera rotation, so trail sprites always face the viewer.
                var right = new Vector3f(1, 0, 0).rotate(camera.field_63081); var upVector = new Vector3f(0, 1, 0).rotate(camera.field_63081);
                if (client.wardrobe().enabled("trail")) for (var particle : trail.snapshot()) {
                    // Size grows 12% per unit of age/20 and type 7 is larger; alpha fades in over
                    // age/20 up to 0.14 and fades out as life drops below 7, e.g. age/20=0.07 and
                    // life 3.5 give 0.5*0.5*0.78=0.195.
                    float age = particle.age()/20f, size = (particle.type()==7?.22f:.16f)*(1+age*.12f), alpha = smooth(age/.14f)*smooth(particle.life()/7f)*.78f;
                    // Particles drift upward by 0.12 per unit of age/20.
                    sprites.add(new Sprite(CosmeticEffects.glyph(CosmeticEffects.TRAIL_GLYPHS[particle.type()]), new Vector3f((float)(particle.x()-camera.field_63078.field_1352),(float)(particle.y()+age*.12-camera.field_63078.field_1351),(float)(particle.z()-camera.field_63078.field_1350)), new Vector3f(right).mul(size), new Vector3f(upVector).mul(size), particle.color(), alpha, false));
                }
                String style = client.wardrobe().variant("footprints", "style");
                if (client.wardrobe().enabled("footprints")) for (var print : footprints.snapshot()) {
                    double a = Math.toRadians(print.yaw());
                    // Regenbogen shifts hue by birth tick and the running tick, wrapped with %1;
                    // the default masks the theme accent down to RGB.
                    int color = switch(style) { case "Abdrücke" -> 0x2A2118; case "Schnee" -> 0xF4F8FF; case "Regenbogen" -> Color.HSBtoRGB((print.born()*.013f + tick/80f)%1, .8f, 1)&0xFFFFFF; default -> MenuTheme.acc&0xFFFFFF; };
                    // Full alpha until a print is 96 ticks old, then linear fade to zero at 160,
                    // e.g. 128 ticks gives 32/64=0.5, times 0.7 is 0.35; Abdrücke is capped lower
                    // at 0.45.
                    float alpha = Math.min(1f,(160-(tick-print.born()))/64f)*(style.equals("Abdrücke")?.45f:.7f);
                    // Flat quad on the XZ plane, 0.15 along the yaw direction and 0.22 across it.
                    sprites.add(new Sprite(CosmeticEffects.glyph("sole"), new Vector3f((float)(print.x()-camera.field_63078.field_1352),(float)(print.y()-camera.field_63078.field_1351),(float)(print.z()-camera.field_63078.field_1350)), new Vector3f((float)Math.cos(a)*.15f,0,(float)Math.sin(a)*.15f), new Vector3f(-(float)Math.sin(a)*.22f,0,(float)Math.cos(a)*.22f), color, alpha, true));
                }
                // Same gates tick uses before it feeds remote state.
                if (client.sync().isEnabled() && client.sync().show.on() && client.sync().effects.on() && !client.preferences().reducedMotion.on()) {
                    for (var particle : remoteTrail.snapshot()) {
                        float age=particle.age()/20f,size=(particle.type()==7?.22f:.16f)*(1+age*.12f),alpha=smooth(age/.14f)*smooth(particle.life()/7f)*.78f;
                        sprites.add(new Sprite(CosmeticEffects.glyph(CosmeticEffects.TRAIL_GLYPHS[particle.type()]), new Vector3f((float)(particle.x()-camera.field_63078.field_1352),(float)(particle.y()+age*.12-camera.field_63078.field_1351),(float)(particle.z()-camera.field_63078.field_1350)), new Vector3f(right).mul(size), new Vector3f(upVector).mul(size), particle.color(), alpha, false)); ++renderedRemoteSprites;
                    }
                    // printsEmitted caps remote footprints at 90 across all peers together.
                    int printsEmitted=0; for (var entry : remotePrints.entrySet()) {
                        // A peer missing from the live list is skipped but keeps its track; the
                        // fallback style Glühend takes the peer's accent color.
                        var peer=client.sync().peers().get(entry.getKey(),System.nanoTime()); if(peer==null) continue; String peerStyle=peer.look().text("footprints.style","Glühend");
                        for(var print:entry.getValue().snapshot()){ if(printsEmitted++>=90) break; double a=Math.toRadians(print.yaw()); int color=switch(peerStyle){case "Abdrücke"->0x2A2118;case "Schnee"->0xF4F8FF;case "Regenbogen"->Color.HSBtoRGB((print.born()*.013f+tick/80f)%1,.8f,1)&0xFFFFFF;default->peer.look().accent;}; float alpha=Math.min(1f,(160-(tick-print.born()))/64f)*.7f; sprites.add(new Sprite(CosmeticEffects.glyph("sole"), new Vector3f((float)(print.x()-camera.field_63078.field_1352),(float)(print.y()-camera.field_63078.field_1351),(float)(print.z()-camera.field_63078.field_1350)), new Vector3f((float)Math.cos(a)*.15f,0,(float)Math.sin(a)*.15f), new Vector3f(-(float)Math.sin(a)*.22f,0,(float)Math.cos(a)*.22f), color,alpha,true)); ++renderedRemoteSprites; }
                    }
                }
                // An immutable copy is stored so the draw pass cannot see later changes.
                worldState.setData(SPRITES, List.copyOf(sprites));
            } else worldState.setData(SPRITES, List.of());
        });
        WorldRenderEvents.AFTER_ENTITIES.register((WorldRenderEvents.AfterEntities) context -> {
            // Null when extraction stored nothing for this frame.
            var sprites = context.worldState().getData(SPRITES); if (sprites == null || sprites.isEmpty()) return;
            var consumer = context.consumers().method_73477(class_12249.method_76000(CosmeticEffects.ATLAS)); var pose = context.matrices().method_23760();
            // One quad per sprite, all written to the same atlas consumer.
            for (var sprite : sprites) { CosmeticEffects.quad(consumer, pose, sprite.glyph, sprite.center, sprite.right, sprite.up, sprite.color, sprite.alpha); if (sprite.footprint) renderedFootprints++; else renderedTrailSprites++; }
            renderedSprites += sprites.size();
        });
    }

    public void tick(class_310 mc) {
        // A new world object invalidates every stored position, so all tracks are emptied.
        if (world != mc.field_1687) { trail.clear(); footprints.clear(); remoteTrail.clear(); remotePrints.clear(); world = mc.field_1687; }
        class_746 player = mc.field_1724; if (player == null || mc.field_1687 == null || player.method_5767() || player.method_7325()) { trail.clear(); footprints.clear(); remoteTrail.clear(); remotePrints.clear(); return; }
        // When this returns true nothing advances and the tick counter holds, but nothing is
        // cleared either.
        if (mc.method_1493()) return;
        tick++; boolean reduced = client.preferences().reducedMotion.on(); var wardrobe = client.wardrobe();
        if (wardrobe.enabled("trail") && !reduced) {
            // Squared horizontal movement since the previous tick.
            trail.tick(); double dx=player.method_23317()-player.field_6038,dz=player.method_23321()-player.field_5989,d=dx*dx+dz*dz;
            // Emission only for steps between 0.03 and 4 blocks; type is the position of the
            // chosen variant's name in the trail slot.
            if(d>=.0009&&d<=16){ var slot=CosmeticCatalog.SLOTS.stream().filter(value->value.id().equals("trail")).findFirst().orElseThrow(); int type=slot.variants().stream().map(CosmeticCatalog.Variant::name).toList().indexOf(wardrobe.variant("trail","type"));
                // Each particle sits 0.6 of a step behind the player, pushed sideways along
                // (-dz,dx)/len; for k=3, side is (10/100-0.5)*0.35=-0.14 and height is
                // 0.12+22/100=0.34.
                var setting=mc.field_1690.method_42475().method_41753(); int amount=TrailPool.emission(setting.ordinal(),(int)wardrobe.trailAmount.value(),tick);
                // sideways offset and height jitter derived from the running sequence number
                for(int i=0;i<amount;i++){int k=sequence++;double side=((k*37%101)/100.0-.5)*.35,len=Math.sqrt(d);int color=type==5?Color.HSBtoRGB((k*.037f)%1,.4f,1):CosmeticEffects.TRAIL_COLORS[type];trail.add(player.method_23317()-dx*.6-dz/len*side,player.method_23318()+.12+(k*17%29)/100.0,player.method_23321()-dz*.6+dx/len*side,type,color,k);}
            }
        } else trail.clear();
        // Turning footprints off or enabling reduced motion empties the local track.
        if (wardrobe.enabled("footprints") && !reduced) footprints.tick(tick,player.method_23317(),player.method_5829().field_1322,player.method_23321(),player.method_36454(),player.method_24828(),player.method_5799(),player.method_5715()); else footprints.clear();
        if (client.sync().isEnabled() && client.sync().show.on() && client.sync().effects.on() && !reduced) {
            // Only peers found in the world, known to sync and passing method_6057 are processed
            // and recorded in active.
            remoteTrail.tick(); Set<UUID> active=new HashSet<>(); for(var peer:client.sync().peers().all(System.nanoTime())){ class_1657 actor=mc.field_1687.method_18470(peer.id()); if(actor==null||client.sync().peer(actor)==null||!player.method_6057(actor)) continue; active.add(peer.id());
                // Mirrors local emission, but an unknown type name (index -1) emits nothing and
                // the amount defaults to 2.
                if(peer.look().enabled("trail")){double dx=actor.method_23317()-actor.field_6038,dz=actor.method_23321()-actor.field_5989,d=dx*dx+dz*dz; if(d>=.0009&&d<=16){var slot=CosmeticCatalog.SLOTS.stream().filter(value->value.id().equals("trail")).findFirst().orElseThrow(); int type=slot.variants().stream().map(CosmeticCatalog.Variant::name).toList().indexOf(peer.look().text("trail.type",slot.initial())); if(type>=0){var setting=mc.field_1690.method_42475().method_41753(); int amount=TrailPool.emission(setting.ordinal(),(int)peer.look().number("trail.amount",2),tick); for(int i=0;i<amount;i++){int k=sequence++;double side=((k*37%101)/100.0-.5)*.35,len=Math.sqrt(d);int color=type==5?Color.HSBtoRGB((k*.037f)%1,.4f,1):CosmeticEffects.TRAIL_COLORS[type]; remoteTrail.add(actor.method_23317()-dx*.6-dz/len*side,actor.method_23318()+.12+(k*17%29)/100.0,actor.method_23321()-dz*.6+dx/len*side,type,color,k);}}}}
                // Tracks are created lazily per peer and dropped when that peer disables
                // footprints.
                if(peer.look().enabled("footprints")) remotePrints.computeIfAbsent(peer.id(),ignored->new FootprintTrack()).tick(tick,actor.method_23317(),actor.method_5829().field_1322,actor.method_23321(),actor.method_36454(),actor.method_24828(),actor.method_5799(),actor.method_5715()); else remotePrints.remove(peer.id());
            }
            // Tracks for peers not processed this tick are discarded.
            remotePrints.keySet().retainAll(active);
        } else { remoteTrail.clear(); remotePrints.clear(); }
    }

    /**
     * Clamps to 0..1 and applies smoothstep, e.g. 0.25 gives 0.0625*2.5=0.15625.
     */
    private static float smooth(float value){value=Math.max(0,Math.min(1,value));return value*value*(3-2*value);}
}
