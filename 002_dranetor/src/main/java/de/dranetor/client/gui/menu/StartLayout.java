package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Module;

import java.util.List;

/**
 * Startseiten-Layout: zeichnet die Startseite über einen {@link Host} und liefert eine verkleinerte
 * Vorschau für eine Stimmung.
 */
interface StartLayout {

    /**
     * Design-world size, equal to StartIntro's W and H.
     */
    float W = 1280.0F;
    float H = 720.0F;

    /** Die Host-Seite, in die das Layout eingebettet wird. Liefert ihm, was es zum Bauen braucht. */
    interface Host {
        /**
         * Host supplies everything a layout needs to build the start page. The layout calls these
         * methods rather than opening screens or changing modules itself.
         */
        List<Module> quick();                           // Schnellzugriffs-Module
        void openGroup(MenuModel.Group g);              // Modulgruppe öffnen
        void openPanel(Module m);                       // Modulpanel öffnen
        void toggle(Module m);                          // Modul umschalten
        void focusSearch();                             // Suchfeld fokussieren
        boolean animations();                           // Animationen an?
        void tooltip(String q);                         // Tooltip anzeigen
        void openDesign();                              // Design-Einstellungen öffnen
        void openMods();                                // Mod-Übersicht öffnen
        String search();                                // aktueller Suchtext
        boolean searchFocused();                        // Suchfeld fokussiert?

        /** Zurück zur Startseite. */
        void home();
    }

    /** Startseite zeichnen. */
    void page(Host h);

    /** Verkleinerte Vorschau der Startseite für die gewählte Stimmung im Bereich (vx, vy, vw, vh). */
    void preview(Design.Mood mood, float vx, float vy, float vw, float vh);
}
