// Stand-in for the current Minecraft's chat HUD (callers never name the class): keeps the added messages; the start may print each.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ChatHud {
    /** Set by the start: gets the text of every added message; null = silent. */
    public static Consumer<String> printer;
    private final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        // Every message is kept, in the order added, unlike Minecraft's chat HUD, which keeps at
        // most 100 with the newest first.
        messages.add(message);
        if (printer != null) printer.accept(message.getString());
    }

    /** The added messages, oldest first. */
    public List<class_2561> messages() { return List.copyOf(messages); }
}
