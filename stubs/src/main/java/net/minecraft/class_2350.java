// Stand-in for the current Minecraft's net.minecraft.class_2350 (intermediary name): a direction (the game's six, with their steps), and its axis.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0), field_11034(1, 0, 0);

    final int x, y, z;

    class_2350(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The direction of a step by these block offsets (of a diagonal step, its vertical part first). */
    static class_2350 of(int x, int y, int z) {
        for (class_2350 side : values()) if (side.y != 0 && side.y == y || side.z != 0 && side.z == z || side.x != 0 && side.x == x) return side;
        return field_11036;
    }

    /**
     * One axis constant only; the game's axis enum has three.
     */
    public enum class_2351 { field_11052 }
}
