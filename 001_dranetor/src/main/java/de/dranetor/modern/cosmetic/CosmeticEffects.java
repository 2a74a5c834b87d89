/*
 * Draws sprite quads out of one texture atlas. index() loads the key-to-cell table once, glyph()
 * turns an effect name into a cell number, and quad() emits one square from that cell. aura()
 * places a ring of such sprites around the player each frame. Particle positions, fades and tints
 * come from ModernCosmeticMeshBridge, while the style, size, glyph and colour choices here are
 * keyed by the position of the chosen name in the catalog's aura lists.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.general.ModernCosmeticMeshBridge;

import java.awt.Color;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.VertexConsumer;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4608;

import org.joml.Vector3f;

/**
 * Sprite effects from the bundled effect atlas, shared with the 1.8.9 part: trail and footprint
 * glyphs and the aura particles around the player. The atlas has eight 128-pixel cells per row in
 * 1024×2048; catalog.json maps effect keys to cells.
 */
public final class CosmeticEffects {
    public static final class_2960 ATLAS = class_2960.method_60655("bwclient", "textures/effects/collection.png");
    /** Glyph per trail type, in the order of the trail variants. */
    public static final String[] TRAIL_GLYPHS = {"heart", "flame", "note", "magic", "spark", "rainbow", "snow", "cloud", "emerald", "water", "portal"};
    /** Colour per trail type; the rainbow type is coloured per particle instead. */
    public static final int[] TRAIL_COLORS = {0xffaac9, 0xffb46d, 0xc7b3f2, 0xc7b3f2, 0xf9d797, 0xffffff, 0xd4f2ff, 0xddeaf2, 0x9de3bc, 0x9ed9f2, 0xc4a0e8};
    /**
     * Each 128-pixel cell is sampled over 120 pixels starting 4 pixels in, so neighbouring cells
     * stay out of the sample.
     */
    private static final float DU = 120 / 1024f, DV = 120 / 2048f;
    private static final Map<String, Integer> INDEX = index();

    private CosmeticEffects() {}

    private static Map<String, Integer> index() {
        Map<String, Integer> index = new HashMap<>();
        try (InputStream in = CosmeticEffects.class.getResourceAsStream("/assets/bwclient/textures/effects/catalog.json")) {
            // Without a catalog every glyph is -1 and nothing is drawn.
            if (in != null) for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                index.put(o.get("key").getAsString(), o.get("index").getAsInt());
            }
        } catch (Exception e) {
            // Any read or parse failure leaves the table empty rather than half filled.
            index.clear();
        }
        return Map.copyOf(index);
    }

    /** Atlas cell of the glyph effect with this name; -1 when absent. */
    public static int glyph(String name) { return INDEX.getOrDefault("glyph-" + name, -1); }

    /** One sprite quad spanning center ± right ± up, full bright. */
    public static void quad(VertexConsumer consumer, class_4587.Entry entry, int glyph, Vector3f center, Vector3f right, Vector3f up, int rgb, float alpha) {
        // Unknown glyphs and invisible particles emit nothing, so callers need not check either.
        if (glyph < 0 || alpha <= 0) return;
        // The cell column is glyph % 8 and the row glyph / 8: glyph 10 sits in column 2, row 1,
        // giving u = (256 + 4) / 1024 ≈ 0.254 and v = (128 + 4) / 2048 ≈ 0.064.
        float u = ((glyph % 8) * 128 + 4) / 1024f, v = ((glyph / 8) * 128 + 4) / 2048f;
        // Alpha above 1 is clamped, so 0.5 becomes 128 and 1.7 becomes 255.
        int a = Math.round(Math.min(1, alpha) * 255);
        // Each corner is {right factor, up factor, u, v}, walked top-left, top-right,
        // bottom-right, bottom-left so the texture stands upright on the quad.
        float[][] corners = {{-1, 1, u, v}, {1, 1, u + DU, v}, {1, -1, u + DU, v + DV}, {-1, -1, u, v + DV}};
        for (float[] c : corners)
            consumer.method_56824(entry, center.x + right.x * c[0] + up.x * c[1], center.y + right.y * c[0] + up.y * c[1], center.z + right.z * c[0] + up.z * c[1])
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, a).method_22913(c[2], c[3])
                .method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0, 1, 0);
    }

    /**
     * The aura style's particles around the player, on the 1.8.9 part's aura pattern, each as two
     * crossed quads so it shows from every side. The pose is the player model's.
     */
    public static void aura(class_4587 pose, class_11659 collector, Wardrobe.Appearance appearance, float time) {
        // The indices below follow the order of the aura style and colour variants in
        // CosmeticCatalog (style 7 is Flammen, 9 Frost, 14 Regenbogen), so reordering those lists
        // changes the look.
        List<String> styles = slot("style"), colors = slot("color");
        int style = styles.indexOf(appearance.aura()), color = colors.indexOf(appearance.auraColor());
        // An aura name that is not in the style list draws nothing.
        if (style < 0) return;
        // Sternenstaub, Herzen and Regenbogen use 24 particles, every other style 36.
        int count = style == 8 || style == 10 || style == 14 ? 24 : 36;
        float size = style == 7 ? 0.115f : style == 16 ? 0.06f : style >= 9 ? 0.09f : style == 5 ? 0.075f : 0.06f;
        // half is the quad's half height: most styles are square, while Flammen, Seelen and Blitze
        // are drawn taller than wide, e.g. Blitze at 0.06 wide and 0.15 high.
        float half = style == 7 ? 0.23f : style == 13 ? 0.17f : style == 6 ? 0.15f : size;
        // Styles without a glyph of their own fall back to the spark glyph.
        int glyph = glyph(style == 9 ? "snow" : style == 10 ? "heart" : style == 11 ? "portal" : style == 12 ? "feather"
            : style == 13 || style == 7 ? "flame" : style == 14 ? "rainbow" : style == 5 || style == 15 ? "magic" : "spark");
        pose.method_22903();
        // The model pose points y down from 1.5 blocks above the feet; this puts the origin at the feet, y up, in blocks.
        pose.method_22904(0, 1.5, 0);
        pose.method_22905(-1, -1, 1);
        collector.method_73483(pose, class_12249.method_76000(ATLAS), (entry, buffer) -> {
            for (int i = 0; i < count; i++) {
                double[] p = ModernCosmeticMeshBridge.auraParticle(i, count, time, style);
                // A colour name missing from the list gives index -1 and so the accent colour; the
                // final & 0xFFFFFF drops any alpha byte.
                int rgb = switch (color) {
                    case 1 -> 0xFFC107; case 2 -> 0x81D4FA; case 3 -> 0xB388FF; case 4 -> 0xFF5252;
                    // The hue advances a quarter turn per time unit and each particle is offset by
                    // 1/24 of the circle, so the colours run around the ring.
                    case 5 -> Color.HSBtoRGB((time * 0.25f + i / 24f) % 1f, 0.8f, 1f);
                    // "Stilfarbe" gives the styles with an own tint that tint, the others the accent.
                    case 6 -> style >= 9 && style <= 16 ? ModernCosmeticMeshBridge.auraTint(style, time, i) : appearance.accent();
                    default -> appearance.accent();
                } & 0xFFFFFF;
                Vector3f center = new Vector3f((float) p[0], (float) p[1], (float) p[2]), up = new Vector3f(0, half, 0);
                // Two quads crossed at right angles, one along x and one along z, share centre and
                // height, so the sprite keeps a width from any side.
                quad(buffer, entry, glyph, center, new Vector3f(size, 0, 0), up, rgb, (float) p[3]);
                quad(buffer, entry, glyph, center, new Vector3f(0, 0, size), up, rgb, (float) p[3]);
            }
        });
        pose.method_22909();
    }

    /**
     * Finds the first aura slot with this setting and returns its variant names; orElseThrow fails
     * if the catalog has none.
     */
    private static List<String> slot(String setting) {
        return CosmeticCatalog.SLOTS.stream().filter(s -> s.id().equals("aura") && s.setting().equals(setting)).findFirst()
            .orElseThrow().variants().stream().map(CosmeticCatalog.Variant::name).toList();
    }
}
