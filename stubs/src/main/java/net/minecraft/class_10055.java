// Stand-in for the current Minecraft's net.minecraft.class_10055 (intermediary name): what is drawn of a player in one frame (plain fields).
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

public class class_10055 extends FabricRenderState {
    public class_1299<?> field_58171;
    public class_8685 field_53520;
    public class_2561 field_53337;
    public boolean field_53410, field_53333, field_53461, field_53542, field_53530, field_53531, field_53543, field_53544, field_53545, field_53546;
    public float field_53328, field_53329, field_53330, field_53331, field_53447, field_53448, field_53451, field_53536, field_53537;
    public int field_53528, field_61820;
}
