// Stand-in for the context Fabric API's world render events hand to their callbacks (callers do not name its type).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.WorldRenderState;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public interface WorldRenderContext {
    WorldRenderState worldState();
    class_4597 consumers();
    class_4587 matrices();
}
