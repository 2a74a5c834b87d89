// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.vertex.VertexFormat: a vertex layout, its elements and byte offsets.
package net.minecraft.client.renderer.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements = new ArrayList<>();
    private final List<Integer> offsets = new ArrayList<>();
    private int size;

    public VertexFormat(VertexFormatElement... elements) {
        // Every element is added as given; the game's VertexFormat skips a second position element
        // and logs a warning.
        for (VertexFormatElement element : elements) {
            this.elements.add(element);
            offsets.add(size);
            size += element.size();
        }
    }

    public int func_177338_f() { return size; }
    public int func_177345_h() { return elements.size(); }
    public VertexFormatElement func_177348_c(int index) { return elements.get(index); }
    public int func_181720_d(int index) { return offsets.get(index); }
}
