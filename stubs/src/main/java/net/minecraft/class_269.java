// Stand-in for the current Minecraft's net.minecraft.class_269 (intermediary name): a scoreboard: objectives, display slots, scores and teams.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_269 {
    private final Map<String, class_266> objectives = new LinkedHashMap<>();
    private final Map<class_8646, class_266> slots = new EnumMap<>(class_8646.class);
    private final Map<class_266, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamOf = new HashMap<>();

    public class_266 method_1168(String name, class_274 criterion, class_2561 displayName, class_274.class_275 renderType,
                                 boolean displayAutoUpdate, Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists");
        class_266 objective = new class_266(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Collection<class_266> method_1151() { return List.copyOf(objectives.values()); }
    public class_266 method_1189(class_8646 slot) { return slots.get(slot); }

    public void method_1158(class_8646 slot, class_266 objective) {
        if (objective == null) slots.remove(slot);
        else slots.put(slot, objective);
    }

    public void method_1194(class_266 objective) {
        objectives.remove(objective.method_1113());
        scores.remove(objective);
        slots.values().removeIf(o -> o == objective);
    }

    /** Sets scores of the holder in the objective. */
    public ScoreAccess method_1180(class_9015 holder, class_266 objective) {
        // No score exists until the returned setter is called; the game creates the holder's score
        // as soon as this method is called.
        return score -> scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(holder.name(), score);
    }

    public Collection<class_9011> method_1184(class_266 objective) {
        List<class_9011> entries = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((holder, score) -> entries.add(new class_9011(holder, score, null, null)));
        return entries;
    }

    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists");
        class_268 team = new class_268(name);
        teams.put(name, team);
        return team;
    }

    public Collection<class_268> method_1159() { return List.copyOf(teams.values()); }

    public void method_1191(class_268 team) {
        teams.remove(team.name());
        teamOf.values().removeIf(t -> t == team);
    }

    public boolean method_1172(String holder, class_268 team) {
        method_1195(holder);
        teamOf.put(holder, team);
        team.method_1204().add(holder);
        return true;
    }

    /** Takes the holder out of its team; false when it had none. */
    public boolean method_1195(String holder) {
        class_268 team = teamOf.remove(holder);
        if (team != null) team.method_1204().remove(holder);
        return team != null;
    }

    /** The objective of this name (null: none). */
    public class_266 method_1170(String name) { return objectives.get(name); }

    /** The team of this name (null: none). */
    public class_268 method_1153(String name) { return teams.get(name); }

    public class_268 method_1164(String holder) { return teamOf.get(holder); }

    /** Sets one holder's score (callers never name the class). */
    @FunctionalInterface
    public interface ScoreAccess { void method_55410(int score); }
}
