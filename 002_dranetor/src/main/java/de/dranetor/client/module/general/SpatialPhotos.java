/*
 * Captures a local 3D moment around the player. snapshot walks a 17×17×17 block cube centred two
 * blocks above the player's block position, keeps blocks with a visible face, and records up to 16
 * nearby players with pose and skin into a SpatialPhotoData. capture takes that snapshot, writes
 * it under directory() on a daemon thread, and then, through mc.func_152344_a, either opens
 * SpatialPhotoScreen or shows a toast. The static saving flag is shared by capture and its worker,
 * so a new capture is refused while a save is pending. gallery and importPhoto reopen saved
 * .ascfoto files through SpatialPhotoScreen.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.ChoiceScreen;
import de.dranetor.client.gui.ImageEdits;
import de.dranetor.client.gui.LoadedSkinPixels;
import de.dranetor.client.gui.SpatialPhotoData;
import de.dranetor.client.gui.SpatialPhotoScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MathHelper;

public final class SpatialPhotos extends Module {
    /**
     * Set on the calling thread before the worker starts and cleared only inside tasks passed to
     * mc.func_152344_a, so capture ignores further presses until the pending save reports success
     * or an IOException.
     */
    private static boolean saving;

    public SpatialPhotos() {
        super("spatialphotos", "Interaktive 3D-Fotos",
                "Einen räumlichen Moment mit Skins und Spieler-Markierungen festhalten",
                Category.OPTIK);
    }

    @Override
    public void init() {
        add(new ButtonSetting("capture", "3D-Moment aufnehmen",
                SpatialPhotos::capture));
        add(new ButtonSetting("gallery", "3D-Fotos ansehen",
                SpatialPhotos::gallery));
        add(new ButtonSetting("import", "3D-Foto öffnen",
                SpatialPhotos::importPhoto));
        // The info text comes from a supplier, so Lang.tr picks German or English each time it is
        // read; the limits it states match the loop bounds and the 16-actor cap in snapshot.
        add(new InfoSetting("scope", "Lokale Momentaufnahme",
                () -> Collections.singletonList(Lang.tr(
                        "17×17×17 Blöcke und bis zu 16 Spieler. "
                                + "Aktuelles Texturenpaket; keine Blockinhalte, "
                                + "Partikel oder Zusatz-Cosmetics. "
                                + ".ascfoto lokal teilen.",
                        "17×17×17 blocks and up to 16 players. "
                                + "Current resource pack; no container "
                                + "contents, particles or additional "
                                + "cosmetics. Share .ascfoto locally."))).boxed());
    }

    /**
     * capture writes photos to screenshots/3d below mc.field_71412_D and gallery lists them from
     * there; the File is not created here, so callers must cope with it being missing.
     */
    public static File directory() {
        return new File(Minecraft.func_71410_x().field_71412_D,
                "screenshots/3d");
    }

    /**
     * Needs both mc.field_71439_g and mc.field_71441_e, otherwise it throws IllegalStateException.
     * Coordinates are stored relative to the player's block position, so the photo holds no
     * absolute world coordinates.
     */
    public static SpatialPhotoData snapshot() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null) {
            throw new IllegalStateException("World required");
        }
        SpatialPhotoData data = new SpatialPhotoData();
        BlockPos origin = mc.field_71439_g.func_180425_c();

        // x and z run from -8 to 8 and y from -6 to 10, 17 values each, so at most 4913 positions
        // are visited; the y range is shifted up by two, which the player filter below mirrors
        // with its -2.
        for (int x = -8;
             x <= 8; x++) {
            for (int y = -6; y <= 10; y++) {
                for (int z = -8;
                     z <= 8; z++) {
                    BlockPos pos = origin.func_177982_a(x, y, z);
                    // Positions for which func_175667_e is false are skipped before any state is
                    // read.
                    if (!mc.field_71441_e.func_175667_e(pos)) {
                        continue;
                    }
                    IBlockState state = mc.field_71441_e.func_180495_p(pos);
                    Block block = state.func_177230_c();
                    // Blocks whose material is Material.field_151579_a are never stored.
                    if (block.func_149688_o() == Material.field_151579_a) {
                        continue;
                    }
                    // Only blocks with at least one visible face are kept.
                    boolean exposed = !block.func_149662_c();
                    // A block whose func_149662_c is false is kept directly; otherwise it is kept
                    // only if at least one of its six neighbours reports false. Neighbour lookups
                    // may reach one block outside the cube, but this only affects the test, not
                    // what is stored.
                    if (!exposed) {
                        for (EnumFacing face : EnumFacing.values()) {
                            if (!mc.field_71441_e.func_180495_p(
                                    pos.func_177972_a(face)).func_177230_c()
                                    .func_149662_c()) {
                                exposed = true;
                                break;
                            }
                        }
                    }
                    if (exposed) {
                        // Each block is stored as cube-relative offsets plus the numeric id from
                        // Block.func_149682_b and the func_176201_c value of its state.
                        data.blocks.add(new SpatialPhotoData.Block(
                                x, y, z, Block.func_149682_b(block),
                                block.func_176201_c(state)));
                    }
                }
            }
        }

        for (Object raw : mc.field_71441_e.field_73010_i) {
            // The 16-actor check runs before any other test, so once sixteen players are recorded,
            // every later player in the list is skipped, even a nearer one.
            if (!(raw instanceof AbstractClientPlayer)
                    || data.actors.size() >= 16) {
                continue;
            }
            AbstractClientPlayer player = (AbstractClientPlayer) raw;
            // Players for which func_82150_aj is true are left out, as is anyone more than 8.5
            // blocks from the cube centre on any axis; with origin y 64, a player at y 74.4 gives
            // |74.4-64-2| = 8.4 and is kept, while y 74.6 gives 8.6 and is dropped.
            if (player.func_82150_aj()
                    || Math.abs(player.field_70165_t - origin.func_177958_n())
                                > 8.5
                    || Math.abs(player.field_70163_u
                                    - origin.func_177956_o() - 2)
                                > 8.5
                    || Math.abs(player.field_70161_v - origin.func_177952_p())
                                > 8.5) {
                continue;
            }
            // Falls back to the pixels for DefaultPlayerSkin.func_177335_a when the player's own
            // skin yields none; if neither is available, the player is omitted.
            BufferedImage image = LoadedSkinPixels.get(
                    player.func_110306_p());
            if (image == null) {
                image = LoadedSkinPixels.get(
                        DefaultPlayerSkin.func_177335_a());
            }
            if (image == null) {
                continue;
            }
            SpatialPhotoData.Actor actor = new SpatialPhotoData.Actor();
            // With StreamerPrivacy active or NameHider on, names become numbered placeholders in
            // recording order, so the third stored actor is "Player 3" in English.
            actor.name = StreamerPrivacy.active() || NameHider.ON.on()
                    ? Lang.tr("Spieler ", "Player ")
                        + (data.actors.size() + 1)
                    : player.func_70005_c_();
            // Offsets here subtract the plain origin, without the extra 2 used in the range test,
            // so actor.y lies between -6.5 and 10.5.
            actor.x = player.field_70165_t - origin.func_177958_n();
            actor.y = player.field_70163_u - origin.func_177956_o();
            actor.z = player.field_70161_v - origin.func_177952_p();
            actor.yaw = MathHelper.func_76142_g(
                    player.field_70761_aq);
            actor.pitch = player.field_70125_A;
            actor.swing = player.field_70754_ba;
            actor.amount = player.field_70721_aZ;
            // Only the exact string "slim" from func_175154_l selects the slim model flag.
            actor.slim = "slim".equals(player.func_175154_l());
            actor.sneak = player.func_70093_af();
            actor.skin = ImageEdits.copy(image);
            data.actors.add(actor);
        }
        // validate runs on the finished data before it is returned; any exception it throws
        // reaches the catch in capture.
        SpatialPhotoData.validate(data);
        return data;
    }

    /**
     * The snapshot is taken synchronously before the thread starts; only data.save runs on the
     * worker thread.
     */
    public static void capture() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns silently while a previous save is still pending, or when the player or the world
        // is missing.
        if (saving || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }
        final SpatialPhotoData data;
        try {
            data = snapshot();
        } catch (Exception failure) {
            // Any exception from snapshot ends in this toast. saving stays untouched, because it
            // has not been set yet.
            ToastHud.notice(Lang.tr(
                    "3D-Moment konnte nicht erfasst werden.",
                    "Could not capture 3D moment."), -4997167);
            return;
        }
        // Remembers the screen that was open at capture time. After saving, the result screen
        // opens only if that same screen object is still current; otherwise the user just gets a
        // toast with the file name.
        final GuiScreenHolder parent = new GuiScreenHolder(mc.field_71462_r);
        // Set before the thread starts, so a second press during the save is rejected by the check
        // above.
        saving = true;
        Thread worker = new Thread(() -> {
            try {
                final File file = data.save(directory());
                // Completion is handed to mc.func_152344_a, so the flag reset, the screen change
                // and the toast all happen there rather than on the worker thread.
                mc.func_152344_a(() -> {
                    saving = false;
                    if (mc.field_71462_r == parent.screen) {
                        mc.func_147108_a(new SpatialPhotoScreen(
                                parent.screen, file, data));
                    } else {
                        ToastHud.notice(Lang.tr("3D-Foto gespeichert: ",
                                "3D photo saved: ") + file.getName(),
                                -4997167);
                    }
                });
            } catch (IOException error) {
                // An IOException from data.save also clears saving, so a later capture can try
                // again.
                mc.func_152344_a(() -> {
                    saving = false;
                    ToastHud.notice(Lang.tr(
                            "3D-Foto konnte nicht gespeichert werden.",
                            "Could not save 3D photo."), -4997167);
                });
            }
        }, "Ascend-SpatialPhoto-Save");
        // Because the worker is a daemon, it does not keep the JVM alive if the game exits during
        // a save.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Wraps the screen reference for the worker's lambdas. The later comparison is by identity, so
     * a null screen at capture time matches a null current screen.
     */
    private static final class GuiScreenHolder {
        final GuiScreen screen;

        GuiScreenHolder(GuiScreen screen) {
            this.screen = screen;
        }
    }

    public static void gallery() {
        MenuOpener.openNextTick(new ChoiceScreen(Minecraft.func_71410_x().field_71462_r,
                Lang.tr("3D-Fotos", "3D photos"),
                Lang.tr("Ziehen: Kamera drehen · Mausrad: Abstand",
                        "Drag: orbit camera · Wheel: distance")) {

            @Override
            protected void collect() {
                // Only names ending in .ascfoto are listed. listFiles returns null when the
                // directory is missing or unreadable, which leaves the list empty.
                File[] files = SpatialPhotos.directory().listFiles(
                        (dir, name) -> name.endsWith(".ascfoto"));
                if (files == null) {
                    return;
                }
                // Sorted newest first: ascending by lastModified, then reversed.
                Arrays.sort(files, Comparator.comparingLong(
                        File::lastModified).reversed());
                for (final File file : files) {
                    // Each row captures its own file, and this refers to the ChoiceScreen, so a
                    // chosen photo opens with the gallery as its parent.
                    all.add(new Row(file.getName(),
                            Lang.tr("Lokale räumliche Momentaufnahme",
                                    "Local spatial snapshot"),
                            () -> SpatialPhotoScreen.open(this, file)));
                }
            }
        });
    }

    public static void importPhoto() {
        SpatialPhotoScreen.importFile(
                Minecraft.func_71410_x().field_71462_r);
    }
}
