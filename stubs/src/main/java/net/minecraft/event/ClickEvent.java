// Stand-in for Minecraft 1.8.9's net.minecraft.event.ClickEvent: what clicking a chat text does (open a link, run or suggest a command).
package net.minecraft.event;

public class ClickEvent {
    /**
     * Lacks Minecraft's CHANGE_PAGE action.
     */
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150669_a() { return action; }
    public String func_150668_b() { return value; }
}
