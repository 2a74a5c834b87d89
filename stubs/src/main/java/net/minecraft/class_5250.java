// Stand-in for the current Minecraft's net.minecraft.class_5250 (intermediary name): a mutable chat text; siblings append, styles change its look.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content) { this.content = content; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> styler) { style = styler.apply(style); return this; }
    public class_5250 method_54663(int rgb) { style = style.method_36139(rgb); return this; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(content);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /**
     * Unlike Minecraft's text, whose toString gives a debug form listing its content, siblings and
     * style, this stub gives only the plain string.
     */
    @Override public String toString() { return getString(); }
}
