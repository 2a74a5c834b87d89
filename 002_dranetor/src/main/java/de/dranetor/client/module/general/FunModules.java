/*
 * Blends emote poses into player rendering. Both model subclasses call pose after the normal angle
 * setup. pose picks one clip and time for the player, asks EmoteAnimation for a blend weight and
 * an 18-angle pose, and mixes that into the six limb renderers. EmoteModel then realigns its
 * overlay layers to the blended limbs, EmoteArmor only blends, and EmoteHeldItem skips drawing the
 * held item while Emotes.holdsProp reports a prop for the entity.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.module.Accessibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;

/**
 * Emote-fähige Teile des Spieler-Renderers: Spielermodell und Rüstung überblenden ihre Pose mit
 * dem Emote, das der Spieler gerade zeigt; das gehaltene Item entfällt, solange eine Requisite
 * die Hände belegt.
 */
public final class FunModules {
    private FunModules() {
    }

    /**
     * Überblendet Kopf, Körper, Arme und Beine mit der Emote-Pose. Drei Winkel je Teil, in der
     * Reihenfolge von {@link EmoteAnimation#sample}; Gewicht 1 ersetzt die Pose ganz.
     */
    static boolean pose(ModelBiped model, Entity entity) {
        // Non-players keep the vanilla pose; the false result tells EmoteModel to skip realigning
        // its layers.
        if (!(entity instanceof EntityPlayer)) return false;
        EntityPlayer player = (EntityPlayer) entity;
        // The reference comparison with field_71439_g marks the local player; only that player can
        // use the emote preview and the own Emotes clock, and other players depend on
        // SharedCosmetics.
        boolean self = player == Minecraft.func_71410_x().field_71439_g;
        boolean reduced = Accessibility.REDUCE_MOTION.on();
        int clip;
        float time;
        EmotePreview preview = self ? EmotePreview.current() : null;
        SharedCosmetics.Peer peer;
        // Time source as for the props: wardrobe preview, emote preview, own clock, or the age of
        // a peer's emote.
        if (WardrobePreview.emoteClip() >= 0) {
            // The wardrobe preview wins over every other source and is checked without looking at
            // self, so it applies to any player drawn while it is set.
            clip = WardrobePreview.emoteClip();
            time = WardrobePreview.emoteTime();
        } else if (preview != null) {
            clip = preview.clip;
            time = preview.time;
        } else if (self) {
            clip = Emotes.emote;
            time = Emotes.time();
        } else if ((peer = SharedCosmetics.peer(player)) != null) {
            // A peer is used only when SharedCosmetics knows one for this player; without it the
            // method returns false and the model keeps its own pose.
            clip = peer.clip;
            time = peer.age();
        } else return false;
        // A weight of 0 or less leaves the model untouched; between 0 and 1 the angles fade
        // between the vanilla pose and the emote, and 1 replaces the pose.
        float weight = EmoteAnimation.weight(clip, time, reduced);
        if (weight <= 0f) return false;
        // Allocated fresh on every call, so the model call and the armor call never share pose
        // values.
        float[] p = new float[18];
        EmoteAnimation.sample(clip, time, reduced, p);
        // The order must match the channel layout, because part i reads channels 3i, 3i+1 and 3i+2
        // of p.
        ModelRenderer[] parts = {model.field_78116_c, model.field_78115_e, model.field_178723_h,
                model.field_178724_i, model.field_178721_j, model.field_178722_k};
        for (int i = 0; i < parts.length; i++) {
            ModelRenderer part = parts[i];
            // Linear blend per angle. Example: weight 0.25, vanilla x angle 0.4 and emote angle
            // −1.6 give 0.4·0.75 + (−1.6)·0.25 = 0.3 − 0.4 = −0.1.
            part.field_78795_f = part.field_78795_f * (1 - weight) + p[i * 3] * weight;
            part.field_78796_g = part.field_78796_g * (1 - weight) + p[i * 3 + 1] * weight;
            part.field_78808_h = part.field_78808_h * (1 - weight) + p[i * 3 + 2] * weight;
        }
        // Runs after the blend, so field_178720_f is set from the final head angles.
        ModelBiped.func_178685_a(model.field_78116_c, model.field_178720_f);
        return true;
    }

    /** Spielermodell mit Emote-Pose; die Überzug-Ebenen folgen ihren Gliedern. */
    public static final class EmoteModel extends ModelPlayer {
        public EmoteModel(boolean slim) {
            super(0F, slim);
        }

        @Override
        public void func_78087_a(float walk, float amount, float age, float yaw, float pitch, float scale, Entity entity) {
            super.func_78087_a(walk, amount, age, yaw, pitch, scale, entity);
            // The layer calls run only after a blend and come after it, so each layer takes the
            // blended angles of its limb.
            if (!pose(this, entity)) return;
            func_178685_a(field_178724_i, field_178734_a);
            func_178685_a(field_178723_h, field_178732_b);
            func_178685_a(field_178722_k, field_178733_c);
            func_178685_a(field_178721_j, field_178731_d);
            func_178685_a(field_78115_e, field_178730_v);
        }
    }

    /** Rüstung, die der Emote-Pose folgt. */
    public static final class EmoteArmor extends ModelBiped {
        public EmoteArmor(float size) {
            super(size);
        }

        @Override
        public void func_78087_a(float walk, float amount, float age, float yaw, float pitch, float scale, Entity entity) {
            super.func_78087_a(walk, amount, age, yaw, pitch, scale, entity);
            // The return value is unused because EmoteArmor does nothing after the blend.
            pose(this, entity);
        }
    }

    /** Gehaltenes Item, ausgeblendet, solange eine Emote-Requisite die Hände belegt. */
    public static final class EmoteHeldItem extends LayerHeldItem {
        public EmoteHeldItem(RendererLivingEntity renderer) {
            super(renderer);
        }

        @Override
        public void func_177141_a(EntityLivingBase entity, float walk, float amount, float partialTicks, float age,
                float yaw, float pitch, float scale) {
            // Returning early draws no held item for this entity in this frame; the check runs
            // separately for every entity drawn.
            if (Emotes.holdsProp(entity)) return;
            super.func_177141_a(entity, walk, amount, partialTicks, age, yaw, pitch, scale);
        }
    }
}
