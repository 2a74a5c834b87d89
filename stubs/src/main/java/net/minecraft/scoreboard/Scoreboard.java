// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.Scoreboard: objectives, scores, display slots (0 list, 1 sidebar, 2 below name) and teams.
package net.minecraft.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * It has none of the hooks that 1.8.9's Scoreboard calls on every change to objectives, scores,
 * slots and teams, which the server's scoreboard overrides to send updates to clients.
 */
public class Scoreboard {
    private final Map<String, ScoreObjective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<ScoreObjective, Score>> scores = new LinkedHashMap<>();
    private final ScoreObjective[] displaySlots = new ScoreObjective[19];
    private final Map<String, ScorePlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, ScorePlayerTeam> teamsByPlayer = new HashMap<>();

    public ScoreObjective func_96518_b(String name) { return objectives.get(name); }

    public ScoreObjective func_96535_a(String name, IScoreObjectiveCriteria criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        ScoreObjective o = new ScoreObjective(this, name, criteria);
        objectives.put(name, o);
        return o;
    }

    public Collection<ScoreObjective> func_96514_c() { return objectives.values(); }

    public void func_96519_k(ScoreObjective objective) {
        objectives.remove(objective.func_96679_b());
        for (int i = 0; i < displaySlots.length; i++) if (displaySlots[i] == objective) displaySlots[i] = null;
        for (Map<ScoreObjective, Score> m : scores.values()) m.remove(objective);
    }

    /** The entry's score on the objective, made at 0 when it has none. */
    public Score func_96529_a(String name, ScoreObjective objective) {
        // Any name is taken here; 1.8.9 throws IllegalArgumentException for a name over 40
        // characters.
        return scores.computeIfAbsent(name, k -> new LinkedHashMap<>()).computeIfAbsent(objective, o -> new Score(this, o, name));
    }

    public void func_178822_d(String name, ScoreObjective objective) {
        Map<ScoreObjective, Score> m = scores.get(name);
        if (m == null) return;
        if (objective == null) scores.remove(name);
        else {
            m.remove(objective);
            if (m.isEmpty()) scores.remove(name);
        }
    }

    /** The objective's scores, lowest first. */
    public Collection<Score> func_96534_i(ScoreObjective objective) {
        List<Score> list = new ArrayList<>();
        for (Map<ScoreObjective, Score> m : scores.values()) {
            Score s = m.get(objective);
            if (s != null) list.add(s);
        }
        list.sort(Comparator.comparingInt(Score::func_96652_c).thenComparing(Score::func_96653_e, String.CASE_INSENSITIVE_ORDER.reversed()));
        return list;
    }

    public void func_96530_a(int slot, ScoreObjective objective) { displaySlots[slot] = objective; }
    public ScoreObjective func_96539_a(int slot) { return displaySlots[slot]; }

    public ScorePlayerTeam func_96508_e(String name) { return teams.get(name); }

    public ScorePlayerTeam func_96527_f(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        ScorePlayerTeam t = new ScorePlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }

    public void func_96511_d(ScorePlayerTeam team) {
        teams.remove(team.func_96661_b());
        for (String member : new ArrayList<>(team.func_96670_d())) teamsByPlayer.remove(member);
    }

    public Collection<ScorePlayerTeam> func_96525_g() { return teams.values(); }

    /** Moves the player into the team; false when the team does not exist. */
    public boolean func_151392_a(String player, String team) {
        ScorePlayerTeam t = teams.get(team);
        if (t == null) return false;
        ScorePlayerTeam old = teamsByPlayer.get(player);
        if (old != null) old.func_96670_d().remove(player);
        teamsByPlayer.put(player, t);
        t.func_96670_d().add(player);
        return true;
    }

    public ScorePlayerTeam func_96509_i(String player) { return teamsByPlayer.get(player); }
}
