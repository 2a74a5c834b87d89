// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.Team: a team as other code sees it, its name-tag rule and name formatting.
package net.minecraft.scoreboard;

public abstract class Team {
    public boolean func_142054_a(Team other) { return other != null && this == other; }

    public abstract String func_96661_b();
    public abstract String func_142053_d(String name);
    public abstract EnumVisible func_178770_i();

    public enum EnumVisible {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
    }
}
