/*
 * Module that puts a custom sky renderer, drawing the mix pack's night texture, on the overworld.
 * It does so only while the resource manager really resolves that texture from one of the two mix
 * packs and no shader pack is active. The tick handler rechecks on each world change and every 20
 * ticks after that, and installs the renderer only where the world has none. It removes the
 * renderer on world change, outside dimension 0, during a video render or when disabled.
 * activatePack enables a mix pack and copies v2 from the default launcher folder when it is not
 * installed.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.setting.BoolSetting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Zeigt den Nachthimmel aus dem Ascend-Dewier-Mix in der Oberwelt. */
final class ClipSky extends Module {
    private static final String MIX = "Ascend_Dewier_Mix.zip", MIX_V2 = "Ascend_Dewier_Mix_v2.zip";
    private static final ResourceLocation NIGHT = new ResourceLocation("minecraft:mcpatcher/sky/world0/sky2.png");
    private static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    private final IRenderHandler sky = new FilmWorld.PackSky(NIGHT);
    /**
     * installedWorld is the world last handed the renderer, so it can be cleared on a switch;
     * checkedWorld is the world whose result is cached in available.
     */
    private WorldClient installedWorld, checkedWorld;
    private int checkIn;
    private boolean available;

    ClipSky() {
        super("clipsky", "Galaxie-Himmel",
            "Zeigt den Nachthimmel aus Ascend Dewier Mix in der Oberwelt",
            Category.OPTIK);
    }

    @Override public void init() { bindEnabled(ON::get, ON::set); SafeEvents.register(this); }

    /** Aktiviert genau den Himmel, der anschließend auch tatsächlich geladen wird; ohne Eintrag bleibt die Vanilla-Fallback unberührt. */
    static boolean activatePack() {
        Minecraft mc = Minecraft.func_71410_x();
        List<String> installed = TexturePacks.installed();
        // Prefers v2 when it is listed or can be copied in; the copy is tried only when v2 is not
        // listed. Otherwise v1 is used, and with neither present the method returns false.
        String pack = installed.contains(MIX_V2) || importOriginalPack(mc) ? MIX_V2
            : installed.contains(MIX) ? MIX : null;
        if (pack == null) return false;
        if (!pack.equals(skySource(mc))) TexturePacks.setActive(pack, true);
        // Success means the texture now resolves from the chosen pack, not merely that the pack
        // was enabled.
        return pack.equals(skySource(mc));
    }

    /**
     * Finds the default game folder per OS (Application Support on macOS, %APPDATA% on Windows
     * when set, otherwise the home folder) and copies v2 into this client's resourcepacks. It
     * returns false when the source is missing or the copy throws, which also happens when the
     * destination already exists, since no replace option is passed.
     */
    private static boolean importOriginalPack(Minecraft mc) {
        Path home = Paths.get(System.getProperty("user.home"));
        String appData = System.getenv("APPDATA");
        Path vanilla = Util.func_110647_a() == Util.EnumOS.OSX ? home.resolve("Library/Application Support/minecraft")
                : Util.func_110647_a() == Util.EnumOS.WINDOWS && appData != null ? Paths.get(appData, ".minecraft")
                : home.resolve(".minecraft"), source = vanilla.resolve("resourcepacks").resolve(MIX_V2),
            destination = mc.field_71412_D.toPath().resolve("resourcepacks").resolve(MIX_V2);
        if (!Files.isRegularFile(source)) return false;
        try { Files.createDirectories(destination.getParent()); Files.copy(source, destination); return true; }
        catch (IOException e) { return false; }
    }

    /** Liefert nicht nur den Packnamen, sondern den wirklich im Resource-Manager aufgelösten Quellnamen. */
    private static String skySource(Minecraft mc) {
        // Returns "" at once when neither pack is active, and also when the lookup or the opening
        // of the stream throws.
        if (!TexturePacks.isActive(MIX) && !TexturePacks.isActive(MIX_V2)) return "";
        try {
            IResource resource = mc.func_110442_L().func_110536_a(NIGHT);
            try (InputStream stream = resource.func_110527_b()) {
                return resource.func_177240_d();
            }
        } catch (IOException e) { return ""; }
    }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = mc.field_71441_e;
        if (!ON.on() || world == null || world.field_73011_w.func_177502_q() != 0 || VideoRender.current() != null) {
            remove(world); checkedWorld = null; return;
        }
        // Example: after a check, checkIn is 20, and the twentieth later tick brings it to 0 and
        // triggers the next check.
        if (checkedWorld != world || --checkIn <= 0) {
            checkedWorld = world; checkIn = 20;
            String source = skySource(mc);
            // Needs the source to be one of the two packs and an empty shader pack name.
            available = (MIX.equals(source) || MIX_V2.equals(source)) && PovCapture.activeShaderPack().isEmpty();
        }
        if (installedWorld != world) { remove(installedWorld); installedWorld = world; }
        // An existing renderer from elsewhere is never replaced.
        if (!available) remove(world);
        else if (world.field_73011_w.getSkyRenderer() == null) world.field_73011_w.setSkyRenderer(sky);
    }

    /**
     * True only for the world checked last, and only while the toggle is on.
     */
    boolean hasSky(WorldClient world) { return ON.on() && checkedWorld == world && available; }

    /**
     * Clears the renderer only where it is this module's own instance, first on the previous world
     * and then on the given one, and always forgets installedWorld.
     */
    private void remove(WorldClient world) {
        if (installedWorld != null && installedWorld != world && installedWorld.field_73011_w.getSkyRenderer() == sky) {
            installedWorld.field_73011_w.setSkyRenderer(null);
        }
        if (world != null && world.field_73011_w.getSkyRenderer() == sky) world.field_73011_w.setSkyRenderer(null);
        installedWorld = null;
    }
}
