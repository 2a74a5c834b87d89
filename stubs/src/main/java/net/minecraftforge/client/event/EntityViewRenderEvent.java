// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.EntityViewRenderEvent: camera, field of view and fog of the view entity, editable by listeners.
package net.minecraftforge.client.event;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class EntityViewRenderEvent extends Event {
    public Entity entity;
    /** The block the camera is in. */
    public Block block;

    public EntityViewRenderEvent() {
    }

    public EntityViewRenderEvent(Entity entity, Block block) {
        this.entity = entity;
        this.block = block;
    }

    public static class CameraSetup extends EntityViewRenderEvent {
        public float yaw;
        public float pitch;
        public float roll;

        public CameraSetup() {
        }

        public CameraSetup(Entity entity, Block block, float yaw, float pitch, float roll) {
            super(entity, block);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }
    }

    public static class FOVModifier extends EntityViewRenderEvent {
        private float fov;

        public FOVModifier() {
        }

        public FOVModifier(Entity entity, Block block, float fov) {
            super(entity, block);
            this.fov = fov;
        }

        public float getFOV() {
            return fov;
        }

        public void setFOV(float fov) {
            this.fov = fov;
        }
    }

    public static class FogColors extends EntityViewRenderEvent {
        public float red;
        public float green;
        public float blue;

        public FogColors() {
        }

        public FogColors(Entity entity, Block block, float red, float green, float blue) {
            super(entity, block);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    /** The density only counts when a listener cancels the event. */
    @Cancelable
    public static class FogDensity extends EntityViewRenderEvent {
        public float density;

        public FogDensity() {
        }

        public FogDensity(Entity entity, Block block, float density) {
            super(entity, block);
            this.density = density;
        }
    }
}
