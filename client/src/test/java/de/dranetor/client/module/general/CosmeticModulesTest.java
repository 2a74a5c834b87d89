/*
 * Checks cosmetics that react to input or files. The emote, spray and flex wheels open on a held
 * key, point() turns the wheel's pages and moves the mouse over an entry, and releasing the key
 * chooses it. Other tests cover a cape read from a PNG file and a photo saved in the background.
 * on() remembers the enabled module, and off() restores the screen, the field_71476_x field, the
 * player's movement input and the language so one test's changes do not reach the next.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.RadialMenu;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.ButtonSetting;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovementInput;
import net.minecraft.util.MovementInputFromOptions;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Cosmetics with jobs beyond drawing: the emote and spray wheels, an own cape picture, 3D photos. */
class CosmeticModulesTest {
    private final Minecraft mc = TestGame.get();
    private Module module;

    @AfterEach
    void off() {
        if (module != null) module.setEnabled(false);
        mc.func_147108_a(null);
        mc.field_71476_x = null;
        // Puts back input that follows the options, because the emote test replaces it with a
        // fixed MovementInput.
        mc.field_71439_g.field_71158_b = new MovementInputFromOptions(mc.field_71474_y);
        Lang.force(null);
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    /** Turns the wheel's pages until it draws the text, moves the mouse over it, then draws a frame. */
    private void point(String text) {
        String font = ClientModule.FONT_MENU.get();
        // Drawn entries are captured for the game's font only, so the menu font is switched while
        // searching; finally restores it even when the text is never found.
        ClientModule.FONT_MENU.set("Minecraft");
        try {
            // Searches up to 12 pages. After each page without the text, a right-arrow press and
            // release plus a tick move the wheel on.
            for (int page = 0; page < 12; page++, Keyboard.addEvent(Keyboard.KEY_RIGHT, '\0', true), Keyboard.addEvent(Keyboard.KEY_RIGHT, '\0', false), Console.run("tick"))
                for (String entry : Console.drawn("render")) {
                    int colon = entry.indexOf(": "), comma = entry.indexOf(',');
                    if (!entry.substring(colon + 2).equals(text)) continue;
                    ScaledResolution res = new ScaledResolution(mc);
                    // The mouse goes to the middle of the label horizontally and 4 pixels below
                    // its top.
                    int x = Integer.parseInt(entry.substring(0, comma)) + mc.field_71466_p.func_78256_a(text) / 2;
                    int y = Integer.parseInt(entry.substring(comma + 1, colon)) + 4;
                    // Button -1 with no press is a plain mouse move, so the wheel sees the pointer
                    // hover without a click; the tick and render let it mark the entry.
                    Mouse.addEvent(-1, false, x * mc.field_71443_c / res.func_78326_a(), mc.field_71440_d - 1 - y * mc.field_71440_d / res.func_78328_b(), 0);
                    Console.run("tick", "render");
                    return;
                }
            throw new AssertionError("not drawn: " + text);
        } finally {
            ClientModule.FONT_MENU.set(font);
        }
    }

    /** The game runs its loop (frames with the tasks handed to it and the due ticks) until the condition holds, at least a second. */
    private static void runGame(BooleanSupplier until) throws IOException {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs the loop for at least 1100 ms and at most 5000 ms. If the condition holds at 300
        // ms, the loop still runs until 1100 ms. If it never holds, the loop ends at 5000 ms
        // without failing, and the test's asserts then report the problem.
        for (long start = System.currentTimeMillis(), now = start; now - start < 5000 && (now - start < 1100 || !until.getAsBoolean());
                now = System.currentTimeMillis())
            mc.func_71411_J();
    }

    @Test
    void emoteWheelPlaysTheChosenEmoteUntilTheWalk() throws InterruptedException {
        Lang.force(false);
        on("emotes");
        // The option's previous value is saved: it must be 2 while the emote plays and back to
        // this value once walking ends it.
        int view = mc.field_71474_y.field_74320_O;
        Keyboard.addEvent(Keyboard.KEY_B, 'b', true);
        Console.run("tick");
        assertTrue(mc.field_71462_r instanceof RadialMenu, String.valueOf(mc.field_71462_r));
        point(Emotes.label(15));
        Keyboard.addEvent(Keyboard.KEY_B, 'b', false);
        Thread.sleep(100);
        Console.run("tick");
        assertTrue(Emotes.active());
        assertEquals(15, Emotes.emote);
        assertEquals(2, mc.field_71474_y.field_74320_O);
        Thread.sleep(350);
        // A fresh MovementInput with 1 in field_78900_b is the walk that ends the emote.
        mc.field_71439_g.field_71158_b = new MovementInput();
        mc.field_71439_g.field_71158_b.field_78900_b = 1F;
        Console.run("tick");
        assertFalse(Emotes.active());
        assertEquals(view, mc.field_71474_y.field_74320_O);
        // An emote of the shop stays locked without the purchase.
        Emotes.start(0);
        assertFalse(Emotes.active());
    }

    @Test
    void sprayPutsOwnPictureOnTheWall() throws Exception {
        Lang.force(false);
        Module m = on("sprays");
        File dir = new File(mc.field_71412_D, "config/ascend/sprays");
        dir.mkdirs();
        File png = new File(dir, "smiley.png");
        // A 16x16 transparent PNG under config/ascend/sprays shows up as a spray named smiley once
        // reload has run.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        BlockPos wall = new BlockPos(mc.field_71439_g.field_70165_t + 2, mc.field_71439_g.field_70163_u + 1, mc.field_71439_g.field_70161_v);
        try {
            Sprays.reload();
            // A block is placed two steps from the player and looked at, so the spray has a wall
            // to land on.
            mc.field_71441_e.func_175656_a(wall, Blocks.field_150348_b.func_176223_P());
            Console.run("look " + wall.func_177958_n() + " " + wall.func_177956_o() + " " + wall.func_177952_p());
            Keyboard.addEvent(Keyboard.KEY_N, 'n', true);
            Console.run("tick");
            assertTrue(mc.field_71462_r instanceof RadialMenu, String.valueOf(mc.field_71462_r));
            point("smiley");
            Keyboard.addEvent(Keyboard.KEY_N, 'n', false);
            Thread.sleep(100);
            Console.run("tick");
            assertEquals(1, Sprays.sharedDecals(new HashMap<>()).size());
            // The built-in sprays belong to the shop.
            Sprays.spray(0);
            // Spraying built-in spray 0 adds nothing, so the count stays at the one decal sprayed
            // from the wheel.
            assertEquals(1, Sprays.sharedDecals(new HashMap<>()).size());
        } finally {
            // Removes the block, clears the decals and the picture and reloads, so the smiley does
            // not stay listed for later tests.
            mc.field_71441_e.func_175698_g(wall);
            ((ButtonSetting) (Object) Console.setting(m, "clear")).press();
            png.delete();
            Sprays.reload();
        }
    }

    @Test
    void ownCapePictureBecomesThePlayersCape() throws Exception {
        Module m = on("capes");
        File dir = ClientConfig.dataFile("capes");
        dir.mkdirs();
        BufferedImage picture = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        // Marks a single pixel so the texture can be recognised.
        picture.setRGB(3, 4, 0xFF112233);
        File png = new File(dir, "mine.png");
        ImageIO.write(picture, "png", png);
        Console.setting(m, "design").set("Eigenes Bild");
        try {
            Console.run("tick");
            // The tab entry's cape is the player's cape.
            ResourceLocation cape = mc.field_71439_g.func_110303_q();
            DynamicTexture texture = (DynamicTexture) mc.func_110434_K().func_110581_b(cape);
            // The texture's pixels are stored row by row in an array 64 wide, so pixel (3, 4) is
            // at index 4 * 64 + 3 = 259.
            assertEquals(0xFF112233, texture.func_110565_c()[4 * 64 + 3]);
            m.setEnabled(false);
            Console.run("tick");
            // Switching the module off removes the cape on the next tick.
            assertNull(mc.field_71439_g.func_110303_q());
        } finally {
            // The design goes back to Navy even if an assert fails.
            Console.setting(m, "design").set("Navy");
            png.delete();
        }
    }

    @Test
    void spatialPhotoIsSavedAndShown() throws Exception {
        Module m = Console.module("spatialphotos");
        File dir = SpatialPhotos.directory();
        ((ButtonSetting) (Object) Console.setting(m, "capture")).press();
        // The photo is saved in the background, then the game thread shows it.
        runGame(() -> mc.field_71462_r instanceof de.dranetor.client.gui.SpatialPhotoScreen);
        // The assertion expects the photo directory to hold exactly the one new file with the
        // .ascfoto extension.
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0].endsWith(".ascfoto"));
        assertTrue(mc.field_71462_r instanceof de.dranetor.client.gui.SpatialPhotoScreen, String.valueOf(mc.field_71462_r));
    }

    @Test
    void flexItemComesOutOfTheWheelAndAnswersTheActionKey() throws InterruptedException {
        Lang.force(false);
        on("flex");
        Keyboard.addEvent(Keyboard.KEY_F, 'f', true);
        Console.run("tick");
        assertTrue(mc.field_71462_r instanceof RadialMenu, String.valueOf(mc.field_71462_r));
        // Chooses the catalog's first item, which shared() must then report by its id.
        point(FlexCatalog.ITEMS.get(0).name());
        Keyboard.addEvent(Keyboard.KEY_F, 'f', false);
        Thread.sleep(100);
        Console.run("tick");
        assertEquals(FlexCatalog.ITEMS.get(0).id, FlexItems.shared().get("id").getAsString());
        List<String> played = new ArrayList<>();
        // Unlike ConsoleRun.sounds, this listener has default priority and no result check, so it
        // counts every posted sound; the action key must cause exactly one.
        Object ear = new Object() {
            @SubscribeEvent
            public void heard(PlaySoundEvent e) {
                played.add(e.name);
            }
        };
        MinecraftForge.EVENT_BUS.register(ear);
        try {
            Keyboard.addEvent(Keyboard.KEY_L, 'l', true);
            Console.run("tick");
            Keyboard.addEvent(Keyboard.KEY_L, 'l', false);
            Console.run("tick");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ear);
            // Stops the flex item after the test so it does not carry into other tests.
            FlexItems.stop();
        }
        assertEquals(1, played.size(), played.toString());
    }
}
