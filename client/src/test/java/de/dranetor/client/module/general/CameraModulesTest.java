/*
 * Checks the view-changing modules in three ways: by posting Forge fog and render events directly,
 * by running console ticks and frames, and by reading back event fields, player fields or shader
 * uniforms. Each test switches a module on through on(), which remembers it so the AfterEach hook
 * can switch it off and reset the player values the tests touch. frame() stands in for one render
 * frame. At START a module may change player state for drawing, and at END the tests expect that
 * state back.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.init.Blocks;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modules that change the view through the game's render events, hooks and post chain: fog, hurt shake, sprint bobbing, night vision, knees, the look. */
class CameraModulesTest {
    private final Minecraft mc = TestGame.get();
    private final EntityPlayerSP player = mc.field_71439_g;
    /**
     * Last module turned on through on(); it stays null in a test that only enables modules
     * directly, and off() then skips it.
     */
    private Module module;

    @AfterEach
    void off() {
        // The player object is shared by every test in the class, so the values the tests set on
        // it are reset here.
        if (module != null) module.setEnabled(false);
        player.field_70737_aN = 0;
        player.func_70031_b(false);
        player.func_70674_bp();
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    /**
     * Partial ticks of 1 stand for a frame drawn at the end of a tick.
     */
    private static void frame(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(phase, 1F));
    }

    @Test
    void noFogClearsTheAirButNotWater() {
        on("nofog");
        EntityViewRenderEvent.FogDensity air = new EntityViewRenderEvent.FogDensity(player, Blocks.field_150350_a, 0.1F);
        // post returns true when a handler cancelled the event: for air the module cancels it and
        // sets density 0, while for water it leaves the event alone so the game's own fog stays.
        assertTrue(MinecraftForge.EVENT_BUS.post(air));
        assertEquals(0F, air.density);
        EntityViewRenderEvent.FogDensity water = new EntityViewRenderEvent.FogDensity(player, Blocks.field_150355_j, 0.1F);
        assertFalse(MinecraftForge.EVENT_BUS.post(water));
    }

    @Test
    void fogThinsAndColoursTheHorizon() {
        Module m = on("fog");
        // Choosing the "Abendrot" colour is what makes the red of 0.95 below; finally sets
        // "Normal" back so later tests see the default colour.
        Console.setting(m, "color").set("Abendrot");
        try {
            EntityViewRenderEvent.FogDensity density = new EntityViewRenderEvent.FogDensity(player, Blocks.field_150350_a, 0.1F);
            assertTrue(MinecraftForge.EVENT_BUS.post(density));
            // The density of 0.1 handed in comes back as 0.0035.
            assertEquals(0.0035F, density.density);
            EntityViewRenderEvent.FogColors colors = new EntityViewRenderEvent.FogColors(player, Blocks.field_150350_a, 0F, 0F, 0F);
            MinecraftForge.EVENT_BUS.post(colors);
            assertEquals(0.95F, colors.red);
            // Blind players keep the game's fog.
            player.func_70690_d(new PotionEffect(Potion.field_76440_q.field_76415_H, 100));
            assertFalse(MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.FogDensity(player, Blocks.field_150350_a, 0.1F)));
        } finally {
            Console.setting(m, "color").set("Normal");
        }
    }

    @Test
    void noHurtCamHidesTheHurtTimeForOneFrame() {
        on("nohurtcam");
        // A hurt value of 7 is zeroed at frame START and is 7 again at END, so the module hides it
        // only while the frame is drawn and the game's countdown keeps its value.
        player.field_70737_aN = 7;
        frame(TickEvent.Phase.START);
        assertEquals(0, player.field_70737_aN);
        frame(TickEvent.Phase.END);
        assertEquals(7, player.field_70737_aN);
    }

    @Test
    void calmSprintDampensTheBobbing() {
        on("calmsprint");
        player.func_70031_b(true);
        player.field_71109_bG = 1F;
        frame(TickEvent.Phase.START);
        // The value read between START and END must be below the 1 set above, and END must restore
        // exactly 1; the assertion message carries the measured value.
        float during = player.field_71109_bG;
        frame(TickEvent.Phase.END);
        assertTrue(during < 1F, String.valueOf(during));
        assertEquals(1F, player.field_71109_bG);
    }

    @Test
    void calmNightVisionFadesEvenly() {
        on("calmnightvision");
        player.func_70690_d(new PotionEffect(Potion.field_76439_r.field_76415_H, 101));
        // brightness is called directly with 0.2 and partial ticks 1: with the module on it gives
        // 0.5 for this effect, and with it off it hands back the 0.2 input unchanged.
        assertEquals(0.5F, CalmNightVision.brightness(0.2F, player, 1F));
        module.setEnabled(false);
        assertEquals(0.2F, CalmNightVision.brightness(0.2F, player, 1F));
    }

    @Test
    void jointAnimationsSplitLimbsOfTheRenderedPlayer() {
        on("jointanimations");
        ModelPlayer model = new ModelPlayer(0F, false);
        // Pre marks this player as the one being drawn, so render answers true for the model part
        // posed in between; after Post and a tick it answers false again.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, (RenderPlayer) mc.func_175598_ae().func_78713_a(player), 1F, 0, 0, 0));
        JointAnimations.pose(model, player, 0.5F, 1F);
        assertTrue(JointAnimations.render(model.field_178721_j, 0.0625F));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, (RenderPlayer) mc.func_175598_ae().func_78713_a(player), 1F, 0, 0, 0));
        Console.run("tick");
        assertFalse(JointAnimations.render(model.field_178721_j, 0.0625F));
    }

    @Test
    void colourLookPresetSetsItsSliders() {
        Module m = Console.module("colorlook");
        // colorlook is not switched on here: choosing a preset and ticking is enough to copy the
        // preset's values into its sliders.
        Console.run("tick");
        Console.setting(m, "lookPreset").set("Kino");
        try {
            Console.run("tick");
            assertEquals(90.0, Console.setting(m, "saturation").get());
            assertEquals(120.0, Console.setting(m, "contrast").get());
        } finally {
            // The preset goes back to "Eigener" and is ticked before the sliders are reset, so no
            // tick under "Kino" writes its values over the reset sliders.
            Console.setting(m, "lookPreset").set("Eigener");
            Console.run("tick");
            for (String id : new String[] {"saturation", "brightness", "contrast", "gamma", "warmth", "sharpen"}) Console.setting(m, id).reset();
        }
    }

    @Test
    void lookModulesSetTheUniformsOfTheirChain() {
        on("colorlook");
        Module bloom = Console.module("bloom");
        bloom.setEnabled(true);
        try {
            // A tick and a frame with both modules on are needed before the uniforms of the post
            // chain hold their values.
            Console.run("tick", "render");
            assertEquals(1.2F, uniform("Saturation"));
            assertEquals(0.4F, uniform("Bloom"));
        } finally {
            bloom.setEnabled(false);
            module.setEnabled(false);
            // Both modules are switched off and ticked here so the post chain of a later test no
            // longer carries their passes.
            Console.run("tick");
        }
    }

    /** The first value of the named uniform in the passes of the game's post chain, found as ImageFx finds it. */
    private float uniform(String name) {
        ShaderUniform u = Console.uniform(mc.field_71460_t.func_147706_e(), name);
        // A missing uniform fails with a named message rather than a NullPointerException on the
        // next line.
        if (u == null) throw new AssertionError(name + " is not in the post chain");
        // The uniform's private "values" array is read by reflection, and its first element is
        // returned.
        return ReflectionHelper.<float[], ShaderUniform>getPrivateValue(ShaderUniform.class, u, "values")[0];
    }
}
