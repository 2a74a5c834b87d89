/*
 * Catalogue of German coaching tips. Each constant carries a lookup key, a short title, a text on
 * why the fault matters and a text on how to fix it. Report.candidates picks constants directly
 * when its measured conditions hold. Report shows the title in both chat summaries and prints the
 * how text on a "So geht's" line under each kept finding. byKey maps a key string back to its
 * constant by scanning all values and returns null when none matches.
 */
package de.dranetor.client.coach.fight;

/**
 * Tip catalogue: each tip has a lookup key, a title, why it matters and how to fix it.
 */
public enum Tip
{
    /**
     * Chosen when at least 40 % of three or more landed hits were made without sprinting.
     */
    NO_SPRINT("noSprint", "Mehr im Sprint schlagen",
        "Nur Treffer im Sprint stoßen den Gegner richtig weit weg – ungefähr "
            + "doppelt so weit wie ohne Sprint. Ohne Sprint bleibt er nah und "
            + "kann sofort zurückschlagen.",
        "Beim Angreifen sprinten (Strg halten, W doppelt tippen oder Toggle Sprint). "
            + "Nach jedem Treffer W ganz kurz loslassen und wieder drücken – so ist "
            + "auch der nächste Schlag ein Sprint-Treffer."),

    /**
     * Chosen when four or more follow-up hits passed without a sprint reset while most hits were
     * still sprint hits.
     */
    NO_RESET("noReset", "Sprint nach jedem Treffer neu starten (W-Tap)",
        "Der extra Rückstoß gilt nur für den ersten Treffer eines Sprints. "
            + "Läufst du einfach weiter, wird jeder weitere Treffer schwächer "
            + "und der Gegner kommt wieder an dich ran. W-Tap ist die wichtigste "
            + "Technik für Combos.",
        "Direkt nach jedem Treffer W für einen Augenblick (ca. 0,1 s) loslassen "
            + "und sofort wieder drücken. Alternativen: kurz S antippen (S-Tap) oder "
            + "kurz Rechtsklick (Blockhit) – beides startet den Sprint ebenfalls neu."),

    /**
     * Chosen when the sprint was gone on the next hit at least twice and at least 30 % as often as
     * there were follow-ups.
     */
    SPRINT_LOST("sprintLost", "Sprint nicht verlieren",
        "Ohne Sprint machst du kaum Rückstoß – die Combo bricht ab und der "
            + "Gegner schlägt zurück.",
        "W gedrückt halten und nach einem kurzen Loslassen sofort wieder nach "
            + "vorne laufen. Nicht stehen bleiben oder rückwärts gehen. Bei 3 "
            + "Hungerkeulen oder weniger kannst du nicht sprinten – rechtzeitig essen."),

    /**
     * Chosen when half or more of at least three landed hits came while airborne.
     */
    AIR_HITS("airHits", "Weniger im Sprung schlagen",
        "Sprung-Treffer (Krits) machen zwar mehr Schaden, aber in der Luft "
            + "kannst du nicht lenken und verlierst den Sprint-Rückstoß. Der Gegner "
            + "trifft dich leichter, während du landest.",
        "Im Nahkampf am Boden bleiben und mit W-Tap kombinieren. Springen nur, um "
            + "Abstand aufzuholen oder wenn der Gegner schon in einer Ecke festsitzt."),

    /**
     * Chosen when the average hit distance over three or more hits exceeds 3.2 blocks.
     */
    DISTANCE("distance", "Näher rangehen",
        "Du schlägst oft an der äußersten Reichweite (3 Blöcke). Dort gehen "
            + "viele Schläge daneben oder kommen zu spät.",
        "Einen halben Block näher ran, bevor du zuschlägst. Achtung: Wenn du "
            + "steil nach unten schaust, ist deine Reichweite deutlich kürzer."),

    /**
     * Chosen for under 40 % accuracy over at least eight clicks, unless CLICK_SPAM already
     * applies.
     */
    LOW_ACCURACY("lowAccuracy", "Genauer zielen",
        "Klicks, die danebengehen, bringen nichts – in der Zeit trifft der "
            + "Gegner dich.",
        "Fadenkreuz auf Brust/Oberkörper des Gegners halten und seinen "
            + "Bewegungen mit der Maus folgen ('Tracking'). Lieber gleichmäßig "
            + "klicken als wild."),

    /**
     * Chosen for under 5 CPS in a fight of at least 3 seconds where more hits were taken than
     * given.
     */
    CLICK_SLOW("clickSlow", "Etwas schneller klicken",
        "Ein Spieler kann alle 0,5 Sekunden wieder Schaden nehmen. Klickst du "
            + "zu selten, verpasst du genau diesen Moment – der Gegner trifft dann "
            + "zuerst.",
        "Gute Spieler klicken etwa 7 bis 10 Mal pro Sekunde – gleichmäßig und "
            + "mit Ziel. Butterfly- oder Jitter-Klicken helfen; wichtiger ist, "
            + "dabei den Gegner im Fadenkreuz zu behalten."),

    /**
     * Chosen for 13 or more CPS with accuracy under 45 %; it excludes LOW_ACCURACY for the same
     * fight.
     */
    CLICK_SPAM("clickSpam", "Ruhiger klicken, besser zielen",
        "Sehr viele Klicks bringen nichts, wenn sie danebengehen: Mehr als ein "
            + "Treffer alle 0,5 Sekunden zählt ohnehin nicht. Wildes Klicken "
            + "verreißt die Maus.",
        "7–10 Klicks pro Sekunde reichen völlig. Konzentriere dich darauf, "
            + "dass die Maus der Brust des Gegners sauber folgt."),

    /**
     * Chosen when five or more hits were taken, more than were given, with a block share under 5
     * %.
     */
    NO_BLOCK("noBlock", "Zwischendurch blocken (Blockhit)",
        "Blocken mit dem Schwert halbiert den Schaden. Ohne Blocken verlierst "
            + "du Leben doppelt so schnell – besonders beim Hin-und-her-Schlagen "
            + "auf kurze Distanz.",
        "Nach einem Treffer kurz Rechtsklick drücken (blocken) und direkt "
            + "weiter schlagen. Nicht dauerhaft blocken – beim Blocken bist du langsamer."),

    /**
     * Chosen when under 20 % of at least four ground-hit chances were jump-reset and the player
     * was not ahead on hits.
     */
    JUMP_RESET("jumpReset", "Rückstoß mit Jump-Reset abfedern",
        "Springst du genau im Moment des Treffers, wird ein Teil des Rückstoßes "
            + "nach oben umgelenkt. Du fliegst weniger weit weg, bleibst am Gegner "
            + "dran und kommst aus seiner Combo raus.",
        "Sobald du getroffen wirst (Bildschirm wackelt rot), Leertaste drücken – "
            + "ideal ist etwa 1/10 Sekunde danach, nicht vorher. Dabei weiter nach "
            + "vorne auf den Gegner zulaufen."),

    /**
     * Chosen when the opponent landed four or more hits in a row.
     */
    COMBOED("comboed", "Aus Combos befreien",
        "Trifft dich der Gegner mehrmals hintereinander, kommst du nie zum "
            + "Zurückschlagen – so verliert man die meisten Kämpfe.",
        "Nicht geradeaus weiterlaufen: mit Jump-Reset den Rückstoß abfedern, "
            + "die Richtung wechseln (A/D) und zurückschlagen, sobald er in "
            + "Reichweite ist. Auf Brücken hilft ein Block zwischen euch."),

    /**
     * Chosen when four or more hits were taken, at least one given, no counter hits landed and the
     * worst streak stayed under four.
     */
    NO_COUNTER("noCounter", "Sofort zurückschlagen (Hit-Select)",
        "Direkt nach einem Treffer bist du kurz in der Luft. Schlägst du genau "
            + "dann zurück, bekommst du deutlich weniger Rückstoß (laut Minecraft-Wiki "
            + "ca. 40 % weniger) und landest vor deinem Gegner – damit drehst du den Kampf.",
        "Nicht blind anlaufen: Fadenkreuz schon auf dem Gegner halten, ihn den "
            + "ersten Schlag machen lassen und im selben Moment zurückschlagen."),

    /**
     * Chosen after at least 60 ticks when under 12 % of the time was spent strafing and the player
     * was not ahead on hits.
     */
    NO_STRAFE("noStrafe", "Seitlich ausweichen (Strafen)",
        "Läufst du nur geradeaus auf den Gegner zu, bist du leicht zu treffen "
            + "und er kann dich bequem comboen.",
        "Während des Kampfes A oder D gedrückt halten und die Richtung "
            + "unregelmäßig wechseln – die Maus bleibt auf dem Gegner. Auf "
            + "schmalen Brücken nur kurz, sonst fällst du selbst."),

    /**
     * Chosen after at least 40 ticks when 35 % or more of the fight was spent moving away from the
     * opponent.
     */
    RETREAT("retreat", "Dranbleiben statt zurückweichen",
        "Wer rückwärts läuft, macht keinen Rückstoß und gibt dem Gegner freie Treffer.",
        "Nach vorne auf den Gegner zu bleiben und seitlich ausweichen (Strafen), statt "
            + "rückwärts zu laufen. Wenn du fliehen willst, dann richtig: umdrehen, "
            + "sprinten, Blöcke hinter dir setzen."),

    /**
     * Chosen only for a lost fight that ended in the void; its fixed score of 1.6 ranks it above
     * most threshold-level findings.
     */
    VOID_DEATH("voidDeath", "Brückenkämpfe sicherer führen",
        "Du wurdest in die Leere gestoßen. Auf Brücken entscheidet Rückstoß, "
            + "nicht Schaden – ein einziger Sprint-Treffer kann reichen.",
        "Nicht an der Kante kämpfen. Beim Zuschlagen leicht zur Seite zielen, "
            + "damit der Gegner seitlich runterfällt. Ein Block direkt vor dem "
            + "Gegner stoppt ihn, Leitern an einer Säule verhindern Rückstoß. "
            + "Von oben (hochbauen) hast du den Vorteil."),

    /**
     * Chosen only for a lost fight that began with 8 health or less.
     */
    LOW_HP("lowHp", "Nicht mit wenig Leben kämpfen",
        "Mit wenigen Herzen reicht dem Gegner schon eine kurze Combo.",
        "Vorher kurz zurückziehen und heilen – Goldapfel essen oder die "
            + "Heilquelle auf der Insel nutzen. Erst mit (fast) vollen Herzen "
            + "wieder angreifen."),

    /**
     * Chosen only for a lost fight where the opponent had a higher armor or sword tier.
     */
    GEAR("gear", "Erst aufrüsten, dann kämpfen",
        "Der Gegner hatte bessere Ausrüstung. Gegen stärkere Rüstung oder ein "
            + "besseres Schwert gewinnt man auch mit guter Technik selten.",
        "Solche Kämpfe meiden, Ressourcen sammeln und Rüstung, Schwert oder die "
            + "Team-Upgrades Schärfe/Rüstungsschutz kaufen. Bis dahin mit Bogen, "
            + "Feuerball oder Rückstoß-Stock aus Distanz spielen.");

    /**
     * The key string used by byKey; all keys differ, so each one maps to exactly one constant.
     */
    public final String key;
    public final String title;
    public final String why;
    public final String how;

    Tip(String key, String title, String why, String how)
    {
        this.key = key;
        this.title = title;
        this.why = why;
        this.how = how;
    }

    /**
     * Compares with equals on each constant's key, so a null or unknown key falls through the loop
     * and returns null.
     */
    public static Tip byKey(String key)
    {
        for (Tip t : values())
        {
            if (t.key.equals(key))
            {
                return t;
            }
        }
        return null;
    }
}
