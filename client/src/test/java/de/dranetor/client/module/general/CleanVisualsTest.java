/*
 * Before each test a fresh join puts Steve in the tab list, and an EntityOtherPlayerMP built from
 * his tab entry's profile is placed five blocks along x from the player and added to the world as
 * entity 100. Tests enable modules through on(), which remembers the module so the AfterEach can
 * disable it and unforce the language. After all tests a plain rejoin leaves Steve out. The
 * modules are driven either by posting Forge render events directly or by console commands, and
 * the tests then read the drawn text, game options or entity fields.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The clean visuals (name tags, particles, hit tint, the looks) and the own name tag in F5; Steve stands five blocks away. */
class CleanVisualsTest {
    private final Minecraft mc = TestGame.get();
    private EntityOtherPlayerMP steve;
    private Module module;

    @BeforeEach
    void steve() {
        Console.run("join localhost Steve");
        steve = new EntityOtherPlayerMP(mc.field_71441_e, mc.func_147114_u().func_175104_a("Steve").func_178845_a());
        steve.func_70080_a(mc.field_71439_g.field_70165_t + 5, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, 0, 0);
        mc.field_71441_e.func_73027_a(100, steve);
    }

    @AfterEach
    void off() {
        // module stays null when a test never calls on(). Tests that enable modules another way
        // switch them back themselves.
        if (module != null) module.setEnabled(false);
        Lang.force(null);
    }

    @AfterAll
    static void alone() {
        Console.run("join localhost");
    }

    /**
     * Only the module from the latest call is kept, so a second call in one test would leave the
     * first module enabled after the test.
     */
    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    @Test
    void cleanNamesReplaceTheVanillaTag() {
        on("cleannames");
        RenderLivingEvent.Specials.Pre<EntityLivingBase> tag = new RenderLivingEvent.Specials.Pre<>(steve, (RenderPlayer) mc.func_175598_ae().func_78713_a(steve), 5, 0, 0);
        // Forge's post returns true when a listener cancelled the event. The assertion therefore
        // requires that the module stops the vanilla tag while its own tag with "Steve" is drawn.
        List<String> drawn = Console.drawn(() -> assertTrue(MinecraftForge.EVENT_BUS.post(tag)));
        assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": Steve")), drawn.toString());
    }

    @Test
    void fewParticlesLowersTheSettingUntilOff() {
        // The user's particle value is read before enabling, so the test can prove that disabling
        // gives exactly that value back.
        int own = mc.field_71474_y.field_74362_aa;
        on("fewparticles");
        Console.run("tick");
        assertEquals(1, mc.field_71474_y.field_74362_aa);
        module.setEnabled(false);
        assertEquals(own, mc.field_71474_y.field_74362_aa);
    }

    @Test
    void noHitTintHidesTheRedOnlyWhileDrawing() {
        on("nohittint");
        // The field holds 6 before drawing. Pre must set it to 0 and Post must restore 6, so the
        // value changes only for the length of the draw.
        steve.field_70737_aN = 6;
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<EntityLivingBase>(steve, (RenderPlayer) mc.func_175598_ae().func_78713_a(steve), 5, 0, 0));
        assertEquals(0, steve.field_70737_aN);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<EntityLivingBase>(steve, (RenderPlayer) mc.func_175598_ae().func_78713_a(steve), 5, 0, 0));
        assertEquals(6, steve.field_70737_aN);
    }

    @Test
    void minimalLookSwitchesItsModulesOn() {
        Lang.force(false);
        Module looks = Console.module("visuallooks");
        // The cast goes through Object because the compiler would reject a direct cast from the
        // type that setting returns.
        List<String> chat = Console.chat(() -> ((ButtonSetting) (Object) Console.setting(looks, "lookMinimal")).press());
        try {
            assertEquals(List.of("[Ascend] Look \u201eMinimal\u201c ist an: kaum Ablenkung, mehr FPS."), chat);
            for (String id : new String[] {"fewparticles", "noweather", "nofire", "nohurtcam", "nohittint", "calmsprint"})
                assertTrue(Console.module(id).isEnabled(), id);
        } finally {
            ((ButtonSetting) (Object) Console.setting(looks, "lookReset")).press();
            Console.setting(Console.module("fewparticles"), "level").set("Weniger");
        }
        assertFalse(Console.module("nohittint").isEnabled());
    }

    @Test
    void ownNameTagShowsInThirdPerson() {
        on("ownnametag");
        String name = mc.field_71439_g.func_70005_c_();
        try {
            // F5 turns the view: from behind, from the front, back to first person.
            for (int view : new int[] {1, 2, 0}) {
                Console.run("key F5");
                assertEquals(view, mc.field_71474_y.field_74320_O);
                List<String> drawn = Console.frame();
                assertEquals(view != 0, drawn.stream().anyMatch(t -> t.endsWith(": " + name)), drawn.toString());
            }
        } finally {
            // Restores view 0 even if a press failed halfway, so later tests render from the usual
            // view.
            mc.field_71474_y.field_74320_O = 0;
        }
    }
}
