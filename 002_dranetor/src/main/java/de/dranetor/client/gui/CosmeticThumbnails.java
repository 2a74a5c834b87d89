/*
 * Renders cosmetic previews for wardrobe and shop cards and caches them as offscreen framebuffers
 * cropped to the painted area. Callers run beginFrame once per frame, then basic, model or shop
 * for each card. Those methods draw fixed icons or effect art for some items and otherwise look up
 * or create an Entry under a string key, which picture draws. picture either paints the model
 * straight through the Painter under a scissor or draws a cached image, creating at most two new
 * images per frame through render. The cache holds up to 64 entries in access order, and close
 * clears it when the player, skin, accent colors or resource reload count change.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.module.general.CosmeticPurchases;
import de.dranetor.client.module.general.EffectArt;
import de.dranetor.client.module.general.ShopItems;
import de.dranetor.client.module.general.Wardrobe;
import de.dranetor.client.module.general.WardrobePreview;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

final class CosmeticThumbnails implements AutoCloseable {
    /**
     * Callback that draws one look of a category into a square of side s at x, y; it serves both
     * the framebuffer pass and direct painting.
     */
    interface Painter { void paint(WardrobePreview look, String category, float x, float y, float s); }

    /**
     * LIMIT caps the cached entries; RESOLUTION is the side of every framebuffer in pixels.
     */
    private static final int LIMIT = 64, RESOLUTION = 192;
    /**
     * Static, so the reload listener is registered once for all instances, and each resource
     * reload bumps the shared counter.
     */
    private static boolean listening; private static int reload;
    private static final ResourceLocation[] EMOTES = {
            new ResourceLocation("bwclient", "textures/cosmetic-previews/gg-emote.png"),
            new ResourceLocation("bwclient", "textures/cosmetic-previews/wave-emote.png"),
            new ResourceLocation("bwclient", "textures/cosmetic-previews/victory-emote.png")};
    private final Painter painter; private final ResourceLocation[] emoteTextures = new ResourceLocation[EMOTES.length];
    /**
     * The third constructor argument true gives access order: each get moves an entry to the end,
     * so iteration starts at the least recently used entry, which add evicts.
     */
    private final LinkedHashMap<String, Entry> pictures = new LinkedHashMap<>(LIMIT, .75F, true);
    private final HudImageCache.State state = new HudImageCache.State();
    private final IntBuffer clip = BufferUtils.createIntBuffer(4);
    /**
     * Readback buffer of 192 * 192 * 4 = 147456 RGBA bytes, reused for every render.
     */
    private final ByteBuffer pixels = BufferUtils.createByteBuffer(RESOLUTION * RESOLUTION * 4);
    /**
     * player, skin, palette and seenReload hold the state the cache was built for; generated
     * counts the images created in the current frame.
     */
    private ResourceLocation skin; private Object player; private int palette, seenReload, generated;
    /**
     * failed is set when a render throws and sends picture to direct painting.
     */
    private boolean failed; private long renders;

    private static final class Entry {
        final WardrobePreview look; final String category;
        /**
         * Crop square inside the framebuffer as left, bottom and side in pixels; by default it
         * covers the whole image.
         */
        Framebuffer image; int left, bottom, extent = RESOLUTION;
        Entry(WardrobePreview look, String category) { this.look = look.forThumbnail(); this.category = category; }
    }

    CosmeticThumbnails(Painter painter) { this.painter = painter; }

    void beginFrame() {
        // Resets the budget of two new images per frame.
        Minecraft mc = Minecraft.func_71410_x(); generated = 0;
        if (!listening && mc.func_110442_L() instanceof IReloadableResourceManager) {
            listening = true; ((IReloadableResourceManager) mc.func_110442_L()).func_110542_a(manager -> reload++);
        }
        ResourceLocation current = mc.field_71439_g == null ? null : mc.field_71439_g.func_110306_p();
        // Hashes both accent colors into one int, so changing either one normally changes palette.
        int colors = 31 * Theme.accent() + Theme.accent2();
        // The player is compared by identity; any change closes every cached image and emote
        // texture, so they are rebuilt with the current skin and colors.
        if (player != mc.field_71439_g || !Objects.equals(skin, current) || palette != colors || seenReload != reload) {
            close(); player = mc.field_71439_g; skin = current; palette = colors; seenReload = reload;
        }
    }

    void basic(Wardrobe.Slot slot, int choice, float x, float y, float size) {
        // A negative choice means nothing is selected and shows a dash.
        if (choice < 0) { Render.centered("-", x + size / 2, y + size / 2 - 4, 0xFFB3BFD1); return; }
        // Trail, footprints and aura slots can use effect art, except the aura slot titled
        // Aura-Farbe; every other slot goes straight to a model picture.
        String effectKind = slot.moduleId.equals("trail") ? "trail-"
                : slot.moduleId.equals("footprints") ? "footprints-"
                : slot.moduleId.equals("aura") && !slot.title.equals("Aura-Farbe") ? "aura-" : null;
        if (effectKind != null) {
            // The key joins the kind with the slugged option name, so option Schnee in the trail
            // slot looks up trail-schnee.
            int index = EffectArt.index(effectKind + slug(slot.options()[choice]));
            // A missing effect art entry (negative index) falls through to a cached model picture.
            if (index >= 0) { EffectArt.draw(index, x + size / 2, y + size / 2, size - 3, size - 3, Render.alpha, 0x00FFFFFF); return; }
        }
        // The key depends on slot title and choice, and aura choices from 5 upward use the
        // aura-body category.
        String key = "basic:" + slot.title + ":" + choice; Entry entry = pictures.get(key);
        if (entry == null) entry = add(key, new Entry(WardrobePreview.basic(slot, choice),
                slot.moduleId.equals("aura") && choice >= 5 ? "aura-body" : slot.moduleId));
        picture(entry, x, y, size);
    }

    void model(String name, float x, float y, float size) {
        String key = "model:" + name; Entry entry = pictures.get(key);
        if (entry == null) {
            // Checks run in order, so a name containing both cape and hut counts as backsword;
            // names matching none use model.
            String normalized = name.toLowerCase(Locale.ROOT), category = normalized.contains("fluegel")
                    || normalized.contains("cape") || normalized.contains("kurier") || normalized.contains("ruecken")
                    || normalized.contains("schwert") || normalized.contains("windschal") ? "backsword"
                    : normalized.contains("hut") || normalized.contains("krone") || normalized.contains("helm")
                    || normalized.contains("headset") || normalized.contains("maske") || normalized.contains("bean") ? "hats"
                    : normalized.contains("halo") || normalized.contains("reif") ? "halo" : "model";
            entry = add(key, new Entry(WardrobePreview.model(name), category));
        }
        picture(entry, x, y, size);
    }

    void shop(ShopItems item, float x, float y, float size) {
        // Body aura items reuse the first aura slot's basic preview; with no aura slot the item
        // falls through to the checks below.
        if (item.bodyAura() >= 0) {
            for (Wardrobe.Slot slot : Wardrobe.slots()) if (slot.moduleId.equals("aura")) { basic(slot, item.bodyAura(), x, y, size); return; }
        }
        // Legacy items draw a fixed PNG named after the item id, in a band 80% of the card tall
        // starting 10% down.
        if (CosmeticPurchases.legacy(item.id)) {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(new ResourceLocation("bwclient", "textures/cosmetic-previews/" + item.id + ".png"));
            GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179131_c(1, 1, 1, Render.alpha);
            Gui.func_146110_a((int) x, (int) (y + size * .1F), 0, 0, (int) size, (int) (size * .8F), size, size * .8F);
            GlStateManager.func_179131_c(1, 1, 1, 1); return;
        }
        if (item.emote >= 0) {
            // Any emote id other than gg-emote or wave-emote uses the third texture.
            int index = item.id.equals("gg-emote") ? 0 : item.id.equals("wave-emote") ? 1 : 2; bindEmote(index);
            GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179131_c(1, 1, 1, Render.alpha);
            Gui.func_146110_a((int) x, (int) y, 0, 0, (int) size, (int) size, size, size); GlStateManager.func_179131_c(1, 1, 1, 1); return;
        }
        // A few shop ids are drawn from fixed art instead of a model: three sparks climbing
        // diagonally, two offset soles, or a framed Aa sample.
        if (item.id.equals("star-trail")) {
            for (int i = 0; i < 3; i++) EffectArt.draw(EffectArt.glyph("spark"), x + size * (.25F + i * .25F), y + size * (.68F - i * .18F),
                    size * .42F, size * .42F, Render.alpha, 0x00FFDC92); return;
        }
        if (item.id.equals("moon-steps")) {
            EffectArt.draw(EffectArt.glyph("sole"), x + size * .32F, y + size * .65F, size * .42F, size * .58F, Render.alpha, 0x00A7F1F4);
            EffectArt.draw(EffectArt.glyph("sole"), x + size * .68F, y + size * .35F, size * .42F, size * .58F, Render.alpha, 0x00CBB5FF); return;
        }
        if (item.id.equals("aurora-frame")) {
            float top = y + size * .3F, height = size * .4F; Render.rect(x + 2, top, size - 4, height, 0xCF101925);
            Render.rect(x + 2, top, size - 4, 2, 0xFF7FD8FF); Render.rect(x + 2, top + height - 2, size - 4, 2, 0xFFBFA0F2);
            Render.rect(x + 2, top, 2, height, 0xFF7FD8FF); Render.rect(x + size - 4, top, 2, height, 0xFFBFA0F2);
            Render.centered("Aa", x + size / 2, top + height / 2 - 4, 0xFFEAF7FF); return;
        }
        String key = "shop:" + item.id; Entry entry = pictures.get(key);
        // Item previews use the item's slot as the painter category.
        if (entry == null) entry = add(key, new Entry(WardrobePreview.shop(item.id), item.slot));
        picture(entry, x, y, size);
    }

    private Entry add(String key, Entry entry) {
        // When full, the least recently used entry is dropped and its framebuffer deleted with GL
        // state saved and restored around it.
        if (pictures.size() >= LIMIT) {
            Iterator<Entry> old = pictures.values().iterator(); Entry remove = old.next(); old.remove();
            if (remove.image != null) { state.save(); try { remove.image.func_147608_a(); } finally { state.restore(); } }
        }
        pictures.put(key, entry); return entry;
    }

    private void picture(Entry entry, float x, float y, float size) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player, a placeholder is drawn instead.
        if (mc.field_71439_g == null) { Render.centered("...", x + size / 2, y + size / 2 - 4, 0xFFB3BFD1); return; }
        // Paint the model directly when framebuffers failed or are unsupported, or while a shader program is bound.
        boolean fallback = failed || !OpenGlHelper.func_148822_b() || (GLContext.getCapabilities().OpenGL20
                && GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != 0);
        if (fallback) {
            state.save(); GL11.glPushMatrix();
            // Clip the model to the card, intersected with any scissor box that is already active.
            try {
                // Converts the card from scaled GUI units to window pixels and flips y against
                // mc.field_71440_d for GL's bottom-left scissor origin; with scale 2, y 10 and
                // size 40, bottom is that value minus 100 and the box is 80 pixels square.
                int scale = new ScaledResolution(mc).func_78325_e(), left = (int) (x * scale),
                        bottom = mc.field_71440_d - (int) ((y + size) * scale),
                        right = left + (int) (size * scale), top = bottom + (int) (size * scale);
                if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
                    clip.clear(); GL11.glGetInteger(GL11.GL_SCISSOR_BOX, clip);
                    left = Math.max(left, clip.get(0)); bottom = Math.max(bottom, clip.get(1));
                    right = Math.min(right, clip.get(0) + clip.get(2)); top = Math.min(top, clip.get(1) + clip.get(3));
                }
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                // Negative widths or heights become zero, so a card fully outside an outer scissor
                // box draws nothing.
                GL11.glScissor(left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
                painter.paint(entry.look, entry.category, x, y, size);
            }
            finally { GL11.glPopMatrix(); state.restore(); } return;
        }
        // Only two new images per frame; other cards show the placeholder and are built on later
        // frames.
        if (entry.image == null && generated < 2) { generated++; render(entry); }
        if (entry.image == null) { Render.centered("...", x + size / 2, y + size / 2 - 4, 0xFFB3BFD1); return; }
        state.save();
        try {
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); GlStateManager.func_179098_w(); GlStateManager.func_179144_i(entry.image.field_147617_g);
            GlStateManager.func_179147_l(); GlStateManager.func_179120_a(1, 771, 1, 771); GlStateManager.func_179097_i(); GlStateManager.func_179140_f();
            // All four channels are scaled by the screen fade.
            GlStateManager.func_179131_c(Render.alpha, Render.alpha, Render.alpha, Render.alpha);
            // Texture coordinates of the entry's crop square inside the framebuffer.
            double u0 = (double) entry.left / entry.image.field_147622_a, v0 = (double) entry.bottom / entry.image.field_147620_b;
            double u1 = (double) (entry.left + entry.extent) / entry.image.field_147622_a, v1 = (double) (entry.bottom + entry.extent) / entry.image.field_147620_b;
            WorldRenderer w = Tessellator.func_178181_a().func_178180_c(); w.func_181668_a(7, DefaultVertexFormats.field_181707_g);
            // The quad's bottom edge takes v0 because framebuffer rows run bottom-up, which shows
            // the image upright.
            w.func_181662_b(x, y + size, 0).func_181673_a(u0, v0).func_181675_d(); w.func_181662_b(x + size, y + size, 0).func_181673_a(u1, v0).func_181675_d();
            w.func_181662_b(x + size, y, 0).func_181673_a(u1, v1).func_181675_d(); w.func_181662_b(x, y, 0).func_181673_a(u0, v1).func_181675_d();
            Tessellator.func_178181_a().func_78381_a(); GlStateManager.func_179131_c(1, 1, 1, 1); GlStateManager.func_179120_a(770, 771, 1, 0);
        } finally { state.restore(); }
    }

    private void render(Entry entry) {
        // Matrix mode, both matrix stacks and Render.alpha are saved so the finally block can put
        // them back in reverse order.
        state.save(); int matrix = GL11.glGetInteger(GL11.GL_MATRIX_MODE); float alpha = Render.alpha;
        GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPushMatrix(); GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPushMatrix();
        try {
            // Render the thumbnail at full alpha regardless of the current screen fade.
            Render.alpha = 1; GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GlStateManager.func_179132_a(true); GlStateManager.func_179135_a(true, true, true, true);
            // Each entry owns one 192-pixel framebuffer with a depth buffer, released by add or
            // close.
            entry.image = new Framebuffer(RESOLUTION, RESOLUTION, true);
            entry.image.func_147604_a(0, 0, 0, 0); entry.image.func_147607_a(GL11.GL_LINEAR); entry.image.func_147614_f(); entry.image.func_147610_a(true);
            // Top-left ortho projection over the framebuffer, matching GUI coordinates.
            GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glLoadIdentity(); GL11.glOrtho(0, RESOLUTION, RESOLUTION, 0, -1000, 1000);
            GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glLoadIdentity(); GlStateManager.func_179131_c(1, 1, 1, 1);
            // Enable texturing and depth testing before painting.
            GlStateManager.func_179098_w(); GlStateManager.func_179126_j();
            painter.paint(entry.look, entry.category, 0, 0, RESOLUTION); renders++;
            pixels.clear(); GL11.glReadPixels(0, 0, RESOLUTION, RESOLUTION, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            int left = RESOLUTION, right = -1, bottom = RESOLUTION, top = -1;
            // Scans the alpha byte (offset 3) of every pixel for values above 8 to find the
            // painted bounding box; y counts rows from the bottom.
            for (int y = 0; y < RESOLUTION; y++) for (int x = 0; x < RESOLUTION; x++)
                if ((pixels.get((y * RESOLUTION + x) * 4 + 3) & 255) > 8) { left = Math.min(left, x); right = Math.max(right, x);
                    bottom = Math.min(bottom, y); top = Math.max(top, y); }
            if (right >= left) {
                // Example: painted x 50 to 109 and y 40 to 79 give span 60, extent 60 + max(4, 12)
                // = 72, left (159 - 72) / 2 = 43 and bottom (119 - 72) / 2 = 23, each clamped so
                // the square stays in the image.
                int width = right - left + 1, height = top - bottom + 1, span = Math.max(width, height);
                entry.extent = Math.min(RESOLUTION, span + Math.max(4, span / 5));
                entry.left = Math.max(0, Math.min(RESOLUTION - entry.extent, (left + right - entry.extent) / 2));
                entry.bottom = Math.max(0, Math.min(RESOLUTION - entry.extent, (bottom + top - entry.extent) / 2));
                // OpenGL's readback origin is bottom-left, while crop coordinates below are top-left.
                if (entry.extent < RESOLUTION) {
                    // Second pass: clear colour and depth, then repaint zoomed so the crop square
                    // fills the whole framebuffer.
                    GlStateManager.func_179132_a(true); GL11.glClearColor(0, 0, 0, 0);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); GL11.glPushMatrix();
                    // In the example fit is 192 / 72, about 2.67.
                    try { float fit = RESOLUTION / (float) entry.extent;
                        // The y shift turns the bottom-origin crop into a top-down offset: 192 -
                        // 23 - 72 = 97 in the example.
                        GlStateManager.func_179152_a(fit, fit, 1); GlStateManager.func_179109_b(-entry.left, -(RESOLUTION - entry.bottom - entry.extent), 0);
                        painter.paint(entry.look, entry.category, 0, 0, RESOLUTION);
                    } finally { GL11.glPopMatrix(); }
                    // The image now holds only the crop, so the stored crop becomes the whole
                    // texture.
                    entry.bottom = 0; entry.left = 0; entry.extent = RESOLUTION;
                }
            }
        } catch (RuntimeException error) {
            // Any runtime error turns off framebuffer previews for this instance and deletes the
            // partial image, so picture paints directly from then on.
            failed = true; if (entry.image != null) { entry.image.func_147608_a(); entry.image = null; }
            BwLog.LOG.warn("Cosmetic thumbnail cache unavailable; using direct model previews", error);
        } finally {
            // Restores the fade and pops the modelview and projection stacks pushed above, then
            // the saved matrix mode and state.
            Render.alpha = alpha; GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glPopMatrix(); GL11.glMatrixMode(matrix); state.restore();
        }
    }

    /** Lower-cases the value and spells out umlauts and ß to form effect art keys. */
    private static String slug(String value) {
        return value.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    private void bindEmote(int index) {
        Minecraft mc = Minecraft.func_71410_x();
        // Each emote texture is loaded once from the classpath at /assets/namespace/path and kept
        // until close.
        if (emoteTextures[index] == null) {
            ResourceLocation source = EMOTES[index];
            try (InputStream in = CosmeticThumbnails.class.getResourceAsStream(
                    "/assets/" + source.func_110624_b() + "/" + source.func_110623_a())) {
                // ImageIO.read returns null for an unreadable format, which becomes an IOException
                // here.
                BufferedImage image = ImageIO.read(in); if (image == null) throw new IOException("Invalid emote preview");
                emoteTextures[index] = mc.func_110434_K().func_110578_a("wardrobe_emote_" + index, new DynamicTexture(image));
            } catch (IOException error) { throw new IllegalStateException("Emote preview unavailable", error); }
        }
        mc.func_110434_K().func_110577_a(emoteTextures[index]);
    }

    /** Number of cached pictures and total pictures rendered into framebuffers. */
    int cachedPictures() { return pictures.size(); }
    long renderedPictures() { return renders; }

    @Override public void close() {
        // Releases emote textures so the next bindEmote loads them again.
        for (int i = 0; i < emoteTextures.length; i++) if (emoteTextures[i] != null) {
            Minecraft.func_71410_x().func_110434_K().func_147645_c(emoteTextures[i]); emoteTextures[i] = null;
        }
        if (!pictures.isEmpty()) {
            state.save();
            // Framebuffers are deleted with GL state saved and restored, and the map is emptied
            // afterwards.
            try { for (Entry entry : pictures.values()) if (entry.image != null) entry.image.func_147608_a(); }
            finally { state.restore(); } pictures.clear();
        }
        // Clearing player and skin makes the next beginFrame take a fresh snapshot whenever a
        // player exists.
        player = null; skin = null;
    }
}
