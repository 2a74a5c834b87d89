/*
 * Lists the anticheat checks the client can run. Each constant carries a key, a display title, a
 * default and a maximum threshold, and one to four German description lines. tentative() singles
 * out six checks as giving only a suspicion rather than a detection.
 */
package de.dranetor.client.stats.cheat;

/** Katalog der verfuegbaren Anticheat-Pruefungen. */
public enum Check {
    /**
     * The arguments are, in order: key, title, default threshold, maximum threshold, then the
     * description lines as varargs.
     */
    AUTOBLOCK("autoblock", "AutoBlock", 4, 20,
            "Schlägt zu, während er durchgehend", "mit dem Schwert blockt."),
    NOSLOW("noslow", "NoSlow", 5, 20,
            "Läuft beim Blocken, Essen oder", "Bogen spannen zu schnell."),
    OMNISPRINT("omnisprint", "Omni-Sprint", 5, 20,
            "Sprintet rückwärts oder seitwärts", "(normal nur nach vorne möglich)."),
    /**
     * Scaffold has three description lines.
     */
    SCAFFOLD("scaffold", "Scaffold", 3, 20,
            "Baut ohne nach unten zu schauen, tower't", "unmöglich schnell oder bridgt rückwärts", "schneller als legit möglich (ca. 5 Bl./s)."),
    KILLAURA("killaura", "KillAura", 4, 20,
            "Wiederholte Treffer bei abweichendem Yaw/Pitch.", "Kurze legale Flicks können fehlen; nur Verdacht."),
    SPEED("speed", "Speed", 2, 20,
            "Bewegt sich schneller als mit", "Sprint-Jumps und Speed II möglich."),
    FLY("fly", "Fly", 2, 20,
            "Bleibt ohne Block unter sich", "in der Luft, ohne zu fallen."),
    REACH("reach", "Reach", 4, 20,
            "Trifft mit dem Schwert aus mehr als", "4.1 Blöcken (Ping schon eingerechnet)."),
    KEEPSPRINT("keepsprint", "KeepSprint", 4, 20,
            "Läuft nach einem Treffer im Sprint mit", "vollem Tempo weiter (normal: ca. 60 %)."),
    EATAURA("eataura", "Eat-Aura", 2, 20,
            "Trifft Gegner, während er isst oder", "einen Trank trinkt (normal unmöglich)."),
    VELOCITY("velocity", "Velocity", 4, 20,
            "Ignoriert sichtbare Rückstoßimpulse bei", "freiem Kopfraum. Teilreduktion nur als Verdacht."),
    WALLHIT("wallhit", "Treffer durch Wände", 3, 20,
            "Trifft Gegner, obwohl die Sicht komplett", "durch Blöcke versperrt ist (KillAura)."),
    AUTOCLICKER("autoclicker", "AutoClicker", 3, 20,
            "Auffällig regelmäßige Schlaganimationen.", "Server begrenzen sichtbare Klicks; nur Verdacht."),
    CRITICALS("criticals", "Criticals", 3, 20,
            "Macht kritische Treffer, obwohl er", "flach auf dem Boden steht (Packet-Crits)."),
    BEDAURA("bedaura", "BedAura / Nuker", 2, 20,
            "Baut ein Bett ab, das er nicht erreichen", "oder nicht sehen kann (durch Blöcke)."),
    STEP("step", "Step", 3, 20,
            "Läuft ohne Sprung einen ganzen Block", "oder mehr hoch."),
    /**
     * Blink has four description lines, and the last two warn that connection problems look the
     * same.
     */
    BLINK("blink", "Blink-Verdacht", 3, 20,
            "Bleibt plötzlich stehen und taucht dann", "mehrere Blöcke weiter vorne wieder auf.",
            "Verbindungsprobleme können gleich aussehen;", "daher nur ein statistischer Hinweis."),
    ROTATION("rotation", "Unmögliche Drehung", 3, 20,
            "Kopf über 90° nach oben/unten.", "Dauerhaft schnelles Drehen nur als Verdacht."),
    TIMER("timer", "Timer", 3, 20,
            "Läuft am Boden ohne Springen schneller", "als ein normaler Sprint (Spiel-Tempo erhöht)."),
    JESUS("jesus", "Jesus", 2, 20,
            "Läuft über Wasser, statt zu schwimmen."),
    NOFALL("nofall", "NoFall", 2, 20,
            "Fällt tief, bekommt aber keinen", "Fallschaden."),
    FASTPLACE("fastplace", "FastPlace", 3, 20,
            "Dichte oder regelmäßige sichtbare Platzierungen.", "Legitimes schnelles Klicken ist möglich; nur Verdacht."),
    FASTBREAK("fastbreak", "FastBreak", 3, 20,
            "Baut Blöcke viel schneller ab, als es", "mit seinem Werkzeug möglich ist."),
    AIMASSIST("aimassist", "Aim-Assist", 3, 20,
            "Zielt dauerhaft fast fehlerfrei auf", "einen ausweichenden Gegner; nur Verdacht."),
    /**
     * Triggerbot also has four lines and is one of the tentative checks.
     */
    TRIGGERBOT("triggerbot", "Triggerbot-Verdacht", 2, 20,
            "Schlägt bei wiederholten Zielwechseln", "auffällig gleichmäßig sofort zu.",
            "Statistischer Hinweis, auch bei neueren", "Spielversionen; kein sicherer Cheat-Nachweis.");

    /**
     * A lower-case identifier, distinct from the display title.
     */
    public final String key;
    /**
     * AcHistory uses this title as the key for its per-check counts. Renaming a title therefore
     * starts a new count in stored histories, and the old counts stay under the old name.
     */
    public final String title;
    /**
     * Defaults range from 2 to 5 across the constants, and every maximum is 20.
     */
    public final int defaultThreshold;
    public final int maxThreshold;
    /**
     * The varargs array is stored directly, so it holds between one and four lines.
     */
    public final String[] description;

    /** Pruefungen, die nur einen Verdacht liefern. */
    public boolean tentative() {
        // True for exactly six constants; every other check returns false.
        return this == TRIGGERBOT || this == BLINK || this == AUTOCLICKER
                || this == AIMASSIST || this == KILLAURA || this == FASTPLACE;
    }

    Check(String key, String title, int defaultThreshold, int maxThreshold, String... description) {
        this.key = key;
        this.title = title;
        this.defaultThreshold = defaultThreshold;
        this.maxThreshold = maxThreshold;
        this.description = description;
    }
}
