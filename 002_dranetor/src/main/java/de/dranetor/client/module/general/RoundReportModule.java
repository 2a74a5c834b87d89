/*
 * Holds the report module's hidden on-switch and eight toggles, one per group of round-report
 * blocks. init adds the toggles to the settings and installs two hooks on RoundReport: enabled
 * follows ON, and show maps a block key to its toggle. The keys xp, plan and karriere share XP,
 * and every unknown key falls under OTHER. A block therefore appears only when both the module and
 * its toggle are on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.setting.BoolSetting;

/** Der Rundenbericht ist das zentrale Sammelmodul: EIN kompakter Block nach der Runde mit
 *  allem Relevanten, du entscheidest mit den Häkchen, was überhaupt in den Chat darf. */
public final class RoundReportModule extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /**
     * Static so the show hook reads the current value each time it is asked.
     */
    static final BoolSetting RANKED = new BoolSetting("ranked",  "Ranked (RP und Rang)", true);
    static final BoolSetting FIGHTS = new BoolSetting("fights",  "Kämpfe (Coach)", true);
    static final BoolSetting AI     = new BoolSetting("ai",      "KI-Coach (Note und Tipp)", true);
    static final BoolSetting LEARN  = new BoolSetting("learn",   "Lernpunkte (gegen deinen Schnitt)", true);
    static final BoolSetting XP     = new BoolSetting("xp",      "XP, Tagesplan und Karriere", true);
    static final BoolSetting EVENT  = new BoolSetting("event",   "Saison-Events", true);
    static final BoolSetting JARVIS = new BoolSetting("jarvis",  "Jarvis (Top-Momente)", true);
    static final BoolSetting OTHER  = new BoolSetting("other",   "Sonstiges (Bilanz, Team, Üben, Web)", true);

    public RoundReportModule() {
        super("rundenbericht", "Rundenbericht",
                "Alles nach der Runde als ein kompakter Block im Chat – du wählst, was drinsteht", Category.CHAT);
    }

    @Override public String icon() { return "chat"; }

    @Override
    public void init() {
        this.bindEnabled(ON::get, ON::set);
        add(RANKED.desc("+RP, neuer Rang, Link zu den Details"));
        add(FIGHTS.desc("Kämpfe der Runde mit Note und häufigstem Fehler"));
        add(AI.desc("Note der Runde und der wichtigste Tipp"));
        // The text says last 10 rounds, matching WINDOW in RoundInsights; keep both in step.
        add(LEARN.desc("Zwei Schwächen und eine Stärke dieser Runde im Vergleich zu deinen letzten 10 Runden"));
        add(XP.desc("XP der Runde zusammengezählt, erledigte Aufgaben, Level-Aufstieg"));
        add(EVENT.desc("Geschaffte Herausforderungen und Event-Pass-Stufe"));
        add(JARVIS.desc("Deine Top-Momente mit Link zum Replay"));
        add(OTHER.desc("Runden-Bilanz, Team-Rückblick, Simulator-Vorschlag, Replay online"));
        // die Blöcke erscheinen nur, wenn das Modul UND die Zeile an sind
        RoundReport.enabled = ON::on;
        RoundReport.show = key -> {
            // Each key is compared with equals called on the literal, so a null key falls through
            // to OTHER instead of throwing.
            if ("ranked".equals(key)) return RANKED.on();
            if ("coach".equals(key)) return FIGHTS.on();
            if ("ki".equals(key)) return AI.on();
            if ("lernen".equals(key)) return LEARN.on();
            if ("xp".equals(key) || "plan".equals(key) || "karriere".equals(key)) return XP.on();
            if ("event".equals(key)) return EVENT.on();
            if ("jarvis".equals(key)) return JARVIS.on();
            // Any key not named above, including one added later, is governed by OTHER.
            return OTHER.on(); // alle übrigen Blöcke
        };
    }
}
