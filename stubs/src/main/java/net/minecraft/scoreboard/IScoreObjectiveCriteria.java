// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.IScoreObjectiveCriteria: what an objective counts; only the plain "dummy" kind is named.
package net.minecraft.scoreboard;

/**
 * 1.8.9's interface also has a read-only flag and a render type.
 */
public interface IScoreObjectiveCriteria {
    IScoreObjectiveCriteria field_96641_b = () -> "dummy";

    String func_96636_a();
}
