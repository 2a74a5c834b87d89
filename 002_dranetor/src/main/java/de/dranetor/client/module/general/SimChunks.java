package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeChunkManager;

/**
 * Force-loads the chunks around a sim field via Forge ChunkManager tickets, so bots far from
 * the spawn keep simulating. Tickets Forge hands back on world load are released right away.
 */
final class SimChunks {
	private SimChunks() {
	}

	private static Object mod; // the mod instance, provided at registration
	private static final List<ForgeChunkManager.Ticket> TICKETS = new ArrayList<>();

	/** Must be called once with the mod instance. */
	static void register(Object modInstance) {
		mod = modInstance;
		// Tickets Forge restores on world load are released immediately, so no chunks stay forced
		// from an earlier session.
		ForgeChunkManager.setForcedChunkLoadingCallback(modInstance, (tickets, world) -> {
			for (ForgeChunkManager.Ticket t : tickets)
				ForgeChunkManager.releaseTicket(t);
		});
	}

	/**
	 * Keeps a square of chunks loaded around (x,z) for the given world, up to the chunk list
	 * depth per ticket, until no more tickets are available. Releases previously held tickets first.
	 */
	static void hold(World w, int x, int z, int r) {
		release();
		// release() runs before this check, so old tickets are dropped even when register was
		// never called.
		if (mod == null)
			return;
		ForgeChunkManager.Ticket t = null;
		int n = 0;
		// Block coordinates are converted to chunk coordinates, rounding down for negatives. x=0,
		// r=40 gives cx from -3 to 2.
		for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++)
			for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++) {
				// A new ticket is requested once the current one holds its maximum chunk count.
				if (t == null || n >= t.getChunkListDepth()) {
					t = ForgeChunkManager.requestTicket(mod, w, ForgeChunkManager.Type.NORMAL);
					if (t == null) {
						BwLog.LOG.warn("[Simulator] Keine Chunk-Tickets mehr frei – ferne Bots können stehen bleiben");
						// Chunks forced so far stay held. The rest of the square stays unforced.
						return;
					}
					TICKETS.add(t);
					n = 0;
				}
				ForgeChunkManager.forceChunk(t, new ChunkCoordIntPair(cx, cz));
				n++;
			}
	}

	/** Releases all held chunk tickets. */
	static void release() {
		for (ForgeChunkManager.Ticket t : TICKETS) {
			try {
				ForgeChunkManager.releaseTicket(t);
			} catch (RuntimeException ignored) {
			}
		}
		TICKETS.clear();
	}

	/** Diagnostic: total number of currently forced chunks. */
	static int held() {
		int n = 0;
		for (ForgeChunkManager.Ticket t : TICKETS)
			n += t.getChunkList().size();
		return n;
	}
}
