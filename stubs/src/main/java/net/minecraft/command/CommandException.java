// Stand-in for Minecraft 1.8.9's net.minecraft.command.CommandException: a command failed; the message is shown to the sender.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] errorObjects;

    public CommandException(String message, Object... objects) {
        super(message);
        this.errorObjects = objects;
    }

    public Object[] func_74844_a() { return errorObjects; }
}
