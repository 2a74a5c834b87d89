/*
 * Draws a live wardrobe portrait of the local player's profile with the currently equipped
 * cosmetics. draw lazily builds a fake Avatar player in a dummy PortraitWorld and caches one
 * RenderPlayer plus cape layer for each arm model. It poses the model, then feeds a synthetic
 * RenderPlayerEvent.Post to each cosmetic module, the shop cosmetics and optionally a companion.
 * While drawing, the avatar sits in the thread-local CURRENT so that isAvatar lets cosmetic code
 * recognise the portrait. framingScale shrinks the portrait when large attachments are active.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.ModuleManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.profiler.Profiler;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldProviderSurface;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.SaveHandlerMP;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.client.event.RenderPlayerEvent;

/**
 * Live portrait of the player with the equipped cosmetics for the wardrobe.
 * <p>
 * The avatar currently being drawn is kept per thread.
 */
public final class EquippedCosmeticPreview {

    /**
     * Holds the avatar only for the duration of a draw; the previous value is restored afterwards,
     * so nested draws keep the outer avatar.
     */
    private static final ThreadLocal<AbstractClientPlayer> CURRENT = new ThreadLocal<>();
    private Avatar avatar;
    private RenderPlayer classic;
    private RenderPlayer slimRenderer;
    private PlacementCapeLayer classicCape;
    private PlacementCapeLayer slimCape;
    private int draws;

    /**
     * Identity comparison, so only the Avatar instance currently drawing on this thread matches.
     */
    static boolean isAvatar(EntityPlayer player) { return player != null && CURRENT.get() == player; }

    /** Scales the official body to make large active attachments fit in the same portrait plate. */
    public float framingScale() {
        SharedLook look = CosmeticView.enter(null);
        try (WardrobePreview.Scope ignored = WardrobePreview.equipped()) {
            // Checks run in order of size, so wings plus a hat give 0.70, a pet alone gives 0.76,
            // and nothing large gives 1.
            if (attachment("wings") || CosmeticView.flag(Wings.ON, Wings.ON.on())) return 0.70f;
            if (attachment("pets") || WardrobePreview.personalCompanion() || WardrobePreview.classicCompanion()) return 0.76f;
            return attachment("hats") || attachment("halo")
                    || CosmeticView.flag(Hats.ON, Hats.ON.on()) || CosmeticView.flag(Halo.ON, Halo.ON.on()) ? 0.82f : 1f;
        } finally { CosmeticView.leave(look); }
    }

    private static boolean attachment(String slot) {
        // Shop attachments first, then the models of the custom cosmetics.
        if (ShopItems.hasAttachment(ShopCosmetics.active(), slot)) return true;
        // Custom cosmetic models count only when the custom cosmetics setting is on in the current
        // view.
        if (!CosmeticView.flag(CustomCosmetics.ON, CustomCosmetics.ON.on())) return false;
        for (String name : CosmeticView.models()) {
            ShopItems item = ShopItems.get(CosmeticPurchases.model(name));
            if (item != null && item.slot.equals(slot)) return true;
        }
        return false;
    }

    public void draw(ResourceLocation skin, ResourceLocation officialCape, boolean slim,
                     float headYaw, float pitch, float time) {
        Minecraft mc = Minecraft.func_71410_x();
        // Built once with the session's game profile and reused on every later draw.
        if (avatar == null) avatar = new Avatar(new PortraitWorld(), mc.func_110432_I().func_148256_e());
        avatar.skin = skin;
        avatar.slim = slim;
        // time is in seconds and becomes ticks at 20 per second, so 1.5 seconds gives tick 30.
        avatar.field_70173_aa = (int) (time * 20);
        avatar.field_70122_E = true;
        avatar.field_70758_at = avatar.field_70759_as = headYaw;
        avatar.field_70127_C = avatar.field_70125_A = pitch;

        // One renderer and cape layer per arm model are created on first use and kept, so
        // switching between slim and classic reuses the earlier objects.
        RenderPlayer renderer = slim ? slimRenderer : classic;
        if (renderer == null) {
            renderer = new RenderPlayer(mc.func_175598_ae(), slim);
            if (slim) { slimRenderer = renderer; slimCape = new PlacementCapeLayer(renderer); }
            else { classic = renderer; classicCape = new PlacementCapeLayer(renderer); }
        }
        AbstractClientPlayer previous = CURRENT.get();
        SharedLook look = CosmeticView.enter(null);
        try (WardrobePreview.Scope ignored = WardrobePreview.equipped()) {
            CURRENT.set(avatar);
            // Pose the model once, then draw the cape layer if a cape is shown.
            avatar.cape = Capes.equippedPreviewTexture(officialCape);
            ModelPlayer capeModel = renderer.func_177087_b();
            // Both model flags are cleared before posing so that earlier state on the shared
            // renderer model does not leak into the portrait.
            capeModel.field_78091_s = false;
            capeModel.field_78117_n = false;
            capeModel.func_78087_a(0, 0, time * 20f, headYaw, pitch, 0.0625f, avatar);
            if (avatar.cape != null) {
                (slim ? slimCape : classicCape).func_177141_a(avatar, 0, 0f, 0, time * 20f, headYaw, pitch, 0.0625f);
            }
            GlStateManager.func_179094_E();
            try {
                // Lift and flip into the space the cosmetic renderers draw in.
                GlStateManager.func_179109_b(0, 1.5078125f, 0);
                GlStateManager.func_179152_a(1, -1, -1);
                // The synthetic event carries the avatar and renderer at the origin, and each
                // cosmetic module draws as if rendering that player.
                RenderPlayerEvent.Post event = new RenderPlayerEvent.Post(avatar, renderer, 0f, 0, 0, 0);
                ((Hats) ModuleManager.byId("hats")).onRender(event);
                ((Wings) ModuleManager.byId("wings")).onRender(event);
                ((Halo) ModuleManager.byId("halo")).onRender(event);
                ((BackItem) ModuleManager.byId("backsword")).onRender(event);
                ((Tail) ModuleManager.byId("tail")).onRender(event);
                ((Orbit) ModuleManager.byId("orbit")).onRender(event);
                ((Aura) ModuleManager.byId("aura")).onRender(event);
                ((CustomCosmetics) ModuleManager.byId("customcosmetics")).onRender(event);
                ShopCosmetics.renderEquipped(event);
                // Companion: the personal one, or the classic pet when no shop companion is equipped.
                boolean personal = WardrobePreview.personalCompanion();
                if (personal || (!ShopCosmetics.hasCompanion() && WardrobePreview.classicCompanion())) {
                    GlStateManager.func_179094_E();
                    try {
                        // Place the companion beside the avatar, then apply its saved placement.
                        GlStateManager.func_179109_b(-0.55f, 1.85f, -0.25f);
                        CosmeticPlacement.Values pet =
                                CosmeticPlacement.current(CosmeticPlacement.baseKey("pets"));
                        // The saved pet placement is applied on top of the fixed side offset, then
                        // its size scales all three axes equally.
                        GlStateManager.func_179137_b(pet.x, pet.y, pet.z);
                        GlStateManager.func_179139_a(pet.size, pet.size, pet.size);
                        if (personal) AscyIngame.draw(time);
                        else Pets.draw(WardrobePreview.companionIndex(), time);
                    } finally { GlStateManager.func_179121_F(); }
                }
                // Counted only when drawing reaches this point without throwing.
                draws++;
            } finally {
                GlStateManager.func_179121_F();
            }
        } finally {
            CosmeticView.leave(look);
            // Removes the value instead of setting null when there was no outer avatar, so the
            // thread-local does not keep an entry.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    private static final class Avatar extends AbstractClientPlayer {
        ResourceLocation skin;
        ResourceLocation cape;
        boolean slim;

        /**
         * Stands in for the player in the portrait. It returns whatever skin, cape and arm model
         * draw last set, and reports its model type as "slim" or "default".
         */
        Avatar(World world, GameProfile profile) { super(world, profile); func_70107_b(0, 0, 0); }
        @Override public ResourceLocation func_110306_p() { return skin; }
        @Override public ResourceLocation func_110303_q() { return cape; }
        @Override public String func_175154_l() { return slim ? "slim" : "default"; }
        @Override public boolean func_152122_n() { return true; }
        @Override public boolean func_175149_v() { return false; }
        @Override public boolean func_175148_a(EnumPlayerModelParts part) {
            // The cape part follows the cape setting; all other parts are shown.
            return part != EnumPlayerModelParts.CAPE || Capes.modelPartVisible();
        }
    }

    /**
     * A minimal client-side world that only exists so the Avatar can be constructed. It has no
     * chunk provider, reports no chunks as present and has a fixed spawn point at (0, 64, 0).
     */
    private static final class PortraitWorld extends World {
        PortraitWorld() {
            super(new SaveHandlerMP(), new WorldInfo(new WorldSettings(0, WorldSettings.GameType.SURVIVAL,
                    false, false, WorldType.field_77137_b), "Profile portrait"),
                    new WorldProviderSurface(), new Profiler(), true);
        }
        @Override protected IChunkProvider func_72970_h() { return null; }
        @Override protected boolean func_175680_a(int x, int z, boolean allowEmpty) { return false; }
        @Override public int func_152379_p() { return 2; }
        @Override public BlockPos func_175694_M() { return new BlockPos(0, 64, 0); }
    }
}
