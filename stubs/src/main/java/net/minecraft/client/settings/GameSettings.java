// Stand-in for Minecraft 1.8.9's net.minecraft.client.settings.GameSettings: the game options and key bindings, held in fields; the
// key bindings are read from and written to options.txt in the game folder as "key_<description>:<code>" lines.
package net.minecraft.client.settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.network.play.client.C15PacketClientSettings;
import org.lwjgl.input.Keyboard;

public class GameSettings {
    public enum Options {
        RENDER_DISTANCE(16.0F),
        FRAMERATE_LIMIT(260.0F);

        private float valueMax;

        Options(float valueMax) { this.valueMax = valueMax; }

        public float func_148267_f() { return valueMax; }

        public void func_148263_a(float max) { valueMax = max; }
    }

    private final Set<EnumPlayerModelParts> modelParts = EnumSet.noneOf(EnumPlayerModelParts.class);
    private final Map<SoundCategory, Float> soundLevels = new HashMap<>();

    public List<String> field_151453_l = new ArrayList<>();
    public float field_74341_c = 0.5F;
    public boolean field_74338_d;
    public int field_151451_c = 12;
    public boolean field_74336_f = true;
    public boolean field_74337_g;
    public int field_74350_i = 120;
    public int field_74345_l = 2;
    public boolean field_74347_j = true;
    public int field_74348_k = 2;
    /**
     * Minecraft starts chat visibility at full; here it starts null until set.
     */
    public EntityPlayer.EnumChatVisibility field_74343_n;
    public boolean field_74353_u;
    public boolean field_74352_v = true;
    public boolean field_178881_t = true;
    public boolean field_181151_V = true;
    public float field_96691_E = 1.0F;
    public float field_96692_F = 1.0F;
    public float field_96693_G = 1.0F;
    public int field_151442_I = 4;
    public boolean field_74319_N;
    public int field_74320_O;
    public boolean field_74330_P;
    public boolean field_74326_T;
    public float field_74334_X = 70.0F;
    public float field_74333_Y;
    public int field_74335_Z;
    public int field_74362_aa;
    public String field_74363_ab = "en_US";

    public KeyBinding field_74351_w = new KeyBinding("key.forward", 17, "key.categories.movement");
    public KeyBinding field_74370_x = new KeyBinding("key.left", 30, "key.categories.movement");
    public KeyBinding field_74368_y = new KeyBinding("key.back", 31, "key.categories.movement");
    public KeyBinding field_74366_z = new KeyBinding("key.right", 32, "key.categories.movement");
    public KeyBinding field_74314_A = new KeyBinding("key.jump", 57, "key.categories.movement");
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", 42, "key.categories.movement");
    public KeyBinding field_151444_V = new KeyBinding("key.sprint", 29, "key.categories.movement");
    public KeyBinding field_74316_C = new KeyBinding("key.drop", 16, "key.categories.gameplay");
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    public KeyBinding field_74310_D = new KeyBinding("key.chat", 20, "key.categories.multiplayer");
    public KeyBinding field_74321_H = new KeyBinding("key.playerlist", 15, "key.categories.multiplayer");
    public KeyBinding field_74323_J = new KeyBinding("key.command", 53, "key.categories.multiplayer");
    public KeyBinding field_151447_Z = new KeyBinding("key.screenshot", 60, "key.categories.misc");
    public KeyBinding field_151457_aa = new KeyBinding("key.togglePerspective", 63, "key.categories.misc");
    public KeyBinding[] field_151456_ac = new KeyBinding[9];
    public KeyBinding[] field_74324_K;
    private final File optionsFile;

    public GameSettings(Minecraft mc, File gameDir) {
        // Minecraft raises this limit to 32 only on a 64-bit Java with a heap of about a gigabyte
        // or more, and sets the render distance to 8 on 32-bit Java; here both are fixed at 32 and
        // 12.
        GameSettings.Options.RENDER_DISTANCE.func_148263_a(32.0F);
        optionsFile = new File(gameDir, "options.txt");
        for (int i = 0; i < 9; i++)
            field_151456_ac[i] = new KeyBinding("key.hotbar." + (i + 1), 2 + i, "key.categories.inventory");
        field_74324_K = new KeyBinding[] { field_74312_F, field_74313_G, field_74351_w, field_74370_x, field_74368_y,
                field_74366_z, field_74314_A, field_74311_E, field_151444_V, field_74316_C, field_74310_D, field_74321_H, field_74323_J, field_151447_Z, field_151457_aa };
        KeyBinding[] all = new KeyBinding[field_74324_K.length + 9];
        System.arraycopy(field_74324_K, 0, all, 0, field_74324_K.length);
        System.arraycopy(field_151456_ac, 0, all, field_74324_K.length, 9);
        field_74324_K = all;
        func_74300_a();
    }

    /** Reads the key bindings' codes from options.txt; Forge calls it again after the mods' init for the keys they added. */
    public void func_74300_a() {
        if (!optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.lastIndexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                try {
                    for (KeyBinding binding : field_74324_K)
                        if (line.substring(4, colon).equals(binding.func_151464_g())) binding.func_151462_b(Integer.parseInt(line.substring(colon + 1).trim()));
                } catch (NumberFormatException e) {
                    System.err.println("Skipping bad option: " + line);
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load options: " + e);
        }
        KeyBinding.func_74508_b();
    }

    public static String func_74298_c(int keyCode) {
        // Minecraft translates mouse buttons through the key.mouseButton key and shows codes of
        // 256 and up as the upper-case character at code minus 256; here mouse buttons read
        // "Button N" and every other code goes to LWJGL's key name.
        return keyCode < 0 ? "Button " + (keyCode + 101) : Keyboard.getKeyName(keyCode);
    }

    public float func_151438_a(SoundCategory category) {
        return soundLevels.getOrDefault(category, 1.0F);
    }

    public Set<EnumPlayerModelParts> func_178876_d() { return modelParts; }

    public void func_178878_a(EnumPlayerModelParts part, boolean enabled) {
        // Minecraft then sends the settings to the server; this stub does not.
        if (enabled) modelParts.add(part);
        else modelParts.remove(part);
    }

    /** A key chosen in the controls: bound and saved. */
    public void func_151440_a(KeyBinding binding, int keyCode) {
        binding.func_151462_b(keyCode);
        func_74303_b();
    }

    /** Writes the key bindings to options.txt, keeping the file's other lines. */
    public void func_74303_b() {
        try {
            List<String> lines = new ArrayList<>();
            if (optionsFile.isFile())
                for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) if (!line.startsWith("key_")) lines.add(line);
            for (KeyBinding binding : field_74324_K) lines.add("key_" + binding.func_151464_g() + ":" + binding.func_151463_i());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }

    /** Tells the server of the joined game the settings it needs: language, render distance, chat, skin parts. */
    public void func_82879_c() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) return;
        int parts = 0;
        for (EnumPlayerModelParts part : modelParts) parts |= part.func_179327_a();
        // Minecraft passes its chat-colours option here; this stub always passes true.
        mc.field_71439_g.field_71174_a.func_147297_a(new C15PacketClientSettings(field_74363_ab, field_151451_c, field_74343_n, true, parts));
    }
}
