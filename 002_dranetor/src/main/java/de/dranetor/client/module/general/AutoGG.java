/*
 * Sends the configured message (default gg) once per world when a round-end line is recognised,
 * using the shared logic of AutoRoundChat.
 */
package de.dranetor.client.module.general;

public final class AutoGG extends AutoRoundChat {

    public AutoGG() {
        super("autogg", "Auto-GG", "Schreibt am Ende jeder Runde automatisch gg", "gg");
    }

    @Override
    boolean matches(String message) {
        // Lines containing a colon are rejected. The rest must start with one of the winner
        // prefixes or equal one of the result lines exactly, case included.
        return !message.contains(":") && (message.startsWith("1st Killer -")
                || message.startsWith("Winner -") || message.startsWith("Winners -")
                || message.startsWith("Gewinner -") || message.startsWith("Sieger -")
                || message.equals("VICTORY!") || message.equals("DEFEAT!")
                || message.equals("SIEG!") || message.equals("NIEDERLAGE!"));
    }

    @Override
    String delayDescription() {
        return "Wartezeit nach dem Rundenende";
    }
}
