// Stand-in for Forge 1.8.9's net.minecraftforge.client.ClientCommandHandler: the client-side commands (registered by name and alias through CommandHandler) and the run of a typed "/command" line through them.
package net.minecraftforge.client;

import java.util.Arrays;
import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandException;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import org.apache.logging.log4j.LogManager;

public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();

    /**
     * Runs a typed line ("/name arg arg") when name is a client command: 1 when it ran, -1 when it was refused
     * or failed (the reason shown in red in the chat), 0 when no client command has that name (the line is
     * then for the server).
     */
    public int executeCommand(ICommandSender sender, String message) {
        message = message.trim();
        if (message.startsWith("/"))
            message = message.substring(1);
        String[] words = message.split(" ");
        ICommand command = func_71555_a().get(words[0]);
        if (command == null)
            return 0;
        try {
            // No CommandEvent is posted first, unlike Forge, where a listener may cancel the
            // command.
            if (command.func_71519_b(sender)) {
                command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
                return 1;
            }
            showError(new ChatComponentText("You do not have permission to use this command."));
        } catch (CommandException e) {
            // Wrong-usage errors are not wrapped in the usage line here, as Forge does.
            showError(new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            LogManager.getLogger().warn("Couldn't process command: '" + message + "'", e);
            showError(new ChatComponentText("An unknown error occurred while attempting to perform this command"));
        }
        return -1;
    }

    private static void showError(IChatComponent reason) {
        Minecraft.func_71410_x().field_71456_v.func_146158_b().func_146227_a(new ChatComponentText("\u00a7c").func_150257_a(reason));
    }
}
