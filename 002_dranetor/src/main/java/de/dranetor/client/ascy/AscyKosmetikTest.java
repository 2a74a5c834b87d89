/*
 * Steps a test run through the Ascy cosmetic gallery pages, one named shot per page. The caller
 * invokes step with a counter that starts at 0 and rises by one on each call. Group 0 opens an
 * AscyTestScreen with fixed set. Each later group sets that open screen's gallerySlot and
 * galleryIds from one PAGES row and sets the static shot name. Once the counter passes the last
 * row, step closes the screen and returns -1.
 */
package de.dranetor.client.ascy;

import net.minecraft.client.Minecraft;

/**
 * Testlauf durch alle Ascy-Kosmetik-Seiten der Galerie, je Seite ein Shot.
 */
public final class AscyKosmetikTest {

    private AscyKosmetikTest() {}

    /**
     * Galerie des gerade offenen Test-Screens auf die nächste Seite (gesicherter Modus); -1 wenn alle durch.
     */
    public static int step(Minecraft mc, int group) {
        // While field_71439_g is null, nothing is opened or changed and 20 is returned, so the
        // same group can be retried.
        if (mc.field_71439_g == null) return 20;
        if (group == 0) {
            AscyTestScreen sc = new AscyTestScreen();
            sc.fixed = true;
            mc.func_147108_a(sc);
            return 15;
        }
        // Groups are offset by one because group 0 only opens the screen. With the 11 PAGES rows,
        // groups 1 to 11 show pages and group 12 closes the screen and returns -1.
        int i = group - 1;
        if (i >= PAGES.length) {
            mc.func_147108_a(null);
            return -1;
        }
        // This assumes the screen opened at group 0 is still current; any other screen here throws
        // a ClassCastException.
        AscyTestScreen sc = (AscyTestScreen) mc.field_71462_r;
        sc.gallerySlot = (String) PAGES[i][0];
        sc.galleryIds = (String[]) PAGES[i][2];
        // For example, group 2 selects PAGES[1], so shot becomes "ascykosmetik_huete_2".
        shot = "ascykosmetik_" + PAGES[i][1];
        return 8;
    }

    /**
     * Name des Shots der aktuell gezeigten Seite.
     */
    public static String shot;

    // Hüte
    private static final String[] HUT =
            {
                    "win25", "pazifist", "ninja", "rache", "kbking", "architekt", "sparfuchs", "hamster", "dream",
                    "tips10", "tagebuchschreiber", "gesunde_pause", "gelassen", "ascy_feed", "feinschmecker",
                    "fotograf", "modeexperte", "unterwegs", "grusel", "geburtstag", "fruehstueck", "marathon",
                    "secret_night", "schnarcher", "mentor1"};
    /**
     * The ten ring ids do not fit on one page of at most nine, so PAGES splits them 9 + 1.
     */
    private static final String[] RING =
            {"theme", "wolle", "emerald", "liga_gold", "liga_dia", "ascy_ring", "hopper", "matrix", "gegenstrom",
                    "funker"};
    private static final String[] MOND =
            {"bed100", "bunker", "generator", "perle", "apfel", "gourmet", "ascy_moon", "finsternis", "begegnung"};
    private static final String[] ANTENNE = {"nodeath", "halbherz", "turm", "diamond", "live", "idee"};
    private static final String[] SPUR =
            {"fastwin", "rush", "bruecke", "smaragdsprint", "maps50", "parcours", "winter", "freunde10", "sterne"};
    private static final String[] SKIN = {"minimalist", "spiegel", "siegelbrecher"};
    // Emote-Seite – 2 Seiten à ≤9 Slots, "emote"-Galerie
    private static final String[] EMOTE =
            {"9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "8"};
    // {Slot, Abschnittsname, ids}
    private static final Object[][] PAGES =
            {
                    {"hut", "huete_1", slice(HUT, 0, 9)},
                    {"hut", "huete_2", slice(HUT, 9, 18)},
                    {"hut", "huete_3", slice(HUT, 18, 25)},
                    {"ring", "ringe_1", slice(RING, 0, 9)},
                    {"ring", "ringe_2", slice(RING, 9, 10)},
                    {"mond", "monde", MOND},
                    {"antenne", "antennen", ANTENNE},
                    {"spur", "spuren", SPUR},
                    {"skin", "skins", SKIN},
                    {"emote", "emotes_1", slice(EMOTE, 0, 9)},
                    {"emote", "emotes_2", slice(EMOTE, 9, 15)},};

    /**
     * Copies a[from, to) into a new array of length to - from. It needs 0 <= from <= to <=
     * a.length, or arraycopy throws. For example, slice(HUT, 18, 25) gives the last seven hats.
     */
    private static String[] slice(String[] a, int from, int to) {
        String[] r = new String[to - from];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }
}
