// Stand-in for Minecraft 1.8.9's net.minecraft.block.state.IBlockState: a block with its property values.
package net.minecraft.block.state;

import java.util.Collection;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

/**
 * Lacks Minecraft's value cycling and property map.
 */
public interface IBlockState {
    Block func_177230_c();
    Collection<IProperty> func_177227_a();
    Comparable func_177229_b(IProperty property);
    IBlockState func_177226_a(IProperty property, Comparable value);
}
