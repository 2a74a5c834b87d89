/*
 * Supplies a patched widgets texture to the game as an extra resource pack. install reaches the
 * client's private default pack list by reflection and appends an instance. When the game asks
 * this pack for the vanilla widgets location, build reads that texture from the built-in pack,
 * paints the bundled button image over the button region and encodes the result as PNG. The bytes
 * are produced on the first request and then reused. A failure is remembered, so later requests
 * report the resource as missing and the ordinary texture stays in use.
 */
package de.dranetor.client.core;

import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Hängt eine gepatchte gui/widgets.png als Ressourcenpaket ein: Die Knopf-Region der Vanilla-Textur wird
 * durch die Ascend-Knöpfe ersetzt. Schlägt das Erzeugen fehl, bleiben die Standard-Knöpfe.
 */
public final class WidgetsPack implements IResourcePack {

    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    /**
     * PNG bytes of the patched texture; null until the first successful build, and still null
     * after a failure.
     */
    private static byte[] cached;
    /**
     * Set once any build step throws; from then on build returns null without trying again.
     */
    private static boolean failed;

    public static void install() {
        try {
            List<IResourcePack> packs =
                    ReflectionHelper.getPrivateValue(Minecraft.class, Minecraft.func_71410_x(),
                            "defaultResourcePacks", "field_110449_ao");
            packs.add(new WidgetsPack());
        } catch (RuntimeException ex) {
            BwLog.LOG.warn("Ascend-Knöpfe nicht eingehängt (Standard-Knöpfe bleiben): " + ex);
        }
    }

    /**
     * Synchronized, so two simultaneous first requests cannot both build; the second one finds the
     * cached bytes.
     */
    private static synchronized byte[] build() {
        if (cached != null || failed) return cached;
        try {
            IResourcePack vanilla = ReflectionHelper.getPrivateValue(Minecraft.class,
                    Minecraft.func_71410_x(), "mcDefaultResourcePack", "field_110450_ap");
            BufferedImage base;
            try (InputStream in = vanilla.func_110590_a(WIDGETS)) {
                base = ImageIO.read(in);
            }
            BufferedImage buttons;
            try (InputStream in = WidgetsPack.class
                    .getResourceAsStream("/assets/bwclient/textures/gui/ascend_buttons.png")) {
                buttons = ImageIO.read(in);
            }
            BufferedImage out = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = out.createGraphics();
            g.drawImage(base, 0, 0, null);
            // Ascend-Knöpfe in der Tasten-Region, Maßstab aus der Basis ableiten (256er-Raster).
            int scale = base.getWidth() / 256;
            // Src replaces the target pixels, alpha included, instead of blending, so transparent
            // parts of the buttons also clear the vanilla pixels underneath.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(buttons, 0, 46 * scale, 200 * scale, 60 * scale, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            cached = bytes.toByteArray();
        } catch (Exception ex) {
            failed = true;
            BwLog.LOG.warn("Ascend-Knöpfe nicht erzeugt: " + ex);
        }
        return cached;
    }

    @Override
    public InputStream func_110590_a(ResourceLocation loc) throws IOException {
        // Only the widgets location is served; any other location and a failed build both raise
        // FileNotFoundException, so the resource counts as absent in this pack.
        byte[] data = WIDGETS.equals(loc) ? build() : null;
        if (data == null) throw new FileNotFoundException(loc.toString());
        return new ByteArrayInputStream(data);
    }

    @Override
    public boolean func_110589_b(ResourceLocation loc) {
        // Asking whether the texture exists triggers the build, and the answer is yes only if the
        // build succeeded.
        return WIDGETS.equals(loc) && build() != null;
    }

    @Override
    public Set<String> func_110587_b() {
        // The pack serves only the minecraft domain.
        return Collections.singleton("minecraft");
    }

    @Override
    public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer ms, String key) throws IOException {
        // The pack provides no metadata sections.
        return null;
    }

    @Override
    public BufferedImage func_110586_a() throws IOException {
        return null;
    }

    @Override
    public String func_130077_b() {
        return "Ascend-Knöpfe";
    }
}
