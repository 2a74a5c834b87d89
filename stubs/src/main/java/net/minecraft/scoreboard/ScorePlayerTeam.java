// Stand-in for Minecraft 1.8.9's net.minecraft.scoreboard.ScorePlayerTeam: a scoreboard team with prefix, suffix, colour and members.
package net.minecraft.scoreboard;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.EnumChatFormatting;

public class ScorePlayerTeam extends Team {
    private final String registeredName;
    private final Set<String> members = new LinkedHashSet<>();
    private String prefix = "", suffix = "";
    private EnumChatFormatting chatFormat = EnumChatFormatting.RESET;

    public ScorePlayerTeam(Scoreboard scoreboard, String name) {
        this.registeredName = name;
    }

    @Override public String func_96661_b() { return registeredName; }
    public Collection<String> func_96670_d() { return members; }
    public String func_96668_e() { return prefix; }
    /**
     * A null prefix or suffix becomes empty here; 1.8.9 throws IllegalArgumentException for it.
     */
    public void func_96666_b(String prefix) { this.prefix = prefix == null ? "" : prefix; }
    public String func_96663_f() { return suffix; }
    public void func_96662_c(String suffix) { this.suffix = suffix == null ? "" : suffix; }
    public EnumChatFormatting func_178775_l() { return chatFormat; }
    public void func_178774_a(EnumChatFormatting format) { chatFormat = format; }
    /**
     * Fixed at ALWAYS here; 1.8.9 keeps a settable value.
     */
    @Override public EnumVisible func_178770_i() { return EnumVisible.ALWAYS; }

    @Override public String func_142053_d(String name) { return prefix + name + suffix; }

    public static String func_96667_a(Team team, String name) { return team == null ? name : team.func_142053_d(name); }
}
