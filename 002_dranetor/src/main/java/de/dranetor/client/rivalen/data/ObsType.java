package de.dranetor.client.rivalen.data;

/**
 * Was fuer ein Gegenstand gesehen wurde. Daraus entsteht bei Rivalen mit genug Runden eine
 * Tendenz, etwa "nutzt oft TNT".
 */
public enum ObsType {

    /**
     * The constant names are stored as keys in Rival.seen and so in the saved file. Renaming or
     * removing a constant orphans the counts recorded under it.
     */
    FIREBALL("Feuerkugeln", "nutzt oft Feuerkugeln"),
    TNT("TNT", "nutzt oft TNT"),
    BOW("Bogen", "spielt oft mit Bogen"),
    PEARL("Enderperlen", "nutzt oft Enderperlen"),
    KB_STICK("KB-Stick", "hat oft einen KB-Stick"),
    BRIDGE_EGG("Bridge Eggs", "nutzt oft Bridge Eggs"),
    INVIS("Unsichtbarkeit", "wird oft unsichtbar"),
    DIAMOND_SWORD("Diamantschwert", "hat oft ein Diamantschwert");

    /** Bezeichnung fuer die Anzeige. */
    public final String label;

    /** Satzteil fuer "Tendenz"-Hinweise. */
    public final String tendency;

    ObsType(String label, String tendency) {
        this.label = label;
        this.tendency = tendency;
    }

    /**
     * Exact, case-sensitive match on the constant name. An unknown name gives null, where valueOf
     * would throw.
     */
    public static ObsType byName(String name) {
        for (ObsType t : values()) if (t.name().equals(name)) return t;
        return null;
    }
}
