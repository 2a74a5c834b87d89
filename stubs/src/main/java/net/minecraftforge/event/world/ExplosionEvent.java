// Stand-in for Forge 1.8.9's net.minecraftforge.event.world.ExplosionEvent: an explosion in a world; Detonate lets listeners edit what it hits.
package net.minecraftforge.event.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

public class ExplosionEvent extends Event {
    public World world;
    public Explosion explosion;

    public ExplosionEvent() {
    }

    public ExplosionEvent(World world, Explosion explosion) {
        this.world = world;
        this.explosion = explosion;
    }

    /** The explosion has found its blocks and entities; removing one from a list spares it. */
    public static class Detonate extends ExplosionEvent {
        private List<BlockPos> affectedBlocks = new ArrayList<>();
        private List<Entity> affectedEntities = new ArrayList<>();

        public Detonate() {
        }

        /**
         * Forge's Detonate takes only the entity list.
         */
        public Detonate(World world, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(world, explosion);
            this.affectedBlocks = affectedBlocks;
            this.affectedEntities = affectedEntities;
        }

        /**
         * Forge returns the explosion's own block list; this stub returns whatever list it was
         * given.
         */
        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return affectedEntities;
        }
    }
}
