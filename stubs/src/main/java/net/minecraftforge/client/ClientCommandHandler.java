// Stand-in for Forge 1.8.9's net.minecraftforge.client.ClientCommandHandler: the client-side commands by name and alias.
package net.minecraftforge.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.command.ICommand;

public class ClientCommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
    private final Map<String, ICommand> commands = new HashMap<>();

    public Map<String, ICommand> func_71555_a() {
        return commands;
    }
}
