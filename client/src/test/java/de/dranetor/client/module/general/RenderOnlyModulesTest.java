/*
 * Enables seven drawing-only modules and builds a scene that gives each something to draw. The
 * player has low health and stands near an enemy it has just attacked. A stone block is looked at,
 * sneaking toggles between camera setups, and a dropped item is rendered. It then ticks, renders
 * and posts the render events by hand. A listener that throws switches its module off, so the
 * final check that every module is still enabled shows that none failed. The finally block undoes
 * each change to the player and the world.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/**
 * The modules whose job is only drawn (a crosshair, hit marker, red screen edge, block outline, camera glide, hit particles,
 * flat items): on the game's render path they take their part and keep running (a failing listener switches its module off).
 */
class RenderOnlyModulesTest {
    private final Minecraft mc = TestGame.get();

    @SuppressWarnings("unchecked")
    @Test
    void drawnModulesRunThroughTheirRenderEvents() {
        List<Module> modules = new ArrayList<>();
        for (String id : List.of("crosshair", "hitmarker", "lowhealth", "blockoutline", "smoothsneak", "particles", "itemphysics"))
            modules.add(Console.module(id));
        // Collects the overlay elements the game finished drawing. The game's crosshair must be
        // missing from this list.
        List<RenderGameOverlayEvent.ElementType> drawn = new ArrayList<>();
        Object eye = new Object() {
            @SubscribeEvent
            public void drawn(RenderGameOverlayEvent.Post e) {
                drawn.add(e.type);
            }
        };
        // A random UUID keeps this enemy distinct from any other player in the world.
        EntityOtherPlayerMP enemy = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Rival"));
        BlockPos below = new BlockPos(0, 63, 2);
        try {
            modules.forEach(m -> m.setEnabled(true));
            MinecraftForge.EVENT_BUS.register(eye);
            // Puts the player at 0.5, 64, 0.5, three blocks from the enemy and two from the stone
            // block.
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            // Health 4 gives the lowhealth module its case; the finally block sets 20 again.
            mc.field_71439_g.func_70606_j(4f);
            enemy.func_70080_a(0.5, 64, 3, 0, 0);
            // The enemy gets entity id 4713, which the finally block removes again.
            mc.field_71441_e.func_73027_a(4713, enemy);
            // The attack and the damage give the hit marker and hit particles an event to react
            // to.
            mc.field_71442_b.func_78764_a(mc.field_71439_g, enemy);
            enemy.func_70097_a(DamageSource.func_76365_a(mc.field_71439_g), 1);
            // Stone at (0, 63, 2) is what "look 0 63 2" aims at, so the block outline has a
            // target.
            mc.field_71441_e.func_175656_a(below, Blocks.field_150348_b.func_176223_P());
            Console.run("look 0 63 2", "tick", "render", "render");
            assertFalse(drawn.contains(RenderGameOverlayEvent.ElementType.CROSSHAIRS), "the own crosshair replaces the game's");
            // post returns true when a listener cancelled the event, meaning the module suppressed
            // the game's outline.
            assertTrue(MinecraftForge.EVENT_BUS.post(new DrawBlockHighlightEvent(mc.field_71476_x, 1f)), "the own block outline replaces the game's");
            // Sneak is on only in the middle pass (i == 1). Each camera setup therefore sees a
            // change, from standing to sneaking and back, for smoothsneak to glide through.
            for (int i = 0; i < 3; i++) {
                MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(1f));
                mc.field_71439_g.func_70095_a(i == 1);
                MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.CameraSetup(mc.field_71439_g, null, 0f, 10f, 0f));
            }
            // The renderer map's generic type does not match Render<Entity>, hence the cast
            // through Object.
            Render<Entity> items = (Render<Entity>) (Object) mc.func_175598_ae().entityRenderMap.get(EntityItem.class);
            // Drawing the dropped item directly runs the item renderer that itemphysics hooks.
            items.func_76986_a(new EntityItem(mc.field_71441_e, 0.5, 64, 1.5, new ItemStack(Items.field_151042_j)), 0, 0, 1, 0f, 1f);
            for (Module m : modules) assertTrue(m.isEnabled(), m.id + " failed on the render path");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(eye);
            modules.forEach(m -> m.setEnabled(false));
            // Removes the enemy, the stone, the targeted block, the sneak state and the low health
            // in turn.
            mc.field_71441_e.func_73028_b(4713);
            mc.field_71441_e.func_175698_g(below);
            mc.field_71476_x = null;
            mc.field_71439_g.func_70095_a(false);
            mc.field_71439_g.func_70606_j(20f);
        }
    }
}
