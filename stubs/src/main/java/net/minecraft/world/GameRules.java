// Stand-in for Minecraft 1.8.9's net.minecraft.world.GameRules: named rule values as strings.
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private final Map<String, String> rules = new LinkedHashMap<>();

    public GameRules() {
        // reducedDebugInfo, which Minecraft defines as "false", is missing here, so it reads as
        // "".
        for (String r : "doFireTick mobGriefing keepInventory doMobSpawning doMobLoot doTileDrops doEntityDrops commandBlockOutput naturalRegeneration doDaylightCycle logAdminCommands showDeathMessages sendCommandFeedback".split(" "))
            rules.put(r, "true");
        rules.put("randomTickSpeed", "3");
        rules.put("keepInventory", "false");
    }

    public void func_82764_b(String rule, String value) { rules.put(rule, value); }
    public String func_82767_a(String rule) { return rules.getOrDefault(rule, ""); }
}
