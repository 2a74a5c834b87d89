// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.vertex.VertexFormatElement: one attribute of a vertex layout.
package net.minecraft.client.renderer.vertex;

public class VertexFormatElement {
    private final int index;
    private final EnumType type;
    private final EnumUsage usage;
    private final int count;

    /**
     * Minecraft's constructor warns and forces the usage to UV when the index is not 0 and the
     * usage is not UV; this stub keeps any pair it is given.
     */
    public VertexFormatElement(int index, EnumType type, EnumUsage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public EnumType func_177367_b() { return type; }
    public EnumUsage func_177375_c() { return usage; }
    public int func_177370_d() { return count; }
    public int func_177369_e() { return index; }

    int size() { return type.size * count; }

    public enum EnumType {
        FLOAT(4, 5126), UBYTE(1, 5121), BYTE(1, 5120), SHORT(2, 5122);

        private final int size;
        private final int glConstant;

        EnumType(int size, int glConstant) {
            this.size = size;
            this.glConstant = glConstant;
        }

        public int func_177397_c() { return glConstant; }
    }

    public enum EnumUsage { POSITION, NORMAL, COLOR, UV }
}
