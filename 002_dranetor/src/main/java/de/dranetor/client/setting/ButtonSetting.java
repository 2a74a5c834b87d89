package de.dranetor.client.setting;

import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.function.Supplier;

/** An action (not persisted): fires a callback on click. Optionally guarded by a confirmation:
    the first click arms, the second within {@link #CONFIRM_WINDOW_MS} performs. The label is
    supplied dynamically so the armed state can show its confirmation prompt. */
public class ButtonSetting extends Setting<Boolean> {

    /**
     * Confirmation window: 3000 ms after the first click.
     */
    private static final long CONFIRM_WINDOW_MS = 3000;

    private final Runnable action;
    private Supplier<String> label;
    private boolean confirm;
    private long armedUntil;

    public ButtonSetting(String id, String name, Runnable action) {
        super(id, name, false);
        this.action = action;
        this.label = () -> name;
        noSave();
    }

    public ButtonSetting label(Supplier<String> l) {
        this.label = l;
        return this;
    }

    public ButtonSetting confirm() {
        this.confirm = true;
        return this;
    }

    public boolean isArmed() {
        // Wall-clock based: the armed state lapses on its own once the window passes, without any
        // reset.
        return confirm && System.currentTimeMillis() < armedUntil;
    }

    public String label() {
        if (isArmed()) return "Wirklich? Nochmal klicken";
        // A throwing label supplier falls back to the fixed name so the row still renders.
        try {
            return label.get();
        } catch (RuntimeException e) {
            return name;
        }
    }

    public void press() {
        // On a confirm button, a press outside the window only arms it.
        if (confirm && !isArmed()) {
            armedUntil = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
            return;
        }
        // Disarm before running, so the next action needs a fresh confirmation.
        armedUntil = 0;
        action.run();
    }

    @Override
    public boolean matches(String query) {
        // While armed, this also matches the confirmation prompt text.
        return super.matches(query) || label().toLowerCase(Locale.ROOT).contains(query);
    }

    @Override
    public JsonElement toJson() {
        return null;
    }

    @Override
    public void fromJson(JsonElement e) {
    }
}
