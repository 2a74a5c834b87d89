// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.ScoreObjective: a named objective with its display name.
package net.minecraft.scoreboard;

public class ScoreObjective {
    private final Scoreboard scoreboard;
    private final String name;
    private String displayName;

    public ScoreObjective(Scoreboard scoreboard, String name, IScoreObjectiveCriteria criteria) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = name;
    }

    public Scoreboard func_96682_a() { return scoreboard; }
    public String func_96679_b() { return name; }
    public String func_96678_d() { return displayName; }
    /**
     * Only the name changes; 1.8.9 also tells the scoreboard, which passes the change on.
     */
    public void func_96681_a(String displayName) { this.displayName = displayName; }
}
