// Stand-in for Minecraft 1.8.9's net.minecraft.block.state.BlockState: the sixteen states of one block, one per metadata value, each a single shared object.
package net.minecraft.block.state;

import java.util.Collection;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyMeta;

public class BlockState {
    /**
     * Sixteen states by meta, so metas that differ only in unused bits are distinct objects with
     * equal values; Minecraft keeps one object per value combination.
     */
    private final StateImplementation[] states = new StateImplementation[16];
    private final List<IProperty> properties;

    public BlockState(Block block, List<IProperty> properties) {
        this.properties = properties;
        for (int i = 0; i < 16; i++) states[i] = new StateImplementation(block, i);
    }

    public IBlockState state(int meta) { return states[meta & 15]; }

    public static int meta(IBlockState state) { return ((StateImplementation) state).meta; }

    private final class StateImplementation implements IBlockState {
        private final Block block;
        private final int meta;

        StateImplementation(Block block, int meta) {
            this.block = block;
            this.meta = meta;
        }

        @Override public Block func_177230_c() { return block; }
        @Override public Collection<IProperty> func_177227_a() { return properties; }

        private PropertyMeta own(IProperty p) {
            if (!properties.contains(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
            return (PropertyMeta) p;
        }

        @Override public Comparable func_177229_b(IProperty p) { return own(p).value(meta); }
        @Override public IBlockState func_177226_a(IProperty p, Comparable v) { return states[own(p).with(meta, v)]; }
        @Override public String toString() { return block + "[" + meta + "]"; }
    }
}
