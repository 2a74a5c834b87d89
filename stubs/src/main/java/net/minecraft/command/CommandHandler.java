// Stand-in for Minecraft 1.8.9's net.minecraft.command.CommandHandler: registers commands by name and alias and runs a typed command line.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ChatComponentTranslation;

public class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new HashMap<>();

    /** Runs the command line ("/name args..."); 1 if the command ran, 0 if not. */
    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        ICommand command = commandMap.get(parts[0]);
        if (command == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.permission"));
            return 0;
        }
        try {
            command.func_71515_b(sender, Arrays.copyOfRange(parts, 1, parts.length));
            return 1;
        } catch (CommandException e) {
            sender.func_145747_a(new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.exception"));
        }
        return 0;
    }

    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        if (command.func_71514_a() != null) for (String alias : command.func_71514_a()) commandMap.putIfAbsent(alias, command);
        return command;
    }

    public Map<String, ICommand> func_71555_a() { return commandMap; }
}
