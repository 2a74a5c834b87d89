// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldSettings: what a new world is made with, and the game modes.
package net.minecraft.world;

import net.minecraft.entity.player.PlayerCapabilities;

public final class WorldSettings {
    private final long seed;
    private final GameType gameType;
    private final boolean hardcore;
    private final WorldType terrainType;
    private String generatorOptions = "";

    /**
     * mapFeatures is dropped here, while the game keeps it.
     */
    public WorldSettings(long seed, GameType gameType, boolean mapFeatures, boolean hardcore, WorldType terrainType) {
        this.seed = seed;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.terrainType = terrainType;
    }

    public WorldSettings func_82750_a(String options) { generatorOptions = options; return this; }

    public boolean func_77158_f() { return hardcore; }
    public GameType func_77162_e() { return gameType; }

    public enum GameType {
        NOT_SET(-1, ""), SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

        private final int id;
        private final String name;

        GameType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int func_77148_a() { return id; }
        public String func_77149_b() { return name; }

        /** Sets the abilities this mode grants. */
        public void func_77147_a(PlayerCapabilities caps) {
            caps.field_75101_c = this == CREATIVE || this == SPECTATOR;
            caps.field_75098_d = this == CREATIVE;
            caps.field_75102_a = this == CREATIVE || this == SPECTATOR;
            // The edit flag is left alone, while the game clears it for adventure and spectator.
            caps.field_75100_b = this == SPECTATOR || this == CREATIVE && caps.field_75100_b;
        }
    }
}
