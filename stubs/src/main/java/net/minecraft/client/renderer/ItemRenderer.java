// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.ItemRenderer: the first-person view of the held item or the arm,
// raised into view after a change of item, and the overlays of being in a block, in water or on fire, each announced by Forge's
// RenderBlockOverlayEvent (cancelled: not drawn). Drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemRenderer {
    private final Minecraft field_78455_a;
    /** The item in view and the hotbar slot it came from. */
    private ItemStack field_78453_b;
    private int field_78450_g = -1;
    /** How far the held item is raised into view, now and in the tick before (1 = fully). */
    private float field_78454_c = 1.0F, field_78451_d = 1.0F;

    public ItemRenderer(Minecraft mc) {
        this.field_78455_a = mc;
    }

    /** An item held by the entity, in the given view. */
    public void func_178099_a(EntityLivingBase entity, ItemStack stack, ItemCameraTransforms.TransformType transform) {
        if (stack != null) field_78455_a.func_175599_af().func_181564_a(stack, transform);
    }

    /** The held item in first person, or the bare arm. */
    public void func_78440_a(float partialTicks) {
        EntityPlayerSP player = field_78455_a.field_71439_g;
        if (player == null) return;
        if (field_78453_b != null) func_178099_a(player, field_78453_b, ItemCameraTransforms.TransformType.FIRST_PERSON);
        else if (!player.func_82150_aj()) func_178095_a(player, 1.0F - (field_78451_d + (field_78454_c - field_78451_d) * partialTicks), 0.0F);
    }

    /**
     * The equip and swing progress go unused here; the game positions the arm with them.
     */
    private void func_178095_a(AbstractClientPlayer player, float equipProgress, float swingProgress) {
        Render<AbstractClientPlayer> renderer = (Render<AbstractClientPlayer>) field_78455_a.func_175598_ae().func_78713_a(player);
        ((RenderPlayer) renderer).func_177138_b(player);
    }

    /** The overlays of the place the camera is in: inside a solid block, under water, on fire. */
    public void func_78447_b(float partialTicks) {
        EntityPlayerSP player = field_78455_a.field_71439_g;
        if (player == null) return;
        Material eyes = player.field_70170_p.func_180495_p(new BlockPos(player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v))
                .func_177230_c().func_149688_o();
        // The game shows this overlay when the player is inside an opaque block; here it follows
        // the block at eye level when that block's material blocks movement.
        if (eyes.func_76230_c()) MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent(RenderBlockOverlayEvent.OverlayType.BLOCK));
        if (player.func_175149_v()) return;
        if (eyes == Material.field_151586_h) MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent(RenderBlockOverlayEvent.OverlayType.WATER));
        if (player.func_70027_ad()) MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent(RenderBlockOverlayEvent.OverlayType.FIRE));
    }

    /** The tick: a changed held item drops out of view and the new one rises. */
    public void func_78441_a() {
        field_78451_d = field_78454_c;
        EntityPlayerSP player = field_78455_a.field_71439_g;
        ItemStack held = player == null ? null : player.field_71071_by.func_70448_g();
        boolean same = player != null && field_78450_g == player.field_71071_by.field_70461_c && held == field_78453_b;
        field_78454_c += Math.max(-0.4F, Math.min(0.4F, (same ? 1.0F : 0.0F) - field_78454_c));
        if (field_78454_c < 0.1F) {
            field_78453_b = held;
            field_78450_g = player == null ? -1 : player.field_71071_by.field_70461_c;
        }
    }
}
