/*
 * Builds a one-cube model in JSON with an embedded 2x2 PNG texture and a head group, then checks
 * what CustomCosmetics.parse makes of it: the group tree, the vertex data of the textured faces
 * and the model's center, plus the slug made from a name.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CustomCosmeticsTest {
    @Test
    void readsCubesIntoGroupsAndSlugs() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        String uv = "{\"uv\":[0,0,2,2],\"texture\":0}";
        JsonObject json = new JsonParser().parse("{\"resolution\":{\"width\":16,\"height\":16},"
                + "\"textures\":[{\"source\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}],"
                + "\"elements\":[{\"uuid\":\"a\",\"name\":\"box\",\"from\":[0,0,0],\"to\":[2,2,2],\"origin\":[1,1,1],"
                + "\"faces\":{\"north\":" + uv + ",\"up\":" + uv + ",\"down\":{\"uv\":[0,0,2,2],\"texture\":null}}}],"
                + "\"outliner\":[{\"name\":\"head\",\"origin\":[0,24,0],\"children\":[\"a\"]}]}").getAsJsonObject();
        CustomCosmetics.Model m = CustomCosmetics.parse(json);
        CustomCosmetics.Node head = m.root.children.get(0);
        assertEquals("head", head.name);
        // Two textured faces, two triangles each, six floats per corner.
        assertEquals(2 * 6 * 6, head.children.get(0).batches.get(0).vertices.length);
        // The cube spans 0 to 2 on each axis, so the expected center is 1, 1, 1.
        assertArrayEquals(new float[] {1, 1, 1}, m.center(), 1e-6f);
        // The umlaut becomes ue, giving an ASCII slug.
        assertEquals("Weihnachtsmuetze", CustomCosmetics.slug("Weihnachtsmütze"));
    }
}
