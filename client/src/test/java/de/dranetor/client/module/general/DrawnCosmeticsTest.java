/*
 * Enables 27 drawn modules at once and drives three frames of the render path for the local player
 * and Steve, posting the Forge render events each module listens to. The test then checks that
 * every module is still enabled, since a listener that throws switches its module off. The finally
 * block disables the modules and restores the view option, the flag, the floor block and a world
 * without Steve.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/**
 * The modules whose job is only drawn (cosmetics on the player, trails, chunk and light grids, picture effects): on the game's
 * render path they take their part and keep running (a failing listener switches its module off). Steve stands beside you.
 */
class DrawnCosmeticsTest {
    @Test
    void drawnModulesRunThroughTheirRenderEvents() {
        Minecraft mc = TestGame.get();
        List<Module> modules = new ArrayList<>();
        for (String id : List.of("chunkborders", "lightoverlay", "skinrelief", "softshadow", "capes", "halo", "wings", "backsword", "swords",
                "tail", "orbit", "footprints", "hats", "pets", "aura", "trail", "itemview", "motionblur", "colorlook", "vignette", "bloom",
                "sunrays", "haze", "edgeblur", "sprintblur", "hitflash", "screenfx"))
            modules.add(Console.module(id));
        Console.run("join localhost Steve");
        EntityOtherPlayerMP steve = new EntityOtherPlayerMP(mc.field_71441_e, mc.func_147114_u().func_175104_a("Steve").func_178845_a());
        // Steve stands two blocks beside the spot the player starts on, so both players are drawn
        // near each other.
        steve.func_70080_a(2.5, 64, 0.5, 0, 0);
        mc.field_71441_e.func_73027_a(100, steve);
        BlockPos floor = new BlockPos(0, 63, 0);
        int view = mc.field_71474_y.field_74320_O;
        try {
            // A block under the player's start gives something to stand on for modules that draw
            // on or near the ground.
            mc.field_71441_e.func_175656_a(floor, Blocks.field_150348_b.func_176223_P());
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            // The previous value is saved in view and written back in finally.
            mc.field_71474_y.field_74320_O = 1;
            modules.forEach(m -> m.setEnabled(true));
            for (int frame = 0; frame < 3; frame++) {
                // The player moves 0.6 per frame (0.5, 1.1, 1.7), so modules that follow movement
                // see a change each frame.
                mc.field_71439_g.func_70080_a(0.5 + frame * 0.6, 64, 0.5, 0, 0);
                mc.field_71439_g.field_70122_E = true;
                Console.run("tick 2", "render");
                for (EntityPlayer p : List.of(mc.field_71439_g, steve)) {
                    RenderPlayer renderer = (RenderPlayer) mc.func_175598_ae().func_78713_a(p);
                    // Pre and Post events are posted by hand for both players, so per-player
                    // cosmetics run for the local player as well as for Steve.
                    MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, renderer, 1F, p.field_70165_t, p.field_70163_u, p.field_70161_v));
                    MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, renderer, 1F, p.field_70165_t, p.field_70163_u, p.field_70161_v));
                }
                MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(1F));
                mc.func_175597_ag().func_78440_a(1F);
            }
            // A module that is still enabled had no listener throw during the three frames.
            for (Module m : modules) assertTrue(m.isEnabled(), m.id + " failed on the render path");
        } finally {
            modules.forEach(m -> m.setEnabled(false));
            mc.field_71474_y.field_74320_O = view;
            mc.field_71439_g.field_70122_E = false;
            // The floor block is replaced again so later tests find the spot as it was.
            mc.field_71441_e.func_175656_a(floor, Blocks.field_150350_a.func_176223_P());
            Console.run("join localhost");
        }
    }
}
