// Stand-in for Minecraft 1.8.9's block-state properties: a property stored in some bits of a block's metadata.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PropertyMeta implements IProperty {
    private final String name;
    private final int shift, mask;
    private final List<Comparable> byIndex;

    /** values[i] is the value stored as i in the bits; null marks an index the property never uses. */
    public PropertyMeta(String name, int shift, int mask, Comparable... values) {
        this.name = name;
        this.shift = shift;
        this.mask = mask;
        this.byIndex = Arrays.asList(values);
    }

    @Override public String func_177701_a() { return name; }

    @Override
    public Collection func_177700_c() {
        // A fresh mutable list on each call, in index order; Minecraft's properties give an
        // immutable set of values.
        List<Comparable> values = new ArrayList<>();
        for (Comparable v : byIndex) if (v != null && !values.contains(v)) values.add(v);
        return values;
    }

    public Comparable value(int meta) {
        int i = (meta >> shift) & mask;
        Comparable v = i < byIndex.size() ? byIndex.get(i) : null;
        return v != null ? v : (Comparable) func_177700_c().iterator().next();
    }

    public int with(int meta, Comparable value) {
        int i = byIndex.indexOf(value);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + name + " to " + value);
        return meta & ~(mask << shift) | i << shift;
    }

    @Override public String toString() { return name; }
}
