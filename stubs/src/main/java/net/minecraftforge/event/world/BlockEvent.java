// Stand-in for Forge 1.8.9's net.minecraftforge.event.world.BlockEvent: a block is broken or placed; cancelling stops it.
package net.minecraftforge.event.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class BlockEvent extends Event {
    public World world;
    public BlockPos pos;
    public IBlockState state;

    public BlockEvent() {
    }

    public BlockEvent(World world, BlockPos pos, IBlockState state) {
        this.world = world;
        this.pos = pos;
        this.state = state;
    }

    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private EntityPlayer player;

        public BreakEvent() {
        }

        /**
         * No experience to drop, unlike Forge's BreakEvent.
         */
        public BreakEvent(World world, BlockPos pos, IBlockState state, EntityPlayer player) {
            super(world, pos, state);
            this.player = player;
        }

        public EntityPlayer getPlayer() {
            return player;
        }
    }

    @Cancelable
    public static class PlaceEvent extends BlockEvent {
        public EntityPlayer player;
        public BlockSnapshot blockSnapshot;
        public IBlockState placedBlock;
        public ItemStack itemInHand;

        public PlaceEvent() {
        }

        /**
         * Forge's takes the snapshot, the placedAgainst state and the player and derives the
         * placed block and held item from them; this stub takes them as given and has no
         * placedAgainst.
         */
        public PlaceEvent(World world, BlockPos pos, IBlockState placedBlock, BlockSnapshot blockSnapshot, EntityPlayer player,
                ItemStack itemInHand) {
            super(world, pos, placedBlock);
            this.placedBlock = placedBlock;
            this.blockSnapshot = blockSnapshot;
            this.player = player;
            this.itemInHand = itemInHand;
        }
    }
}
