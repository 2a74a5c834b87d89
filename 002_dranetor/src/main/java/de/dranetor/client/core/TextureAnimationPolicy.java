/*
 * A hook the patched sprite animation step asks before advancing; the answer depends only on the
 * performance option, so every sprite is treated alike.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Entscheidet vor jedem Animationsschritt eines Atlas-Sprites (Wasser, Lava, Feuer ...), ob er
 * weiterläuft. Aufgerufen aus dem von {@link SceneRenderTransformer} gepatchten
 * TextureAtlasSprite#updateAnimation.
 */
public final class TextureAnimationPolicy {
    private TextureAnimationPolicy() {
    }

    /**
     * False hält den Sprite auf seinem aktuellen Bild; so lange die FPS-Boost-Option
     * „Animierte Umgebungstexturen" aus ist.
     */
    public static boolean animate(TextureAtlasSprite sprite) {
        // The option is read on every call, so switching it takes effect at the next animation
        // step.
        return PerformanceModules.animatedTextures();
    }
}
