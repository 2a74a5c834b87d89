/*
 * Collects evidence about one round: resources gained, shop purchases, the longest bridge, own
 * deaths, whether the bed was invisible, and the map name. start() opens a round and resets the
 * counters, and until then every recording method returns without effect. snapshot() turns the
 * collected fields into an immutable Snapshot that lists which areas are complete. reset() only
 * closes the round, and the next start() clears the counters.
 */
package de.dranetor.modern.ascy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AscyRoundEvidence {
    /**
     * armor, sword and pickaxe hold the round second of the first matching purchase, or -1 when
     * none was bought.
     */
    public record Snapshot(Set<String> complete, List<String> purchases, List<Integer> resources, int bridge,
            boolean invisBed, int armor, int sword, int pickaxe, int blocks, int voids, int unknownDeaths, String map,
            String theme) {
        /**
         * The copies make a Snapshot immutable even when the caller keeps changing the collections
         * it passed in.
         */
        public Snapshot {
            complete = Set.copyOf(complete);
            purchases = List.copyOf(purchases);
            resources = List.copyOf(resources);
        }

        public boolean knows(String area) {
            return complete.contains(area);
        }

        /**
         * The empty complete set makes knows() return false for every area.
         */
        public static Snapshot missing() {
            return new Snapshot(Set.of(), List.of(), List.of(0, 0, 0, 0), 0, false, -1, -1, -1, 0, 0, 0, "", "");
        }
    }

    private final List<String> purchases = new ArrayList<>();
    /**
     * last keeps the most recent count for each of the four resource slots, and resources adds up
     * only the increases.
     */
    private final int[] last = new int[4];
    private final int[] resources = new int[4];
    private boolean active;
    private boolean eligible;
    private boolean purchaseComplete;
    private boolean bridgeRun;
    private long started;
    private boolean invis;
    private int firstArmor = -1, firstSword = -1, firstPick = -1, blocks, voids, unknownDeaths, bestBridge, offTicks;
    private double runX, runY, runZ;
    private String map = "";

    public boolean active() { return active; }

    /**
     * Returns false and changes nothing when a round is already active. inventory needs at least
     * four entries, and negative counts become 0. Purchase data counts as complete only for
     * eligible rounds.
     */
    public boolean start(boolean eligible, long now, int[] inventory, String map) {
        if (active) return false;
        active = true;
        this.eligible = eligible;
        purchaseComplete = eligible;
        started = now;
        purchases.clear();
        firstArmor = firstSword = firstPick = -1;
        blocks = voids = unknownDeaths = bestBridge = offTicks = 0;
        invis = bridgeRun = false;
        this.map = cleanMap(map);
        for (int i = 0; i < 4; i++) last[i] = resources[i] = Math.max(0, inventory[i]);
        return true;
    }

    public void reset() { active = eligible = bridgeRun = false; }

    /**
     * The result is whole seconds since start, kept between 0 and Integer.MAX_VALUE; for example,
     * started 1000 and now 4500 gives 3.
     */
    public int seconds(long now) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, (now - started) / 1000L)); }

    public void inventory(int[] values) {
        if (!active) return;
        for (int i = 0; i < 4; i++) {
            int n = Math.max(0, values[i]);
            // Drops are ignored, so spent items still count as gathered: last 10, then 7, then 12
            // adds 5. The long sum keeps the total from overflowing.
            if (n > last[i]) resources[i] = (int) Math.min(Integer.MAX_VALUE, (long) resources[i] + n - last[i]);
            last[i] = n;
        }
    }

    /**
     * Purchases are matched by substring against English and German words. An item that is too
     * long, or a list that has reached 2048 entries, marks the purchase data incomplete and
     * records nothing.
     */
    public void purchase(String raw, long now) {
        if (!active) return;
        String item = raw.toLowerCase(Locale.ROOT).strip();
        if (item.length() > 200 || purchases.size() >= 2048) { purchaseComplete = false; return; }
        purchases.add(item);
        int sec = seconds(now);
        boolean armor = item.contains("armor") || item.contains("armour") || item.contains("rüstung");
        boolean sword = item.contains("sword") || item.contains("schwert");
        boolean pick = item.contains("pickaxe") || item.contains("spitzhacke");
        boolean block = item.contains("wool") || item.contains("wolle") || item.contains("clay") || item.contains("wood")
                || item.contains("end stone") || item.contains("glass") || item.contains("holz") || item.contains("endstein")
                || item.contains("glas");
        if (armor && firstArmor < 0) firstArmor = sec;
        if (sword && firstSword < 0) firstSword = sec;
        if (pick && firstPick < 0) firstPick = sec;
        if (block) blocks++;
        // Any item that fits no known category makes the purchase list incomplete.
        if (!(armor || sword || pick || block || item.matches(".*(axe|axt|shears|schere|tnt|fireball|feuerball|apple|apfel|bow|bogen|arrow|pfeil|potion|trank|bucket|eimer|pearl|perle|trap|falle|upgrade|stick|stock|ladder|leiter|sponge|schwamm|egg|ei|silverfish|golem|dream|pop-up|utility).*"))) purchaseComplete = false;
    }

    public void ownDeath(boolean voidDeath, boolean known) {
        if (!active) return;
        if (voidDeath) voids++;
        if (!known) unknownDeaths++;
        // A death ends the current bridge run.
        bridgeRun = false;
    }

    public void bed(boolean invisible) { if (active) invis |= invisible; }
    public void map(String value) { String name = cleanMap(value); if (active && !name.isEmpty()) map = name; }

    public void bridge(double x, double y, double z, boolean onGround, boolean airBelow, boolean flying, float fall) {
        if (!active || flying) return;
        // Falling more than 3, or moving more than 1.6 vertically from the run's start, breaks the
        // run.
        if (fall > 3 || (bridgeRun && Math.abs(y - runY) > 1.6d)) { bridgeRun = false; return; }
        if (onGround && airBelow) {
            offTicks = 0;
            if (!bridgeRun) { bridgeRun = true; runX = x; runY = y; runZ = z; }
            // The bridge length is the truncated horizontal distance from the run's start: from
            // (0,0) to (3,4) gives 5.
            bestBridge = Math.max(bestBridge, (int) Math.hypot(x - runX, z - runZ));
        } else if (bridgeRun && onGround && ++offTicks > 40) bridgeRun = false;
    }

    /**
     * resources, bridge, deaths and theme are always reported. purchases is reported only if every
     * purchase was categorized within the limits, and map only if a name is known.
     */
    public Snapshot snapshot(String theme) {
        if (!active || !eligible) return Snapshot.missing();
        Set<String> c = new HashSet<>(List.of("resources", "bridge", "deaths", "theme"));
        if (purchaseComplete) c.add("purchases");
        if (!map.isEmpty()) c.add("map");
        return new Snapshot(c, purchases, List.of(resources[0], resources[1], resources[2], resources[3]), bestBridge,
                invis, firstArmor, firstSword, firstPick, blocks, voids, unknownDeaths, map, theme);
    }

    public static String cleanMap(String input) {
        // Removes each § together with the character after it, trims the text and collapses runs
        // of whitespace. A null input gives "", and a result longer than 100 characters is
        // rejected as "".
        String map = input == null ? "" : input.replaceAll("§.", "").strip().replaceAll("\\s+", " ");
        return map.length() > 100 ? "" : map;
    }
}
