// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.gameevent.TickEvent: the tick events, each posted at the START and END of its tick.
package net.minecraftforge.fml.common.gameevent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Unlike Forge's, carries no tick Type or Side, only the phase.
 */
public class TickEvent extends Event {
    public enum Phase {
        START, END
    }

    public Phase phase;

    public TickEvent() {
    }

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent() {
        }

        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent() {
        }

        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class RenderTickEvent extends TickEvent {
        public float renderTickTime;

        public RenderTickEvent() {
        }

        public RenderTickEvent(Phase phase, float renderTickTime) {
            super(phase);
            this.renderTickTime = renderTickTime;
        }
    }

    public static class PlayerTickEvent extends TickEvent {
        public EntityPlayer player;

        public PlayerTickEvent() {
        }

        public PlayerTickEvent(Phase phase, EntityPlayer player) {
            super(phase);
            this.player = player;
        }
    }
}
