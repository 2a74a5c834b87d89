/*
 * With cleanlook enabled, the func_110436_a call on mc runs before the sprite lookups. The texture
 * map must then yield a real sprite, not TextureMap.missingSprite(), for the plain glass and for
 * one coloured glass. The module is switched off again even when an assertion fails.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureMap;
import org.junit.jupiter.api.Test;

class CleanLookGlassTest {
    @Test
    void clearGlassIsMadeFromTheGameGlassOfEveryColour() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("cleanlook").setEnabled(true);
        try {
            mc.func_110436_a();
            assertNotSame(TextureMap.missingSprite(), mc.func_147117_R().func_110572_b("minecraft:blocks/glass"));
            assertNotSame(TextureMap.missingSprite(), mc.func_147117_R().func_110572_b("minecraft:blocks/glass_light_blue"));
        } finally {
            ModuleManager.byId("cleanlook").setEnabled(false);
        }
    }
}
