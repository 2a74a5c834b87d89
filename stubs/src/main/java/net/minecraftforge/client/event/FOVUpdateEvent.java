// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.FOVUpdateEvent: the player's field of view factor is computed; newfov can be changed.
package net.minecraftforge.client.event;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

public class FOVUpdateEvent extends Event {
    public EntityPlayer entity;
    public float newfov;

    public FOVUpdateEvent() {
    }

    public FOVUpdateEvent(EntityPlayer entity, float fov) {
        this.entity = entity;
        this.newfov = fov;
    }
}
