// Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatComponentStyle: the style and siblings shared by all chat components.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatComponentStyle implements IChatComponent {
    protected List<IChatComponent> siblings = new ArrayList<>();
    private ChatStyle style;

    public IChatComponent func_150257_a(IChatComponent sibling) {
        sibling.func_150256_b().func_150221_a(func_150256_b());
        siblings.add(sibling);
        return this;
    }

    public IChatComponent func_150255_a(ChatStyle style) {
        this.style = style;
        for (IChatComponent sibling : siblings) sibling.func_150256_b().func_150221_a(style);
        return this;
    }

    public ChatStyle func_150256_b() {
        if (style == null) {
            style = new ChatStyle();
            for (IChatComponent sibling : siblings) sibling.func_150256_b().func_150221_a(style);
        }
        return style;
    }

    /** This component, then each sibling with its own siblings, depth first. */
    public Iterator<IChatComponent> iterator() {
        // Siblings are returned as they are, while Minecraft's iterator yields copies with
        // resolved styles, where editing them leaves the component unchanged.
        List<IChatComponent> all = new ArrayList<>();
        all.add(this);
        for (IChatComponent sibling : siblings) for (IChatComponent part : sibling) all.add(part);
        return all.iterator();
    }

    public String func_150260_c() {
        StringBuilder sb = new StringBuilder();
        for (IChatComponent part : this) sb.append(part.func_150261_e());
        return sb.toString();
    }

    public String func_150254_d() {
        StringBuilder sb = new StringBuilder();
        for (IChatComponent part : this)
            sb.append(part.func_150256_b().func_150218_j()).append(part.func_150261_e()).append("\u00a7r");
        return sb.toString();
    }

    protected void copyStyleAndSiblings(IChatComponent copy) {
        copy.func_150255_a(func_150256_b().func_150232_l());
        for (IChatComponent sibling : siblings) copy.func_150257_a(sibling.func_150259_f());
    }

    /**
     * Gives only the plain text; Minecraft's components print their text or key, their siblings
     * and their style.
     */
    @Override
    public String toString() { return func_150260_c(); }
}
