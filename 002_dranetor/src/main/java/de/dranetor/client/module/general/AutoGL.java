/*
 * Sends the configured message (default gl) once per world when a start countdown line is seen.
 */
package de.dranetor.client.module.general;

import java.util.regex.Pattern;

public final class AutoGL extends AutoRoundChat {

    /**
     * matches() needs the whole trimmed line: "The game starts in 3 seconds!" matches, but "…in 10
     * seconds" does not, because only 1 to 5 is allowed.
     */
    private static final Pattern COUNTDOWN = Pattern.compile(
            "(?:The game starts in [1-5] seconds?|Das Spiel (?:beginnt|startet) in [1-5] Sekunden?)[!.]?");

    public AutoGL() {
        super("autogl", "Auto-GL", "Wünscht vor jeder Runde automatisch gl", "gl");
    }

    @Override
    boolean matches(String message) {
        return COUNTDOWN.matcher(message).matches();
    }

    @Override
    String delayDescription() {
        return "Wartezeit nach dem Start-Countdown";
    }
}
