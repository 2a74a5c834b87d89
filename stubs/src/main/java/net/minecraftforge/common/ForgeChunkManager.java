// Stand-in for Forge 1.8.9's net.minecraftforge.common.ForgeChunkManager: tickets that hold chunks forced loaded; plain bookkeeping, no world behind it.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;

public class ForgeChunkManager {
    public interface LoadingCallback {
        void ticketsLoaded(List<Ticket> tickets, World world);
    }

    public enum Type {
        NORMAL
    }

    public static class Ticket {
        private final Set<ChunkCoordIntPair> chunks = new LinkedHashSet<>();

        public int getChunkListDepth() {
            // Fixed at 25; Forge reads it from config.
            return 25;
        }

        public Set<ChunkCoordIntPair> getChunkList() {
            return Collections.unmodifiableSet(chunks);
        }
    }

    /** No world saves tickets here, so the callback is never handed any to restore. */
    public static void setForcedChunkLoadingCallback(Object mod, LoadingCallback loadingCallback) {
    }

    public static Ticket requestTicket(Object mod, World world, Type type) {
        return new Ticket();
    }

    public static void forceChunk(Ticket ticket, ChunkCoordIntPair chunk) {
        // Unlike Forge, nothing caps the set at getChunkListDepth() by dropping the oldest chunk.
        ticket.chunks.add(chunk);
    }

    public static void releaseTicket(Ticket ticket) {
        ticket.chunks.clear();
    }
}
