// Stand-in for Minecraft 1.8.9's net.minecraft.init.Bootstrap: registers the blocks and items once.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.item.Item;

public class Bootstrap {
    private static boolean alreadyRegistered;

    public static void func_151354_b() {
        if (alreadyRegistered) return;
        alreadyRegistered = true;
        // Only blocks and items; Minecraft's also sets up dispenser behaviours and stats.
        Block.func_149671_p();
        Item.func_150899_d(0);
    }
}
