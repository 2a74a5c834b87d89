// Stand-in for Minecraft 1.8.9's net.minecraft.command.CommandBase: the base of chat commands with its defaults and tab-completion helpers.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.BlockPos;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }

    public List<String> func_71514_a() { return Collections.emptyList(); }

    /** Without a server behind the sender only commands that need no permission level may run. */
    public boolean func_71519_b(ICommandSender sender) { return func_82362_a() <= 0; }

    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) { return null; }

    /** The possibilities that start with the last argument, ignoring case. */
    public static List<String> func_71530_a(String[] args, String... possibilities) {
        return func_175762_a(args, Arrays.asList(possibilities));
    }

    public static List<String> func_175762_a(String[] args, Collection<?> possibilities) {
        String last = args[args.length - 1];
        List<String> matches = new ArrayList<>();
        for (Object possibility : possibilities) {
            String s = String.valueOf(possibility);
            if (s.regionMatches(true, 0, last, 0, last.length())) matches.add(s);
        }
        return matches;
    }

    public int compareTo(ICommand other) {
        return func_71517_b().compareTo(other.func_71517_b());
    }
}
