/*
 * Exercises Wardrobe selection. The first variant of four slots yields four appearance models,
 * "Drache" maps to its studio model path, and a locked reward cape is refused. The second test
 * writes a blank 1024 × 512 PNG, enters its path in the first class_342 with field_22764 set on a
 * WardrobeScreen, presses the import button, and checks that the stored custom cape is 512 × 256
 * and selected as "Eigenes Bild". Both tests end with allOff.
 */
package de.dranetor.modern.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.gui.WardrobeScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

class WardrobeTest {
    @Test
    void selectedVariantsBecomeTheAppearanceModels() {
        Wardrobe wardrobe = TestClient.get().wardrobe();
        // Starting from allOff makes the count of four depend only on the four slots selected
        // below.
        wardrobe.allOff();
        for (CosmeticCatalog.Slot slot : CosmeticCatalog.SLOTS)
            if (Set.of("hats", "wings", "tail", "pets").contains(slot.id())) assertTrue(wardrobe.select(slot, slot.variants().getFirst().name()));
        assertEquals(4, wardrobe.appearance().models().size());
        // Switching SLOTS.get(1) to "Drache" must put that variant's studio model among the
        // appearance models.
        assertTrue(wardrobe.select(CosmeticCatalog.SLOTS.get(1), "Drache"));
        assertTrue(wardrobe.appearance().models().stream().anyMatch(m -> m.model().equals("studio/Atelier-Fluegel-Drache")));
        // A locked reward cape is refused while it is not unlocked.
        assertFalse(wardrobe.select(CosmeticCatalog.SLOTS.getFirst(), "Turnier-Champion"));
        wardrobe.allOff();
    }

    @Test
    void anImportedPictureBecomesTheOwnCape() throws Exception {
        AscendClient client = TestClient.get();
        Path source = Files.createTempFile("cape", ".png");
        // An empty ARGB image is enough because only its size is checked after import.
        ImageIO.write(new BufferedImage(1024, 512, BufferedImage.TYPE_INT_ARGB), "PNG", source.toFile());
        // Before any import, the own-picture variant cannot be selected.
        assertFalse(client.wardrobe().select(CosmeticCatalog.SLOTS.getFirst(), "Eigenes Bild"));
        class_310 mc = class_310.method_1551();
        // The screen is opened with index SLOTS.size() + 3, and the path goes into the first
        // class_342 whose field_22764 is set.
        mc.method_1507(new WardrobeScreen(client, null, CosmeticCatalog.SLOTS.size() + 3));
        ((class_342) mc.field_1755.method_25396().stream().filter(class_342.class::isInstance).filter(w -> ((class_342) w).field_22764)
            .findFirst().orElseThrow()).method_1852(source.toString());
        mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
            .filter(b -> b.method_25369().getString().equals("PNG importieren und anziehen")).findFirst().orElseThrow()
            .method_25306(new class_11908(257, 0, 0));
        BufferedImage cape = ImageIO.read(client.wardrobe().customCape().toFile());
        // The stored cape is 512 × 256, half the source's 1024 × 512 in each direction.
        assertEquals(512, cape.getWidth());
        assertEquals(256, cape.getHeight());
        assertEquals("Eigenes Bild", client.wardrobe().variant("capes", "design"));
        assertTrue(client.wardrobe().enabled("capes"));
        mc.method_1507(null);
        // Clears the cape selection again so later tests start with nothing worn.
        client.wardrobe().allOff();
    }
}
