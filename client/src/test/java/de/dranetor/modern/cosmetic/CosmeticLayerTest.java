/*
 * Sends CosmeticLayer output into Recorder, which takes the queued geometry and receives the
 * vertices itself, then inspects what was drawn. One test counts the corners and cape frames of
 * the role cape model. The other checks that a heart aura uses only the effect atlas, keeps every
 * corner's u and v inside the heart glyph's cell, and tints each corner with one colour.
 */
package de.dranetor.modern.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.TestClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.RenderLayer;
import net.minecraft.VertexConsumer;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

import org.junit.jupiter.api.Test;

class CosmeticLayerTest {
    /** Takes the queued geometry at once, as a renderer would, and keeps each corner's u, v and colour. */
    private static final class Recorder implements class_11659, VertexConsumer {
        final List<RenderLayer> layers = new ArrayList<>();
        /**
         * Each entry is {u, v, rgb}. method_56824 adds an entry, and the next two calls fill the
         * last one, so they must follow it in that order.
         */
        final List<float[]> corners = new ArrayList<>();

        /**
         * Records the layer, then runs the custom geometry at once with this recorder as the
         * vertex sink.
         */
        @Override public void method_73483(class_4587 pose, RenderLayer layer, Custom custom) { layers.add(layer); custom.render(pose.method_23760(), this); }
        @Override public VertexConsumer method_56824(class_4587.Entry entry, float x, float y, float z) { corners.add(new float[3]); return this; }
        @Override public VertexConsumer method_22913(float u, float v) { corners.getLast()[0] = u; corners.getLast()[1] = v; return this; }
        /**
         * Packs red, green and blue into one int and drops alpha, so 1, 2, 3 gives 0x010203. A
         * float holds 24 bits exactly, so the value survives the cast back.
         */
        @Override public VertexConsumer method_1336(int red, int green, int blue, int alpha) { corners.getLast()[2] = red << 16 | green << 8 | blue; return this; }
    }

    @Test
    void theRoleCapeModelIsLoadedWithItsRoleFrameAndDrawn() {
        TestClient.get();
        // Clearing before and after keeps failure and frame counts from other tests out of these
        // assertions.
        CosmeticLayer.clear();
        Recorder recorder = new Recorder();
        CosmeticLayer.renderAttached(RoleCape.model("tester"), new class_4587(), recorder, new class_10055(), 0, -1);
        assertEquals(0, CosmeticLayer.failures());
        assertEquals(1, CosmeticLayer.loadedCapeFrames());
        // One cube: six faces of two triangles, each triangle sent as a quad.
        assertEquals(12 * 4, recorder.corners.size());
        CosmeticLayer.clear();
    }

    @Test
    void anAuraDrawsItsStyleGlyphInItsColourFromTheEffectAtlas() {
        TestClient.get();
        CosmeticLayer.Preview preview = new CosmeticLayer.Preview();
        preview.appearance = new Wardrobe.Appearance(List.of(), "Herzen", "Lila", 0x22B8E6, true);
        Recorder recorder = new Recorder();
        new CosmeticLayer(() -> null).method_4199(new class_4587(), recorder, 15728880, preview, 0, 0);
        assertEquals(List.of(CosmeticEffects.ATLAS), recorder.layers.stream().map(RenderLayer::texture).toList());
        // 24 heart particles as two crossed quads; at time 0 the first one starts its life unseen.
        assertEquals(23 * 2 * 4, recorder.corners.size());
        int cell = CosmeticEffects.glyph("heart");
        // The atlas is read as 8 cells of 128 px across a 1024 × 2048 texture, inset by 4 px. Cell
        // 10 gives u = (2·128+4)/1024 ≈ 0.254 and v = (1·128+4)/2048 ≈ 0.064.
        float u = (cell % 8 * 128 + 4) / 1024f, v = (cell / 8 * 128 + 4) / 2048f;
        for (float[] c : recorder.corners) {
            // Every corner must lie in the 120 px square after the inset, so none reaches a
            // neighbouring glyph.
            assertTrue(c[0] >= u && c[0] <= u + 120 / 1024f && c[1] >= v && c[1] <= v + 120 / 2048f);
            // The colour is read back from the float slot the recorder filled.
            assertEquals(0xB388FF, (int) c[2]);
        }
    }
}
