// Stand-in for the current Minecraft's net.minecraft.class_6885 (intermediary name): lists of registry entries; a named one is a tag.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public interface class_6885 {
    /** A tag with its entries. */
    final class class_6888<T> implements Iterable<class_6880<T>> {
        private final TagKey<T> tag;
        private final List<class_6880<T>> entries;

        class_6888(TagKey<T> tag, List<class_6880<T>> entries) {
            this.tag = tag;
            this.entries = entries;
        }

        public int method_40247() { return entries.size(); }
        public TagKey<T> method_40251() { return tag; }
        @Override public Iterator<class_6880<T>> iterator() { return entries.iterator(); }
    }
}
