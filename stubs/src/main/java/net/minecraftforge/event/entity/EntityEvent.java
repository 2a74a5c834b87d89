// Stand-in for Forge 1.8.9's net.minecraftforge.event.entity.EntityEvent: base of the events about one entity.
package net.minecraftforge.event.entity;

import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.Event;

public class EntityEvent extends Event {
    public Entity entity;

    public EntityEvent() {
    }

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    /** Asks whether an entity outside the ticked area may update anyway. */
    public static class CanUpdate extends EntityEvent {
        public boolean canUpdate;

        public CanUpdate() {
        }

        public CanUpdate(Entity entity) {
            super(entity);
        }
    }
}
