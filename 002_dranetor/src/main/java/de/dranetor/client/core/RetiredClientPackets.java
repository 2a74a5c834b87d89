/*
 * Keeps weak references to handlers that have been cleaned up and checks each queued packet
 * against them before delivery. retire and the lookup both lock on the class and prune cleared
 * references while they scan. dispatch counts every dropped packet.
 */
package de.dranetor.client.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

/** Drops queued packets addressed to net handlers that have already been cleaned up. */
public final class RetiredClientPackets {
    /**
     * Weak references let cleaned-up handlers be collected even while they are listed here.
     */
    private static final List<WeakReference<Object>> retired = new ArrayList<>();
    private static final AtomicLong discarded = new AtomicLong();

    public static long discardedCount() {
        return discarded.get();
    }

    private RetiredClientPackets() {
    }

    public static synchronized void retire(Object handler) {
        if (handler == null) {
            return;
        }
        for (Iterator<WeakReference<Object>> i = retired.iterator(); i.hasNext(); ) {
            Object previous = i.next().get();
            if (previous == null) {
                i.remove();
            } else if (previous == handler) {
                return;
            }
        }
        retired.add(new WeakReference<Object>(handler));
    }

    /**
     * Shares the class lock with retire, so a scan never overlaps with an add.
     */
    private static synchronized boolean retired(Object handler) {
        for (Iterator<WeakReference<Object>> i = retired.iterator(); i.hasNext(); ) {
            Object previous = i.next().get();
            if (previous == null) {
                i.remove();
            } else if (previous == handler) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the lookup holds the lock; the packet itself is processed outside it.
     */
    public static void dispatch(Packet packet, INetHandler handler) {
        if (!retired(handler)) {
            packet.func_148833_a(handler);
        } else {
            discarded.incrementAndGet();
        }
    }
}
