// Stand-in for Minecraft 1.8.9's net.minecraft.command.CommandHandler: registers commands by name and alias.
package net.minecraft.command;

import java.util.HashMap;
import java.util.Map;

public class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new HashMap<>();

    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        if (command.func_71514_a() != null) for (String alias : command.func_71514_a()) commandMap.putIfAbsent(alias, command);
        return command;
    }

    public Map<String, ICommand> func_71555_a() { return commandMap; }
}
