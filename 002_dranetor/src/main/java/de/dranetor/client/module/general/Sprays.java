/*
 * Lets the player stamp images as flat decals on block faces and draws them every frame. A client
 * tick opens a radial wheel while the key is pressed, and the chosen index goes to spray, which
 * records a Spray at the crosshair hit and drops the oldest ones past the limit. Images live in
 * three parallel lists (names, images, textures) that reload rebuilds: the eight built-ins come
 * first, then PNGs from the sprays folder, and textures are uploaded only when first drawn. The
 * world render pass draws each stored spray as a textured quad in the plane of its face, and
 * sharedDecals turns the same list into JSON. The spray list and the remembered world are static
 * state, emptied on a world change, on reload or by the clear button.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Keyboard;

/**
 * Graffiti sprays.
 *
 * <p>Hold the spray-wheel key and a radial menu appears; choose an image and it
 * is painted onto the block you're looking at. The built-in images come from the
 * client's resources, with Java2D drawings as a fallback; custom PNGs are loaded
 * from {@code config/ascend/sprays}. Sprays are client-rendered on a flat quad
 * and can be shared with other Ascend players.</p>
 */
public final class Sprays extends Module {

    /** Dedicated key ({@code N}) for the spray wheel. */
    public static final KeyBinding KEY = new KeyBinding("Spray-Rad (halten)", Keyboard.KEY_N, "Ascend");

    /**
     * Hidden switch that backs the module's on/off state through bindEnabled; spray, onTick,
     * onRender and sharedDecals all check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Its value becomes the full edge length of a new quad in blocks, so 1.5 gives corners 0.75
     * from the centre.
     */
    static final SliderSetting SIZE = new SliderSetting("size", "Spray-Größe", 0.5, 3.0, 0.25, 1.5);
    /**
     * Cap on the spray list, enforced in spray() by dropping the oldest entries first.
     */
    static final SliderSetting MAX = new SliderSetting("max", "Maximal gleichzeitig", 1, 30, 1, 10);
    static final BoolSetting SOUND = new BoolSetting("sound", "Sprüh-Geräusch", true);

    /** One sprayed stencil. */
    static final class Spray {
        /**
         * The exact hit point on the face, not the block centre; the quad is centred here.
         */
        final net.minecraft.util.Vec3 center;
        final EnumFacing face;
        /**
         * The block that was hit. Its disappearance deletes the spray, and its neighbour on the
         * sprayed side supplies the lighting.
         */
        final net.minecraft.util.BlockPos block;
        /**
         * Index into names, images and textures; indices below 8 are always the built-ins.
         */
        final int image;
        /**
         * The player's yaw at spray time. It only turns floor and ceiling sprays, but it is shared
         * in every case.
         */
        final float yaw;
        /**
         * Copied from SIZE when the spray is made, so moving the slider later leaves existing
         * sprays unchanged.
         */
        final double size;
        final double ux, uy, uz, vx, vy, vz; // the quad's local axes

        Spray(net.minecraft.util.Vec3 center, EnumFacing face,
              net.minecraft.util.BlockPos block, int image, float yaw, double size) {
            this.center = center;
            this.face = face;
            this.block = block;
            this.image = image;
            this.yaw = yaw;
            this.size = size;
            // Two perpendicular axes in the wall plane; V maps up the wall.
            double r = Math.toRadians(yaw);
            // On walls U runs along the face and V is world up. UP and DOWN fall to the default
            // case, where both axes lie in the horizontal plane.
            switch (face) {
                case NORTH: ux = -1; uy = 0; uz = 0; vx = 0; vy = 1; vz = 0; break;
                case SOUTH: ux = 1;  uy = 0; uz = 0; vx = 0; vy = 1; vz = 0; break;
                case WEST:  ux = 0;  uy = 0; uz = 1; vx = 0; vy = 1; vz = 0; break;
                case EAST:  ux = 0;  uy = 0; uz = -1; vx = 0; vy = 1; vz = 0; break;
                default: // floor / ceiling — spin by the player's facing
                    // Worked example: yaw 0 gives U = (-1,0,0) and V = (0,0,1); yaw 90 gives U =
                    // (0,0,-1) and V = (-1,0,0), so the image's top points the way the player
                    // faced.
                    ux = -Math.cos(r); uy = 0; uz = -Math.sin(r);
                    vx = -Math.sin(r); vy = 0; vz = Math.cos(r);
            }
        }
    }

    /**
     * Sprays in creation order; index 0 is the oldest, which is what the MAX trimming removes.
     */
    private static final List<Spray> sprays = new ArrayList<Spray>();
    /**
     * Labels for the wheel, kept index-aligned with images and textures.
     */
    private static final List<String> names = new ArrayList<String>();
    private static final List<BufferedImage> images = new ArrayList<BufferedImage>();
    /**
     * One slot per image. A null slot means the image is not uploaded yet; texture() fills it on
     * demand.
     */
    private static final List<ResourceLocation> textures = new ArrayList<ResourceLocation>();
    /**
     * The last seen world, compared by identity in onTick to notice world changes.
     */
    private static Object world;

    public Sprays() {
        super("sprays", "Sprays", "N halten: Bild an die Wand sprühen, eigene PNGs möglich (mit Ascend-Spielern teilbar).",
                Category.KOSMETIK);
    }

    @Override public String icon() { return "palette"; }

    @Override
    public void init() {
        // Ties the module's toggle to the hidden ON setting so its state is saved like any other
        // setting.
        bindEnabled(ON::get, ON::set);
        add(SIZE.suffix(" Blöcke").desc("Wie groß das Bild an der Wand ist"));
        add(MAX.desc("Ältere Sprays verschwinden, wenn es mehr werden"));
        add(SOUND);
        add(new InfoSetting("own", "Eigene Sprays",
                () -> java.util.Arrays.asList("§7PNG-Bilder in den Ordner §fconfig/ascend/sprays §7legen,",
                        "§7dann 'Sprays neu laden'. Am besten quadratisch, z.B. 128×128.",
                        "§8Mit Ascend-Spielern teilbar; verschwinden beim Weltwechsel.")));
        add(new ButtonSetting("openFolder", "Ordner öffnen", () -> {
            File dir = folder();
            dir.mkdirs();
            // Desktop can throw when the platform cannot open folders, so the failure is only
            // logged.
            try { Desktop.getDesktop().open(dir); } catch (Exception e) {
                BwLog.LOG.warn("Spray-Ordner konnte nicht geöffnet werden", e);
            }
        }));
        add(new ButtonSetting("reload", "Sprays neu laden", Sprays::reload));
        add(new ButtonSetting("clear", "Alle Sprays entfernen", sprays::clear));
        // Registered after the settings exist, because the handlers read them.
        SafeEvents.register(this);
    }

    private static File folder() {
        // Resolved under the directory held by the client instance, so the path follows the game
        // folder, not the working directory.
        return new File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, "config/ascend/sprays");
    }

    /** (Re)builds the image list: built-in stencils first, then every PNG you dropped in. */
    public static void reload() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Previously registered textures are handed back to the texture manager before the lists
        // are cleared, since the same indices may soon mean different images.
        for (ResourceLocation r : textures) {
            if (r != null) mc.func_110434_K().func_147645_c(r);
        }
        textures.clear();
        images.clear();
        names.clear();
        // Built-ins always fill indices 0 to 7, which is why spray() and sharedDecals treat any
        // index below 8 as a built-in.
        for (int i = 0; i < BUILTIN.length; i++) {
            names.add(BUILTIN[i]);
            images.add(collectionImage(i));
        }
        File[] files = folder().listFiles();
        if (files != null) {
            // Sorting by path keeps the wheel order stable across reloads.
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".png")) continue;
                // The check runs before each add, so the total stays at 16: eight built-ins plus
                // at most eight custom PNGs.
                if (names.size() >= 16) break; // a full spray wheel
                try {
                    BufferedImage img = javax.imageio.ImageIO.read(f);
                    // ImageIO.read returns null for a file it cannot decode; such files are
                    // skipped without an entry.
                    if (img == null) continue;
                    // Drops the last four characters, the ".png" extension whatever its case, so
                    // "tag.PNG" shows as "tag".
                    names.add(f.getName().substring(0, f.getName().length() - 4));
                    images.add(img);
                } catch (Exception e) {
                    BwLog.LOG.warn("Spray konnte nicht geladen werden: " + f.getName(), e);
                }
            }
        }
        // Keeps textures the same length as images so texture() can call set on any valid index.
        for (int i = 0; i < images.size(); i++) textures.add(null); // uploaded lazily
        // Existing sprays are dropped because their image indices may now point at different
        // pictures.
        sprays.clear();
    }

    /**
     * A separate cache of built-in textures for shared decals. reload never clears it, as built-in
     * art does not change.
     */
    private static final ResourceLocation[] SHARED_BUILTIN = new ResourceLocation[8];

    /** Shared decals may only reference built-in spray art. */
    static ResourceLocation sharedTexture(int image) {
        if (image < 0 || image >= SHARED_BUILTIN.length) return null;
        if (SHARED_BUILTIN[image] == null) {
            // Uses a different name prefix from texture(), so both caches can hold the same art
            // side by side.
            SHARED_BUILTIN[image] = net.minecraft.client.Minecraft.func_71410_x()
                    .func_110434_K().func_110578_a("ascend_shared_spray_" + image,
                            new DynamicTexture(collectionImage(image)));
        }
        return SHARED_BUILTIN[image];
    }

    /** Uploads a stencil to a texture the first time it's needed. */
    static ResourceLocation texture(int image) {
        // Returns null before the first reload, because images is still empty; onRender then skips
        // the spray.
        if (image < 0 || image >= images.size()) return null;
        if (textures.get(image) == null) {
            textures.set(image, net.minecraft.client.Minecraft.func_71410_x().func_110434_K()
                    .func_110578_a("bwspray" + image, new DynamicTexture(images.get(image))));
        }
        return textures.get(image);
    }

    @SubscribeEvent
    public void onTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Runs once per tick, at the end phase, and only with a player and world present.
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END
                || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }
        // A new world object empties the list, since stored positions belong to the old world.
        if (mc.field_71441_e != world) { world = mc.field_71441_e; sprays.clear(); }
        // The wheel opens only when no other screen is showing. While the wheel itself is open
        // this also stops it from being opened again.
        if (!ON.on() || mc.field_71462_r != null || !KEY.func_151468_f()) {
            return;
        }
        // The first opening triggers the initial reload, so images load only after the key is
        // first used.
        if (names.isEmpty()) reload();
        // Works on a copy so the shop marker lands only on the wheel labels, not on names.
        java.util.List<String> labels = new java.util.ArrayList<String>(names);
        for (int i = 0; i < Math.min(BUILTIN.length, labels.size()); i++) {
            if (!CosmeticPurchases.allowed("classic-spray-" + i)) {
                labels.set(i, labels.get(i) + " · Shop");
            }
        }
        // The menu hands the chosen index to spray.
        mc.func_147108_a(new de.dranetor.client.gui.RadialMenu(KEY, "Sprays", labels, Sprays::spray));
    }

    /** Stamps the chosen stencil onto the block under the crosshair. */
    public static void spray(int image) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // The index is checked again because the lists may have changed since the wheel opened.
        if (!ON.on() || image < 0 || image >= images.size() || mc.field_71441_e == null) return;
        // Built-ins must pass the purchase check, which may refuse the spray; custom PNGs have no
        // such check.
        if (image < BUILTIN.length && !CosmeticPurchases.require("classic-spray-" + image)) return;
        MovingObjectPosition hit = mc.field_71476_x;
        // Rejected unless the crosshair is on a block whose hit point lies within 8 blocks of the
        // player's eye position.
        if (mc.field_71439_g == null || hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK
                || hit.field_72307_f.func_72438_d(mc.field_71439_g.func_174824_e(1f)) > 8) {
            mc.field_71456_v.func_110326_a(
                    de.dranetor.client.core.Lang.english() ? "§cAim at a block (max. 8 blocks away)"
                            : "§cZiel auf einen Block (max. 8 Blöcke entfernt)", false);
            return;
        }
        // Signals a change to the shared cosmetics before the new spray is added.
        SharedCosmetics.changed();
        // Example: with MAX at 10, the eleventh spray removes index 0, the oldest one, right after
        // being appended.
        sprays.add(new Spray(hit.field_72307_f, hit.field_178784_b, hit.func_178782_a(), image,
                mc.field_71439_g.field_70177_z, SIZE.value()));
        while (sprays.size() > MAX.value()) sprays.remove(0);
        if (SOUND.on()) {
            mc.field_71439_g.func_85030_a("random.fizz", 0.4f, 1.8f);
        }
    }

    static com.google.gson.JsonArray sharedDecals(
            java.util.Map<String, SharedImages.Bundle> previous) {
        com.google.gson.JsonArray decals = new com.google.gson.JsonArray();
        // While disabled, nothing is shared at all.
        if (!ON.on()) return decals;
        for (Spray spray : sprays) {
            com.google.gson.JsonObject d = new com.google.gson.JsonObject();
            d.addProperty("bx", spray.block.func_177958_n());
            d.addProperty("by", spray.block.func_177956_o());
            d.addProperty("bz", spray.block.func_177952_p());
            d.addProperty("face", spray.face.ordinal());
            d.addProperty("x", spray.center.field_72450_a);
            d.addProperty("y", spray.center.field_72448_b);
            d.addProperty("z", spray.center.field_72449_c);
            d.addProperty("yaw", spray.yaw);
            d.addProperty("size", spray.size);
            // Index 8 and above are custom images, which receivers cannot rebuild from an index.
            d.addProperty("image", spray.image < 8 ? spray.image : -1);
            if (spray.image >= 8 && spray.image < images.size()) {
                String key = "spray_" + spray.image;
                SharedImages.Bundle bundle = previous.get(key);
                // The bundle is compared by object identity, so it is rebuilt only when a reload
                // put a different image at that index.
                if (bundle == null || bundle.original != images.get(spray.image)) {
                    bundle = new SharedImages.Bundle(new BufferedImage[] {images.get(spray.image)});
                    previous.put(key, bundle);
                }
                d.addProperty("asset", "@" + key);
            } else d.addProperty("asset", "");
            decals.add(d);
        }
        return decals;
    }

    @SubscribeEvent
    public void onRender(net.minecraftforge.client.event.RenderWorldLastEvent e) {
        // The pass is skipped entirely while PovCapture asks for clean visuals.
        if (PovCapture.cleanVisuals()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        if (!ON.on() || sprays.isEmpty() || mc.field_71441_e == null) return;
        RenderManager rm = mc.func_175598_ae();

        GlStateManager.func_179094_E();
        // Translating by the negative render position lets sprays be drawn at plain world
        // coordinates.
        GlStateManager.func_179137_b(-rm.field_78730_l, -rm.field_78731_m, -rm.field_78728_n);
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179126_j();
        // With depth writes off and a negative polygon offset, decals win the depth test against
        // their own wall without hiding each other.
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179088_q();
        GlStateManager.func_179136_a(-3f, -3f);

        int drawn = 0;
        // Walks from the newest spray backwards, so remove(i) never shifts an entry still to be
        // visited.
        for (int i = sprays.size() - 1; i >= 0; i--) {
            Spray s = sprays.get(i);
            // Counted before the removal check, so removed sprays still use up a lift step. With
            // three sprays, the newest gets 0.002 and the oldest 0.006.
            drawn++;
            // Remove sprays whose wall is gone.
            if (mc.field_71441_e.func_175623_d(s.block)) { sprays.remove(i); continue; }
            ResourceLocation tex = texture(s.image);
            if (tex == null) continue;
            mc.func_110434_K().func_110577_a(tex);
            // Shade by the light in front of the wall, but never fully dark.
            float light = Math.max(0.35f, mc.field_71441_e.func_175724_o(s.block.func_177972_a(s.face)));
            GlStateManager.func_179131_c(light, light, light, 1f);
            // Each spray sits slightly further off the wall (0.002 blocks per index)
            // so overlapping sprays don't z-fight.
            draw(s, 0.002 * drawn);
        }

        // Undoes the state changes above in reverse order and resets the colour so later rendering
        // is unaffected.
        GlStateManager.func_179113_r();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }

    static void draw(Spray s, double lift) {
        // Half the edge length; each corner sits half along U and half along V from the centre.
        double half = s.size / 2.0;
        // The centre is pushed along the face's unit offset by the lift, off the wall towards the
        // viewer.
        double cx = s.center.field_72450_a + s.face.func_82601_c() * lift;
        double cy = s.center.field_72448_b + s.face.func_96559_d() * lift;
        double cz = s.center.field_72449_c + s.face.func_82599_e() * lift;

        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        // Corners in (U,V) wall coordinates, with texture coordinates.
        vertex(w, cx, cy, cz, s, -half, half, 0, 0);
        vertex(w, cx, cy, cz, s, -half, -half, 0, 1);
        vertex(w, cx, cy, cz, s, half, -half, 1, 1);
        vertex(w, cx, cy, cz, s, half, half, 1, 0);
        t.func_78381_a();
    }

    private static void vertex(WorldRenderer w, double cx, double cy, double cz,
                               Spray s, double u, double v, double tu, double tv) {
        // World position = centre + u·U + v·V, using the spray's axes.
        w.func_181662_b(cx + s.ux * u + s.vx * v,
                cy + s.uy * u + s.vy * v,
                cz + s.uz * u + s.vz * v).func_181673_a(tu, tv).func_181675_d();
    }

    // =====================================================================
    //  The built-in art: bundled PNGs, with bold Java2D drawings as a
    //  fallback when an image can't be loaded.
    // =====================================================================

    private static final String[] ART = {
            "gg", "herz", "smiley", "krone", "blitz", "stern", "totenkopf", "gl-hf"
    };

    private static BufferedImage collectionImage(int index) {
        // Try-with-resources closes the stream. A missing resource gives null, which falls through
        // to the drawn version.
        try (InputStream in = Sprays.class.getResourceAsStream("/assets/bwclient/textures/effects/spray-" + ART[index] + ".png")) {
            if (in != null) {
                BufferedImage image = javax.imageio.ImageIO.read(in);
                if (image != null) return image;
            }
        } catch (java.io.IOException exception) {
            BwLog.LOG.warn("Spray artwork unavailable", exception);
        }
        // Reached when the resource is missing, unreadable or fails with an IOException.
        return builtin(index);
    }

    /**
     * Same order and length as ART; index i names the art that collectionImage(i) loads.
     */
    private static final String[] BUILTIN =
            {"GG", "Herz", "Smiley", "Krone", "Blitz", "Stern", "Totenkopf", "GL HF"};

    private static BufferedImage builtin(int index) {
        // A 128-pixel ARGB canvas starts fully transparent, so only the drawn shape appears on the
        // wall. The coordinates below assume centre 64.
        final int n = 128;
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Index 7, and any other unmatched index, falls to the default case.
        switch (index) {
            case 0: // GG
                text(g, "GG", 64, new Color(0x22C55E), new Color(0xA3E635));
                break;
            case 1: { // heart
                Path2D h = new Path2D.Double();
                h.moveTo(64, 112);
                h.curveTo(10, 72, 8, 30, 38, 22);
                h.curveTo(52, 18, 62, 28, 64, 38);
                h.curveTo(66, 28, 76, 18, 90, 22);
                h.curveTo(120, 30, 118, 72, 64, 112);
                h.closePath();
                fillOutlined(g, h, new Color(0xEF4444), new Color(0xFCA5A5));
                break;
            }
            case 2: // smiley
                g.setColor(Color.BLACK);
                g.fillOval(10, 10, n - 20, n - 20);
                g.setColor(new Color(0xFACC15));
                g.fillOval(15, 15, n - 30, n - 30);
                g.setColor(Color.BLACK);
                g.fillOval(40, 40, 12, 18);
                g.fillOval(76, 40, 12, 18);
                g.drawArc(36, 50, 56, 44, 200, 140);
                break;
            case 3: { // crown
                Polygon crown = new Polygon(
                        new int[] {14, 14, 38, 64, 90, 114, 114},
                        new int[] {100, 36, 64, 24, 64, 36, 100}, 7);
                fillOutlined(g, crown, new Color(0xF59E0B), new Color(0xFDE68A));
                g.setColor(new Color(0xEF4444));
                g.fillOval(56, 70, 16, 16);
                break;
            }
            case 4: { // lightning
                Polygon bolt = new Polygon(
                        new int[] {72, 24, 58, 44, 104, 66, 84},
                        new int[] {6, 72, 72, 122, 50, 50, 6}, 7);
                fillOutlined(g, bolt, new Color(0xFACC15), new Color(0xFEF08A));
                break;
            }
            case 5: { // star
                Polygon star = new Polygon();
                // Ten points alternate between radius 58 and 24, 36 degrees apart, starting
                // straight up. y is subtracted because image y grows downward. i=0 gives (64,10);
                // i=1 gives (49,48).
                for (int i = 0; i < 10; i++) {
                    double r = (i % 2 == 0) ? 58 : 24;
                    double a = Math.PI / 2 + i * Math.PI / 5;
                    star.addPoint((int) (64 + Math.cos(a) * r), (int) (68 - Math.sin(a) * r));
                }
                fillOutlined(g, star, new Color(0x60A5FA), new Color(0xBFDBFE));
                break;
            }
            case 6: { // skull
                g.setColor(Color.BLACK);
                g.fillOval(18, 10, 92, 84);
                g.fillRoundRect(38, 70, 52, 46, 12, 12);
                g.setColor(new Color(0xF1F5F9));
                g.fillOval(23, 15, 82, 74);
                g.fillRoundRect(43, 70, 42, 41, 10, 10);
                g.setColor(Color.BLACK);
                g.fillOval(36, 42, 22, 24);
                g.fillOval(70, 42, 22, 24);
                g.fillPolygon(new int[] {64, 58, 70}, new int[] {70, 82, 82}, 3);
                // x runs through 52, 60, 68 and 76, giving four teeth.
                for (int x = 52; x <= 76; x += 8) g.fillRect(x, 96, 3, 15);
                break;
            }
            default: // GL HF
                text(g, "GL HF", 44, new Color(0xA855F7), new Color(0xEC4899));
                break;
        }
        g.dispose();
        return img;
    }

    /** Black outline + gradient fill — the graffiti look. */
    private static void fillOutlined(Graphics2D g, java.awt.Shape shape, Color a, Color b) {
        // The outline is drawn before the fill, so the fill covers its inner half and about 4
        // pixels of black stay outside the shape.
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shape);
        g.setPaint(new GradientPaint(0, 0, b, 0, 128, a));
        g.fill(shape);
    }

    private static void text(Graphics2D g, String s, int size, Color a, Color b) {
        java.awt.Font f = new java.awt.Font("SansSerif", java.awt.Font.BOLD | java.awt.Font.ITALIC, size);
        TextLayout tl = new TextLayout(s, f, g.getFontRenderContext());
        java.awt.geom.Rectangle2D bnd = tl.getBounds();
        // Centres the text horizontally using the bounds' width and x offset. Placing the baseline
        // half the bounds' height below 64 roughly centres glyphs that sit on the baseline.
        java.awt.Shape shape = tl.getOutline(java.awt.geom.AffineTransform.getTranslateInstance(
                64 - bnd.getWidth() / 2 - bnd.getX(), 64 + bnd.getHeight() / 2));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shape);
        // The gradient runs from b at y 30 to a at y 100; pixels outside that range take the end
        // colours.
        g.setPaint(new GradientPaint(0, 30, b, 0, 100, a));
        g.fill(shape);
    }
}
