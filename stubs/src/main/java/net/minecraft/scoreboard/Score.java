// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.Score: one entry's points on one objective.
package net.minecraft.scoreboard;

public class Score {
    private final String playerName;
    private int points;

    public Score(Scoreboard scoreboard, ScoreObjective objective, String playerName) {
        this.playerName = playerName;
    }

    public int func_96652_c() { return points; }
    /**
     * Only the points are set; 1.8.9 also tells the scoreboard of the change.
     */
    public void func_96647_c(int points) { this.points = points; }
    public String func_96653_e() { return playerName; }
}
