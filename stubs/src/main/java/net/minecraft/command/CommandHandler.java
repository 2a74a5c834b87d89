// Stand-in for Minecraft 1.8.9's net.minecraft.command.CommandHandler: registers commands by name and alias.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new HashMap<>();

    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        // An alias here never replaces an existing entry; the game lets it replace another
        // command's alias, though not a command's own name.
        if (command.func_71514_a() != null) for (String alias : command.func_71514_a()) commandMap.putIfAbsent(alias, command);
        return command;
    }

    public Map<String, ICommand> func_71555_a() { return commandMap; }

    /** Runs the command line ("/" first or not) for the sender when it may use the command; 1 when it ran, else 0. */
    @Override
    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String[] words = (rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand).trim().split(" +");
        ICommand command = commandMap.get(words[0]);
        try {
            if (command == null) throw new CommandException("Unknown command. Try /help for a list of commands");
            if (!command.func_71519_b(sender)) throw new CommandException("You do not have permission to use this command.");
            command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (CommandException e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + e.getMessage()));
            return 0;
        }
    }
}
