/*
 * Holds the current inventory and an epoch counter that grows on every scope change and clear().
 * Callers capture the epoch before a request and pass it back to accept(), so a response that
 * outlives its scope is ignored.
 */
package de.dranetor.modern.shop;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public final class ShopSession {
    private String identity = "";
    private long epoch;
    private ShopInventory inventory = ShopInventory.empty();

    public long scope(String value) {
        if (!identity.equals(value)) {
            identity = value;
            inventory = ShopInventory.empty();
            epoch++;
        }
        return epoch;
    }

    public long epoch() { return epoch; }
    public void clear() { inventory = ShopInventory.empty(); epoch++; }

    /**
     * Returns false for a stale epoch or a lease that lapsed by received; parse() failures are
     * thrown to the caller and leave the inventory unchanged.
     */
    public boolean accept(long requested, JsonObject response, String owner, long sent, long received) {
        if (requested != epoch) return false;
        ShopInventory next = ShopInventory.parse(response, owner, sent);
        if (!next.current(received)) return false;
        inventory = next;
        return true;
    }

    public boolean owns(String id, long now) { return inventory.owns(id, now); }
    public boolean permanent(String id, long now) { return owns(id, now) && inventory.permanent().contains(id); }
    public boolean confirmed(long now) { return inventory.current(now); }
    public boolean club(long now) { return inventory.club(now); }
    public List<String> active(String selection, long now) { return ShopItems.equipment(Arrays.asList(selection.split("\\|"))).stream().filter(id -> owns(id, now)).toList(); }
}
