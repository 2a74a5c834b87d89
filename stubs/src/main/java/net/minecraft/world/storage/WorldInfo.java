// Stand-in for Minecraft 1.8.9's net.minecraft.world.storage.WorldInfo: a world's time, weather, difficulty, rules and spawn.
package net.minecraft.world.storage;

import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.GameRules;
import net.minecraft.world.WorldSettings;

public class WorldInfo {
    private final boolean hardcore;
    private final GameRules gameRules = new GameRules();
    private long totalTime, worldTime;
    private int spawnX, spawnY = 64, spawnZ;
    private boolean raining, thundering;
    private int rainTime, cleanWeatherTime;
    private EnumDifficulty difficulty = EnumDifficulty.NORMAL;

    /**
     * Only hardcore is taken, while the game also copies the seed, game type and name.
     */
    public WorldInfo(WorldSettings settings, String name) {
        this.hardcore = settings.func_77158_f();
    }

    public boolean func_76093_s() { return hardcore; }
    public GameRules func_82574_x() { return gameRules; }

    public long func_82573_f() { return totalTime; }
    public void func_82572_b(long time) { totalTime = time; }
    public long func_76073_f() { return worldTime; }
    public void func_76068_b(long time) { worldTime = time; }

    public int func_76079_c() { return spawnX; }
    public int func_76075_d() { return spawnY; }
    public int func_76074_e() { return spawnZ; }

    public void func_176143_a(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
    }

    public void func_76084_b(boolean raining) { this.raining = raining; }
    public void func_76069_a(boolean thundering) { this.thundering = thundering; }
    public void func_76080_g(int time) { rainTime = time; }
    public void func_176142_i(int time) { cleanWeatherTime = time; }

    public EnumDifficulty func_176130_y() { return difficulty; }
    public void func_176144_a(EnumDifficulty difficulty) { this.difficulty = difficulty; }
}
