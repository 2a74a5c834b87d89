// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.vertex.DefaultVertexFormats: the vertex layouts the callers begin
// buffers with (position, colour, texture, normal, lightmap).
package net.minecraft.client.renderer.vertex;

import net.minecraft.client.renderer.vertex.VertexFormatElement.EnumType;
import net.minecraft.client.renderer.vertex.VertexFormatElement.EnumUsage;

public class DefaultVertexFormats {
    private static final VertexFormatElement POSITION = new VertexFormatElement(0, EnumType.FLOAT, EnumUsage.POSITION, 3);
    private static final VertexFormatElement COLOR = new VertexFormatElement(0, EnumType.UBYTE, EnumUsage.COLOR, 4);
    private static final VertexFormatElement TEX = new VertexFormatElement(0, EnumType.FLOAT, EnumUsage.UV, 2);
    private static final VertexFormatElement LIGHTMAP = new VertexFormatElement(1, EnumType.SHORT, EnumUsage.UV, 2);
    private static final VertexFormatElement NORMAL = new VertexFormatElement(0, EnumType.BYTE, EnumUsage.NORMAL, 3);

    public static final VertexFormat field_176600_a = new VertexFormat(POSITION, COLOR, TEX, LIGHTMAP);
    /**
     * Minecraft ends this layout, and the two position-texture-normal layouts below, with a
     * one-byte padding element that this stub leaves out, so this one is 12+4+8+3 = 27 bytes
     * instead of 28.
     */
    public static final VertexFormat field_176599_b = new VertexFormat(POSITION, COLOR, TEX, NORMAL);
    public static final VertexFormat field_181703_c = new VertexFormat(POSITION, TEX, NORMAL);
    public static final VertexFormat field_181705_e = new VertexFormat(POSITION);
    public static final VertexFormat field_181706_f = new VertexFormat(POSITION, COLOR);
    public static final VertexFormat field_181707_g = new VertexFormat(POSITION, TEX);
    public static final VertexFormat field_181709_i = new VertexFormat(POSITION, TEX, COLOR);
    public static final VertexFormat field_181710_j = new VertexFormat(POSITION, TEX, NORMAL);
}
