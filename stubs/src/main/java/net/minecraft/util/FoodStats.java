// Stand-in for Minecraft 1.8.9's net.minecraft.util.FoodStats: a player's food level and saturation.
package net.minecraft.util;

import net.minecraft.nbt.NBTTagCompound;

public class FoodStats {
    private int foodLevel = 20;
    private float foodSaturationLevel = 5.0F;

    /** Eats: food adds to the level (at most 20), saturation by food times modifier times 2, at most the new level. */
    public void func_75122_a(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        foodSaturationLevel = Math.min(foodSaturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public int func_75116_a() { return foodLevel; }
    public float func_75115_e() { return foodSaturationLevel; }

    public void func_75114_a(int level) { foodLevel = level; }

    public void func_75119_b(float saturation) { foodSaturationLevel = saturation; }

    public void func_75112_a(NBTTagCompound tag) {
        if (!tag.func_150297_b("foodLevel", 99)) return;
        foodLevel = tag.func_74762_e("foodLevel");
        foodSaturationLevel = tag.func_74760_g("foodSaturationLevel");
    }

    /**
     * Only level and saturation are saved and loaded here; Minecraft also keeps foodTickTimer and
     * foodExhaustionLevel in the tag.
     */
    public void func_75117_b(NBTTagCompound tag) {
        tag.func_74768_a("foodLevel", foodLevel);
        tag.func_74776_a("foodSaturationLevel", foodSaturationLevel);
    }
}
