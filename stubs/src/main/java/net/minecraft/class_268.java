// Stand-in for the current Minecraft's net.minecraft.class_268 (intermediary name): a scoreboard team with its name prefix.
package net.minecraft;

public class class_268 {
    private final String name;
    private class_2561 prefix = class_2561.method_43473();
    private final java.util.Set<String> players = new java.util.LinkedHashSet<>();

    class_268(String name) { this.name = name; }

    public String name() { return name; }
    public class_2561 method_1144() { return prefix; }
    public void method_1138(class_2561 prefix) { this.prefix = prefix; }
    /** The names of the team's members. */
    public java.util.Collection<String> method_1204() { return players; }

    /** The name as the team shows it: prefix, then the name. */
    public static class_5250 method_1142(class_268 team, class_2561 name) {
        // Prefix only here; the game also appends the team's suffix and colours the name.
        return team == null ? name.method_27661() : class_2561.method_43473().method_10852(team.prefix).method_10852(name);
    }
}
