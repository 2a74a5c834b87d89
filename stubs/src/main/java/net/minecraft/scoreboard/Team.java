// Stand-in for Minecraft 1.8.9: net.minecraft.scoreboard.Team. Shell; its callers in this tree say what it holds.
package net.minecraft.scoreboard;

public class Team {
}
