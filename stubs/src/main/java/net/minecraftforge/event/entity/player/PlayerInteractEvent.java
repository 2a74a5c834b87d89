// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.player.PlayerInteractEvent: a player clicks into the air or on a block; cancelling stops it.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Cancelable;

/**
 * Lacks Forge's useBlock and useItem results, so cancelling only sets the flag.
 */
@Cancelable
public class PlayerInteractEvent extends PlayerEvent {
    public enum Action {
        RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, LEFT_CLICK_BLOCK
    }

    public Action action;
    public World world;
    public BlockPos pos;
    public EnumFacing face;

    public PlayerInteractEvent() {
    }

    public PlayerInteractEvent(EntityPlayer player, Action action, BlockPos pos, EnumFacing face, World world) {
        super(player);
        this.action = action;
        this.pos = pos;
        this.face = face;
        this.world = world;
    }
}
