package de.dranetor.client.ascy;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.general.AscyFragt;

/**
 * Ascy's reactions to client events: growth, mastery, defeats and opening the menu.
 */
public final class AscyEvents {

    private AscyEvents() {
    }

    public static void stageUp(int stage) {
        AscyWidget.MENU.brain.react("stufe_aufgestiegen");
        // start of the growth cascade
        growAt = System.currentTimeMillis();
        ToastHud.notice(Lang.tr("Ascy wächst: ", "Ascy grows: ") + stageName(stage), 0xFF6FE3F5);
        UiSound.play("level_up");
        // the moon stage suggests a path
        if (stage == 3) AscyPath.maybeSuggest();
    }

    /** Evolution form names, display only. */
    public static String stageName(int stage) {
        switch (stage) {
            case 1: return "Mini";
            case 2: return Lang.tr("Ring", "Ring");
            case 3: return Lang.tr("Mond", "Moon");
            case 4: return Lang.tr("Doppelring", "Double ring");
            // Default covers stage 5 and any value outside 1 to 4.
            default: return Lang.tr("Legende", "Legend");
        }
    }

    /** Emotional line for the evolution cascade. */
    public static String evolutionLine(int stage) {
        switch (stage) {
            case 2: return Lang.tr("Mein erster Ring! Den haben wir uns zusammen verdient.", "My first ring! We earned it together.");
            case 3: return Lang.tr("Ein Mond für unsere Reise. Weißt du noch, wie klein ich war?", "A moon for our journey. Remember how small I was?");
            case 4: return Lang.tr("Zwei Ringe, so viele Geschichten. Und wir schreiben weiter.", "Two rings, so many stories. And we keep writing.");
            case 5: return Lang.tr("Vom kleinen Planeten zur Legende. Danke für unser Abenteuer!", "From a little planet to a legend. Thank you for our adventure!");
            // Default covers stage 1 and any value outside 2 to 5.
            default: return Lang.tr("Hier beginnt unsere gemeinsame Reise.", "Our journey together begins here.");
        }
    }

    public static void tilt() {
        AscyWidget.MENU.brain.react("niederlage");
    }

    /** One path's mastery rose — a mastery title and a learned expression. */
    public static void masteryUp(int path) {
        ToastHud.notice(Lang.tr("Ascy lernt: ", "Ascy learns: ")
                + AscyState.progress().personalityTitle(path, Lang.english()),
                Theme.accent());
        // May return false (cooldown, busy face or bubble, equipped line or pose). The toast above
        // still shows.
        AscyWidget.MENU.brain.learnedReaction(path);
        // the ingame Ascy shows it too
        if (AscyIngame.active()) {
            AscyIngame.BRAIN.learnedReaction(path);
        }
    }
    
    private static boolean hungryShown;
    
    /** Opening the menu: welcome back, hunger (once per session), otherwise AscyFragt. */
    public static void menuOpened() {
        AscyState.hunger();
        // Welcome back wins and its flag is cleared, so it fires once.
        if (AscyState.welcomeBack) {
            AscyState.welcomeBack = false;
            AscyWidget.MENU.brain.react("zurueck");
        } else if (!hungryShown && AscyState.hunger() < 60.0f && AscyState.hasFood()) {
            hungryShown = true;
            AscyWidget.MENU.brain.react("hungrig");
        } else {
            AscyFragt.menuOpened();
        }
    }
    
    /** Growth cascade start time. */
    public static long growAt;

}
